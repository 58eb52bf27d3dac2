// Stand-in for Agora RTM's ErrorInfo (not the vendor's library): the type only; the RtmClient
// stand-in reports no failures.
package io.agora.rtm;

/**
 * Empty in this stub, unlike the SDK's ErrorInfo, which carries an error code and reason.
 */
public class ErrorInfo {
}
