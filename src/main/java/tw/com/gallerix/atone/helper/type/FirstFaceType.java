/*
 * String codes 0 to 6 that choose how the first face or no-face moment is recorded. 0 is the
 * default, 1 to 4 react to a face appearing or not, and 5 and 6 need 5 continuous seconds.
 */
package tw.com.gallerix.atone.helper.type;

public class FirstFaceType {
    /**
     * 預設開始為無人臉訊號。
     */
    public static String Empty = "0";

    /**
     * 5秒有出現人臉，就記錄為延遲開始計算秒數。（方式1）
     */
    public static String FirstWithFaceDuringPeriod = "1";

    /**
     * 5秒無出現人臉，就記錄為延遲開始計算秒數。（方式2）
     */
    public static String FirstWithoutFaceDuringPeriod = "2";

    /**
     * 不只5秒任何時間有出現人臉，就記錄為延遲開始計算秒數。（方式3）
     */
    public static String FirstWithFaceAllTime = "3";

    /**
     * 不只5秒任何時間無出現人臉，就記錄為延遲開始計算秒數。（方式4）
     */
    public static String FirstWithoutFaceAllTime = "4";

    /**
     * 持續5秒有人臉，記錄起秒數。（方式5）
     */
    public static String ContinuosWithFace = "5";

    /**
     * 持續5秒無人臉，記錄起秒數。（方式6）
     */
    public static String ContinuosWithoutFace = "6";
}
