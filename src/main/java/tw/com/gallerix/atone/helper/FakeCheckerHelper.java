/*
 * Both device checks return true without inspecting anything. getAndroidId reads the device's
 * ANDROID_ID from the secure settings.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;
import android.provider.Settings;

public class FakeCheckerHelper {
    public FakeCheckerHelper(){}

    /**
     *
     * @return 是否通過模擬器檢測
     */
    public boolean isPassEmulatorCheck(){
        return true;
    }

    /**
     *
     * @return 是否通過虛假用戶檢測
     */
    public boolean isPassFakeUserCheck(){

        return true;
    }

    public String getAndroidId(Context context){
        // Read through the context's content resolver; on recent Android versions the value
        // differs per app signing key and user.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
