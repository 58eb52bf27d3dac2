/*
 * Int camera-blocking flags where 0 ignores, 1 enables and 2 disables the block.
 */
package tw.com.gallerix.atone.helper.type;

public class IsCover {
    public static int ignore = 0;
    public static int yes = 1; // 啟用阻擋攝影機
    public static int no = 2; // 解除阻擋攝影機
}
