// Stand-in for the game's native side (its C code on the dgreed engine and SDL): a Robolectric shadow
// that answers Spurga's native methods. Each call is logged under tag dgreed as "engine: NAME ARGS";
// keyvalSetBool and keyvalGetBool keep the engine's key-value store in a map.
package com.quibble.dgreed;

import android.util.Log;

import com.belvonix.slidecircus.gp.Spurga;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Spurga.class)
public class ShadowSpurga extends ShadowActivity {
    /** The engine's key-value store; tests clear it in their @Before. */
    public static final Map<String, Boolean> keyval = new HashMap<String, Boolean>();

    private static void engine(String name, Object... args) {
        StringBuilder sb = new StringBuilder("engine: " + name);
        for (Object arg : args)
            sb.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        Log.v("dgreed", sb.toString());
    }

    @Implementation protected static void nativeLoginComplete() { engine("nativeLoginComplete"); }
    @Implementation protected static void nativeLogoutComplete() { engine("nativeLogoutComplete"); }
    @Implementation protected static void nativeProductCallback(String[] data) { engine("nativeProductCallback", (Object) data); }
    @Implementation protected static void nativePurchaseCallback(String productId, boolean purchaseOk) { engine("nativePurchaseCallback", productId, purchaseOk); }
    @Implementation protected static void nativeTwoPurchaseCallback(String productId1, boolean purchaseOk1, String productId2, boolean purchaseOk2) {
        engine("nativeTwoPurchaseCallback", productId1, purchaseOk1, productId2, purchaseOk2);
    }
    @Implementation protected static void nativeLeaderboardUpdate() { engine("nativeLeaderboardUpdate"); }
    @Implementation protected static void nativeAchievementUpdate() { engine("nativeAchievementUpdate"); }
    @Implementation protected static void nativeNeedLeaderboardSync() { engine("nativeNeedLeaderboardSync"); }
    @Implementation protected static void nativeNeedAchievementSync(String id, boolean schedule) { engine("nativeNeedAchievementSync", id, schedule); }
    @Implementation protected static void nativeGameMinimize() { engine("nativeGameMinimize"); }
    @Implementation protected static void nativeGameMaximize() { engine("nativeGameMaximize"); }
    @Implementation protected static void giveReward() { engine("giveReward"); }
    @Implementation protected static void cantShowPopup(String msg) { engine("cantShowPopup", msg); }

    @Implementation
    protected static void keyvalSetBool(String key, boolean val) {
        engine("keyvalSetBool", key, val);
        keyval.put(key, val);
    }

    @Implementation
    protected static boolean keyvalGetBool(String key, boolean defVal) {
        engine("keyvalGetBool", key, defVal);
        Boolean val = keyval.get(key);
        return val == null ? defVal : val;
    }
}
