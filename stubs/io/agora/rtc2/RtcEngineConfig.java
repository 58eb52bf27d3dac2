// Stand-in for Agora RTC's RtcEngineConfig (not the vendor's library): what RtcEngine.create
// reads.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;

    public RtcEngineConfig() {}
}
