/*
 * String flags for a performer's status: "1" for on, "0" for off.
 */
package tw.com.gallerix.atone.item;

public class PerformerStatus {
    public static String on="1";
    public static String off="0";
}
