/*
 * Integer codes for how a call ended, from none (0) to canceled (6).
 */
package tw.com.gallerix.atone.item;

public class CommonEndCause {
    public static int none = 0;
    public static int noAnsewr = 1;
    public static int timeout = 2;
    public static int denied = 3;
    public static int failure = 4;
    public static int hungUp = 5;
    public static int canceled = 6;
}
