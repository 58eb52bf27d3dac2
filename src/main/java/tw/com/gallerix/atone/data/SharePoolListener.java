/*
 * Callbacks for status text with a debug source, emulator and fake-user notices, the chosen open
 * method, and server time in milliseconds.
 */
package tw.com.gallerix.atone.data;

public interface SharePoolListener {
    public void updateStatus(String status,String callSourceForDebug);
    public void usingEmulator();
    public void fakeUserFound();
    public void finishProChooseOpenMethod(int appOpenMethod);
    public void checkAnswerConditions(long serverTimeMs);
}
