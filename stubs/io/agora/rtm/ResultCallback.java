// Stand-in for Agora RTM's ResultCallback (not the vendor's library).
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
