/*
 * Verification results reported to the screen, first for starting verification and then for the
 * code.
 */
package tw.com.gallerix.atone.activity.register;

public interface RegisterCallback {
    void onInitVeriSuccess();

    void onInitVeriFail();

    void onVerifySuccess(String phoneNumberInE164);

    void onVerifyFail();
}
