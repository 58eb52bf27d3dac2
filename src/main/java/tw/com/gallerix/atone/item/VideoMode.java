/*
 * Short string codes for the video mode: "n" for normal and "sf" for show-face.
 */
package tw.com.gallerix.atone.item;

public class VideoMode {
    public static String normal="n";
    public static String showFace="sf";
}
