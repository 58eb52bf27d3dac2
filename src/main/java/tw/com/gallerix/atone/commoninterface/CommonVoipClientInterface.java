/*
 * Client lifecycle hooks. The start success and start failure hooks receive a Context, while the
 * stopped hook takes none.
 */
package tw.com.gallerix.atone.commoninterface;

import android.content.Context;

public interface CommonVoipClientInterface {

    // 共通的Client端Client Start成功
    public void onClientStartedCommonProcess(Context context);

    // 共通的Client端Client Start失敗
    public void onClientFailedCommonProcess(Context context);

    // Client Stopped
    public void onClientStoppedCommonProcess();
    
}
