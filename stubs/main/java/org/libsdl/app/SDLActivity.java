// Stand-in for SDL's activity (org.libsdl.app.SDLActivity), which hosts the game's native code.
// The engine is not rebuilt here: this loads no native library and keeps only what Spurga calls.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    /** The running activity. */
    public static Context getContext() {
        return mSingleton;
    }
}
