/*
 * A client-side hook for an incoming call that returns a boolean.
 */
package tw.com.gallerix.atone.commoninterface;

public interface CommonVoipCallClientInterface {
    // 共通的Client端其中一個來電Event
    public boolean onIncomingCallCommonProcess();
}
