/*
 * Short string codes for call kinds and media modes. Unlike the other type classes here, these are
 * final, so they are compile-time constants copied into the code that uses them.
 */
package tw.com.gallerix.atone.helper.type;

public class CallType {
    public static final String singleConCall = "sc"; // 一般一對一通話
    public static final String multipleConCall = "mc";
    public static final String listenSingleConCall = "lsc";
    public static final String listenMultipleConCall = "lmc";
    public static final String phoneCall = "pc"; // 電話
    public static final String audioOnly = "a";
    public static final String videoOnlyWithSelfCamera = "vc";
    public static final String videoOnlyWithoutSelfCamera = "voc";
    public static final String both = "b";
    public static final String secret = "s";
}
