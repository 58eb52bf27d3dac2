// Stand-in for Agora's encoded-frame observer interface (not the vendor's library); the
// RtcEngine stand-in carries no video frames, so nothing calls it.
package io.agora.rtc2.video;

import java.nio.ByteBuffer;

public interface IVideoEncodedFrameObserver {
    boolean onEncodedVideoFrameReceived(ByteBuffer buffer, EncodedVideoFrameInfo info);
}
