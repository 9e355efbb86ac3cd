// Stand-in for the Play Games sample helper GameHelper: sign-in connects the GoogleApiClient stand-in
// on the main looper, as the real connection answers later, when Play services are on the device.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInSucceeded();
        void onSignInFailed();
    }

    private final Activity mActivity;
    private final GoogleApiClient mClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mConnectOnStart;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    /** The stand-in shows no dialogs of its own. */
    public void setShowErrorDialogs(boolean show) {}

    public void setup(GameHelperListener listener) {
        mListener = listener;
        Log.v("GameHelper", "set up");
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mConnectOnStart = true;
        connect();
    }

    public void signOut() {
        mConnectOnStart = false;
        mClient.disconnect();
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart)
            connect();
    }

    public void onStop() {
        mClient.disconnect();
    }

    /** No resolution screen is started by the stand-in, so there is no result to read. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {}

    private void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Sign-in fails only when the Play services package is missing; the sample helper
                // can also fail or ask the user to resolve a connection error, which never happens
                // here.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS) {
                    mClient.connect();
                    mListener.onSignInSucceeded();
                } else {
                    mListener.onSignInFailed();
                }
            }
        });
    }
}
