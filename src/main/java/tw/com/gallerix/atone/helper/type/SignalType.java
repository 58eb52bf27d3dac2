/*
 * Values for the signalType field of JSON signals that SignalHelper publishes, also passed as the
 * publish type.
 */
package tw.com.gallerix.atone.helper.type;

public class SignalType {
    public static String touch = "touch";
    public static String switchFace = "switchFace";
    public static String faceResult = "faceResult";
}
