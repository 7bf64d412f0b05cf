// Stand-in for the device-link platform (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services.android;

/** Told when this process's platform comes up or fails to. */
public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int errorReason);

    void onDisconnectFailed(int errorReason);
}
