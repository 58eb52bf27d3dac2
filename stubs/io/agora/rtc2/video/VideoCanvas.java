// Stand-in for Agora's VideoCanvas (not the vendor's library): which view shows which user's
// video. The RtcEngine stand-in draws nothing into it.
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {

    final View view;
    final int renderMode;
    final int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "VideoCanvas uid=" + uid + " renderMode=" + renderMode;
    }
}
