// Stand-in for org.webrtc.DataChannel (the app's live session runs on the JVM without the native media engine).
// The app opens no data channel and receives none: only the type of PeerConnection.Observer.onDataChannel is needed.
package org.webrtc

class DataChannel
