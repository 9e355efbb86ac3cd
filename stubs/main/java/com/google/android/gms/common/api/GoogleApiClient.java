// Stand-in for Play services' GoogleApiClient: the connection to the Games service, which is not
// reached here.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        // Connects at once, where Play services connects asynchronously and reports the result
        // through callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
