/*
 * Integer codes for how the app was opened. OpenStatusObject starts at byClickIcon and sets the
 * other two from deep links.
 */
package tw.com.gallerix.atone.data;

public class AppOpenMethod {

    public static int byClickIcon = 0;

    // Call端開啟(ex: 透過連結)
    public static int bySchemeUrlForInstantCall = 1;

    // Receive端開啟(用來註冊內部帳號)
    public static int bySchemeUrlForInstantRegister = 2;


}
