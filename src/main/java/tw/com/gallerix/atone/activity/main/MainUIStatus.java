/*
 * String codes for main-screen UI states; the fields are not final, so compare values with equals.
 */
package tw.com.gallerix.atone.activity.main;

public class MainUIStatus {

    public static String needUpdate = "needUpdate";
    public static String initializing = "0";
    public static String noChange = "1";
    public static String registered = "3";
    public static String unregister = "4";
    public static String registeredWithPerformer = "5";

}
