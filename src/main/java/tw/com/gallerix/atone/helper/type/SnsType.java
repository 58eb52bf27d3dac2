/*
 * String values naming notification kinds: silent actions, calls over several call services, a
 * phone call and a link to open. The phoneCall value differs from its field name.
 */
package tw.com.gallerix.atone.helper.type;

public class SnsType {
    public static String silentAction = "silentAction";
    public static String sinch = "sinch";
    public static String sinchCall = "sinchCall";
    public static String singleConCall = "singleConCall";
    public static String phoneCall = "makePhoneCall";
    public static String openTokCall = "openTokCall";
    public static String agoraCall = "agoraCall";
    public static String openLink = "openLink";
}
