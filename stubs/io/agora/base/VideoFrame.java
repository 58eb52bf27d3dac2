// Stand-in for Agora's VideoFrame (not the vendor's library): the type only; the RtcEngine
// stand-in carries no video frames.
package io.agora.base;

public class VideoFrame {
}
