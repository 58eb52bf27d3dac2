// Stand-in for Agora's EncodedVideoFrameInfo (not the vendor's library): the type only; the
// RtcEngine stand-in carries no video frames.
package io.agora.rtc2.video;

public class EncodedVideoFrameInfo {
}
