// Stand-in for Play Games: no Games server is reached. Unlocks and scores are logged (tag Games) as
// the server would receive them; the screens are Intents whose action names the screen.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            // The client is never read, so this logs even when it is not connected; Play Games
            // needs a connected client.
            Log.v("Games", "unlock achievement " + id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.v("Games", "submit score " + score + " to leaderboard " + leaderboardId);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }
}
