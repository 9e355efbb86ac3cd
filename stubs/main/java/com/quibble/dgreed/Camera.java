// Stand-in for the dgreed engine's camera bridge: the picture size the game asked for, and the
// engine's callback for the processed photo, which logs its call as the engine would receive it.
package com.quibble.dgreed;

import android.util.Log;

public class Camera {
    public static int requestWidth, requestHeight;

    public static void nativeCallback(String path, int w, int h) {
        Log.v("dgreed", "engine: Camera.nativeCallback " + path + " " + w + " " + h);
    }
}
