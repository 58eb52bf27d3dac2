/*
 * Distinct integer request codes, named for the dial, call, gift and register intents.
 */
package tw.com.gallerix.atone.helper;

public class IntentRequestCode {
    public static int dialIntent = 2;
    public static int callIntent = 3;
    public static int giftIntent = 4;
    public static int registerIntent = 1;
}
