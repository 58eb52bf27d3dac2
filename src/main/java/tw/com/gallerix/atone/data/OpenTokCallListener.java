/*
 * A callback for an OpenTok call being answered or hung up, where a hang-up carries an int reason.
 */
package tw.com.gallerix.atone.data;

public interface OpenTokCallListener {


    public void didReceiveCallAnswered(String URL);


    public void didReceiveCallHangUp(int reason,String URL);

}
