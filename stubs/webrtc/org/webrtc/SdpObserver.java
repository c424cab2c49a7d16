// Stand-in for org.webrtc.SdpObserver (the app's live session runs on the JVM without the native media engine).
// Written in Java as the library's interface is, so that its callers may take the error text as String or String?.
package org.webrtc;

/** Receives the outcome of createOffer, setLocalDescription and setRemoteDescription. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
