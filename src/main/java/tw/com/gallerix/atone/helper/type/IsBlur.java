/*
 * Int blur flags where 0 ignores, 1 enables and 2 disables blurring.
 */
package tw.com.gallerix.atone.helper.type;

public class IsBlur {
    public static int ignore = 0;
    public static int yes = 1; // 啟用模糊
    public static int no = 2; // 解除模糊
}
