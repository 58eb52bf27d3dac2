/*
 * Callback with one method for each result of a connectivity check.
 */
package tw.com.gallerix.atone.helper.type;

public interface InternetHelperCallback {
    void connectionWithInternet();

    void connectionWithoutInternet();
}
