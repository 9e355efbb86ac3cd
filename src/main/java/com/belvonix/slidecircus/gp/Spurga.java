/*
 * Hosts the native SDL game in an Android activity and bridges it to platform services. Native
 * code calls the public methods here, and results go back through the static native callbacks. The
 * services are Play Games sign-in, scores and achievements, in-app billing, Heyzap and Chartboost
 * ads, Flurry and Analytics tracking, alarm-based notifications, and camera or gallery image
 * import. Several pieces of state are shared across methods. gc_req remembers which screen to open
 * after a sign-in, the package-named preference "services" decides whether sign-in resumes at
 * load, and the default-preference flag under SKU_NO_ADS gates every ad call. onCreate must build
 * gameHelper and mTracker before the lifecycle callbacks use them, and onLoadComplete must create
 * mHelper before any purchase can start.
 */
package com.belvonix.slidecircus.gp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.Chartboost;
import com.belvonix.slidecircus.gp.util.IabHelper;
import com.belvonix.slidecircus.gp.util.IabResult;
import com.belvonix.slidecircus.gp.util.Inventory;
import com.belvonix.slidecircus.gp.util.Purchase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;
import com.quibble.dgreed.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

/**
 * Every result code from a launched activity comes back through onActivityResult, which routes it
 * by these request codes.
 */
public class Spurga extends SDLActivity {
	// (arbitrary) request codes/result codes
	static final int RC_VGP = 12345;
	/**
	 * Passed to launchPurchaseFlow so that onActivityResult can forward the billing result to
	 * mHelper.
	 */
	static final int RC_REQUEST = 10001;
	static final int RC_SPLASH_CLOSED = 555;
	static final int RC_UNUSED = 5001;
	/**
	 * The camera result is read from spurga-photo.jpg in the external cache dir, so whatever
	 * launches the capture must write to that file.
	 */
	static final int RC_TAKE_PICTURE = 100;
	/**
	 * The gallery path gets its image from the returned Intent's data URI rather than from a fixed
	 * file.
	 */
	static final int RC_CHOOSE_PICTURE_FROM_GALLERY = 200;

    /**
     * Returns only the ISO language code of the default locale, with no country part, for example
     * "en" for an en_US device.
     */
    public String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

	public void flurryLogEvent(String event) {
		Log.v("dgreed", "J flurryLogEvent1: "+event);
		FlurryAgent.logEvent(event);
	}

	/**
	 * The map is passed to Flurry unchanged as event parameters.
	 */
	public void flurryLogEvent(String event, HashMap map) {
		Log.v("dgreed", "J flurryLogEvent2a: "+event+" "+map);
		FlurryAgent.logEvent(event, map);
	}

	/**
	 * The boolean is Flurry's timed-event flag, so a timed event stays open until Flurry ends it.
	 */
	public void flurryLogEvent(String event, boolean bool) {
		Log.v("dgreed", "J flurryLogEvent2b: "+event+" "+bool);
		FlurryAgent.logEvent(event, bool);
	}

	public void flurryLogEvent(String event, HashMap map, boolean bool) {
		Log.v("dgreed", "J flurryLogEvent3: "+event+" "+map+" "+bool);
		FlurryAgent.logEvent(event, map, bool);
	}

	/**
	 * Flurry receives the text as the error id, with an empty message and an empty class name.
	 */
	public void flurryLogError(String error) {
		Log.v("dgreed", "J flurryLogError: "+error);
	    FlurryAgent.onError(error, "", "");
	}

	public static native void nativeLoginComplete();
	public static native void nativeLogoutComplete();
    public static native void nativeProductCallback(String[] data);
    public static native void nativePurchaseCallback(String productId, boolean purchaseOk);
    public static native void nativeTwoPurchaseCallback(String productId1, boolean purchaseOk1, String productId2, boolean purchaseOk2);
    public static native void nativeLeaderboardUpdate();
    public static native void nativeAchievementUpdate();
    public static native void nativeNeedLeaderboardSync();
    public static native void nativeNeedAchievementSync(String id, boolean schedule);
    public static native void nativeGameMinimize();
    public static native void nativeGameMaximize();

    // google play integration:

	public void initGameCenter() {}


	/**
	 * Sign-in also stores "services" = true, so onLoadComplete signs the user in again on later
	 * launches. It also clears gc_req, so a user-started login never opens a screen afterwards.
	 */
	public void gamecenterLogin() {
		if (!isGameCenterActive()) {
			Log.v("dgreed", "J gplus login: play services error");
			showGameCenterErrorDialog();
		} else {
			Log.v("dgreed", "J gplus login: start login");
			gameHelper.beginUserInitiatedSignIn();
			this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit().putBoolean("services", true).apply();
			gc_req = 0;
		}
	}
	/**
	 * Storing "services" = false stops the automatic sign-in in onLoadComplete until the next
	 * explicit login or screen request.
	 */
	public void gamecenterLogout() {
		if (!isGameCenterActive()) {
			Log.v("dgreed", "J gplus logout: play services error");
			showGameCenterErrorDialog();
		} else {
			Log.v("dgreed", "J gplus logout: start logout");
			gameHelper.signOut();
			gc_req = 0;
			this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit().putBoolean("services", false).apply();
		}
	}
	/**
	 * True only when Play Services reports SUCCESS. A missing, outdated or disabled install
	 * returns false, and callers then show the error dialog.
	 */
	public boolean isGameCenterActive() { // check if google play is installed properly
		Log.v("dgreed", "J gplus isGameCenterActive");
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		return status == ConnectionResult.SUCCESS;
	}

	/**
	 * Every condition must hold: services present, helper built by onCreate, the user signed in,
	 * and the API client connected.
	 */
	public boolean isGameCenterActiveAndSignedIn() {
		return isGameCenterActive() &&
		       gameHelper != null &&
		       gameHelper.isSignedIn() &&
		       gameHelper.getApiClient().isConnected();
	}

	/**
	 * The float is truncated before the test, so 99.9 becomes 99 and does nothing. Only exactly
	 * 100 or more up to 100.99 unlocks. Offline, the id is handed to native code with the
	 * "androidsync:" prefix and true, to be retried. After an unlock, the same key is sent with
	 * false so the pending sync is dropped.
	 */
	public void setAchievement(String id, float progress) {
        int progress_i = (int)progress;
		if (gameHelper == null || !gameHelper.isSignedIn() || !gameHelper.getApiClient().isConnected()) {
            if (progress_i == 100) {
                Log.v("dgreed", "can't send achievement to server, schedule sync.");
		  		nativeNeedAchievementSync("androidsync:"+id, true);
            }
		} else {
			if (progress_i == 100) {
				Games.Achievements.unlock(gameHelper.getApiClient(), getAchievementId(id));
				nativeNeedAchievementSync("androidsync:"+id, false);
			}
		}
	}

	/**
	 * Unlike achievements, the id goes to submitScore unchanged as the leaderboard id. Offline,
	 * native code only gets a general request to resync leaderboards.
	 */
	public void setScore(String id, int score) {
		if (gameHelper == null || !gameHelper.isSignedIn() || !gameHelper.getApiClient().isConnected()) {
			Log.v("dgreed", "can't send score to server, schedule sync.");
			nativeNeedLeaderboardSync();
		} else {
			Games.Leaderboards.submitScore(gameHelper.getApiClient(), id, score);
		}
	}

    /**
     * Launched as a new task with type 1. DialogActivity uses this value to choose the Play
     * Services error variant, while androidAlert uses type 0.
     */
    public void showGameCenterErrorDialog() {
        Context ctx = this.getContext();
        Intent intent = new Intent(ctx, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

	// Code to display the leaderboards screen
	public void showLeaderboard() {
		// Asking for the screen turns on "services", so later launches sign in automatically.
		if (gameHelper != null) {
			this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit().putBoolean("services", true).apply();
			if (gameHelper.isSignedIn() && gameHelper.getApiClient().isConnected()) {
				Log.v("dgreed", "J showLeaderboard");
				// Native code pushes its stored scores before the leaderboard UI opens, so the
				// list shown includes them.
				nativeLeaderboardUpdate(); // sync highscores
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.getApiClient()),
						RC_UNUSED);
        		gc_req = 0;
			} else {
				if (!isGameCenterActive()) {
					Log.v("dgreed", "J showLeaderboard: play services error");
					showGameCenterErrorDialog();
				} else {
					Log.v("dgreed", "J showLeaderboard: not signed in");
					// gc_req = 1 makes onSignInSucceeded call this method again, so the
					// leaderboard opens once the sign-in this starts completes.
					gameHelper.beginUserInitiatedSignIn();
					gc_req = 1;
				}
			}
		}
    }
	/**
	 * Mirrors showLeaderboard. gc_req = 2 reopens achievements after sign-in, and native code
	 * syncs its achievements before the UI opens.
	 */
	public void showAchievements() {
		if (gameHelper != null) {
			this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit().putBoolean("services", true).apply();
			if (gameHelper.isSignedIn() && gameHelper.getApiClient().isConnected()) {
				Log.v("dgreed", "J showAchievements");
				nativeAchievementUpdate(); // sync achievements
				startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()),
						RC_UNUSED);
        		gc_req = 0;
			} else {
				if (!isGameCenterActive()) {
					Log.v("dgreed", "J showAchievements: play services error");
					showGameCenterErrorDialog();
				} else {
					Log.v("dgreed", "J showAchievements: not signed in");
					gameHelper.beginUserInitiatedSignIn();
					gc_req = 2;
				}
			}
		}
    }

	// IAP integration:
	public void iapInit(String productIds) {}

    public void iapClose() {
    	Log.v("dgreed", "J iap_close");
    }

    /**
     * The developer payload is empty. The outcome arrives through mPurchaseFinishedListener after
     * onActivityResult forwards the RC_REQUEST result to mHelper.
     */
    public void iapPurchase(String prod) {
    	Log.v("dgreed", "J iap_purchase: "+prod);
    	if (mHelper == null) Log.v("dgreed", "J iap_purchase: mHelper null");
    	else {
    		String payload = "";
    		mHelper.launchPurchaseFlow(this, prod, RC_REQUEST, mPurchaseFinishedListener, payload);
    	}
    }

	/**
	 * Created and started in onLoadComplete. The listeners return early while it is null, and
	 * iapPurchase only logs in that case.
	 */
	private IabHelper mHelper;
    /**
     * The SKUs to query. The product array sent to native code follows this list's order, four
     * entries per SKU.
     */
    List<String> moreSkus = new ArrayList<String>();

    static final String SKU_NO_ADS = "spurgafree_remove_ads";
    static final String SKU_COINS_SMALL = "spurgafree_coins_small";
    static final String SKU_COINS_MEDIUM = "spurgafree_coins_medium";
    static final String SKU_COINS_LARGE = "spurgafree_coins_large";
    static final String SKU_COINS_LARGE_DISCOUNT = "spurgafree_coins_large_discount";
    static final String SKU_COIN_DOUBLER = "spurgafree_coin_doubler";

	private static String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Taken from the AnalyticsApplication in onCreate and used in onResume to send a screen view.
	 */
	Tracker mTracker;
	GameHelper gameHelper = null;
	/**
	 * Guards the native minimize and maximize calls in onStop and onStart, so native code is not
	 * called before it has marked the game ready.
	 */
	public boolean gameInitialized = false;
	/**
	 * Pending action after sign-in: 0 is none, 1 shows leaderboards, 2 shows achievements. It is
	 * static, so it is shared by every instance of the activity.
	 */
	private static int gc_req = 0;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Sends native code the product details, restores owned non-consumables, and consumes coin
	   // packs that are still owned. That last step credits packs whose earlier consume never
	   // finished.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	      // Have we been disposed of in the meantime? If so, quit.
	      if (mHelper == null) return;

	      // Flat layout, four slots per SKU: id, title, description, price. With the six SKUs
	      // added in onLoadComplete, that is 24 strings, and SKU i starts at index i*4.
	      final String[] products = new String[moreSkus.size()*4];

	      // Is it a failure?
	      if (result.isFailure()) {
	         Log.d(TAG, "Failed to query inventory: " + result);
	         // A one-element array holding null is the failure signal native code receives. The
	         // same signal is sent for an empty SKU list, a missing detail, or failed billing
	         // setup.
	         nativeProductCallback(new String[1]);
	         return;
	      } else {
	         Log.d(TAG, "Query inventory was successful [" + inventory.getSkuCount() + "].");

	         if (moreSkus.size() == 0) {
	             Log.e(TAG, "product id list is empty.");
	             nativeProductCallback(new String[1]);
			     return;
	         }

		     for (int i=0; i < moreSkus.size(); i++) {
		         // A single unknown SKU fails the whole query, so native code receives either
		         // every product or none.
		         if (inventory.getSkuDetails(moreSkus.get(i)) == null) {
		                 Log.e(TAG, "Failed to retrieve details for product id: " + moreSkus.get(i));
		                 nativeProductCallback(new String[1]);
			             return;
		         }
		         products[i*4+0] = moreSkus.get(i);
		         products[i*4+1] = inventory.getSkuDetails(moreSkus.get(i)).getTitle();
		         products[i*4+2] = inventory.getSkuDetails(moreSkus.get(i)).getDescription();
		         products[i*4+3] = inventory.getSkuDetails(moreSkus.get(i)).getPrice();
             }
	         Log.v(TAG, "native product callback");
			 // The product list reaches native code on a Timer thread 1000 ms later, not on this
			 // callback's thread. The timer cancels itself after that single run.
			 final Timer timer = new Timer();
			 timer.schedule(new TimerTask() {
				 @Override
				 public void run() {
				 	nativeProductCallback(products);
				 	timer.cancel();
				 }
			 }, 1000);
	         Log.v(TAG, "native product callback end");

	         // The no-ads flag is written to default preferences because onLoadComplete,
	         // showInterstitial and showPlayhavenInterstitial read it there before showing ads.
	         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spurga.this);
	         SharedPreferences.Editor prefsEdit = prefs.edit();

	         boolean no_ads_enabled = false;

	         // The flag is set to false whenever the SKU is not owned, so a refunded or missing
	         // purchase brings ads back on the next query.
	         Purchase no_ads_purch = inventory.getPurchase(SKU_NO_ADS);
	         if ((no_ads_purch != null) && verifyDeveloperPayload(no_ads_purch)) {
              Log.d(TAG, "Restoring no ads.");
              no_ads_enabled = true;
             prefsEdit.putBoolean(SKU_NO_ADS, true);
            } else {
             prefsEdit.putBoolean(SKU_NO_ADS, false);
            }

           prefsEdit.apply();

	         boolean coin_doubler_bonus = false;
	         Purchase coin_doubler_purch = inventory.getPurchase(SKU_COIN_DOUBLER);
	         if ((coin_doubler_purch != null) && verifyDeveloperPayload(coin_doubler_purch)) {
              Log.d(TAG, "Restoring coin doubler.");
              coin_doubler_bonus = true;
            }

            // Reports both non-consumables in one call, owned or not, so native code can turn
            // either one off as well as on.
            nativeTwoPurchaseCallback(SKU_NO_ADS, no_ads_enabled, SKU_COIN_DOUBLER, coin_doubler_bonus);

            // consume any coin packs still owned
            Purchase small_coin = inventory.getPurchase(SKU_COINS_SMALL);
            // Each owned coin pack is consumed. A successful consume calls nativePurchaseCallback
            // with its SKU, so an unfinished purchase is credited on this launch.
            if ((small_coin != null) && verifyDeveloperPayload(small_coin)) {
              Log.d(TAG, "Restoring coins small.");
              mHelper.consumeAsync(small_coin, mConsumeFinishedListener);
            }

            Purchase medium_coin = inventory.getPurchase(SKU_COINS_MEDIUM);
            if ((medium_coin != null) && verifyDeveloperPayload(medium_coin)) {
              Log.d(TAG, "Restoring coins medium.");
              mHelper.consumeAsync(medium_coin, mConsumeFinishedListener);
            }

            Purchase large_coin = inventory.getPurchase(SKU_COINS_LARGE);
            if ((large_coin != null) && verifyDeveloperPayload(large_coin)) {
              Log.d(TAG, "Restoring coins large.");
              mHelper.consumeAsync(large_coin, mConsumeFinishedListener);
            }

            Purchase large_coin_discount = inventory.getPurchase(SKU_COINS_LARGE_DISCOUNT);
            if ((large_coin_discount != null) && verifyDeveloperPayload(large_coin_discount)) {
              Log.d(TAG, "Restoring coins large discount.");
              mHelper.consumeAsync(large_coin_discount, mConsumeFinishedListener);
            }
         }

	  }
	};

	/**
	 * The only path by which a coin pack reaches native code as purchased. Consumption failures
	 * are only logged, and the purchase stays owned until the next inventory query.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	   public void onConsumeFinished(Purchase purchase, IabResult result) {
	      Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	      // if we were disposed of in the meantime, quit.
	      if (mHelper == null) return;

	      if (result.isSuccess()) {
	         Log.d(TAG, "Consumption successful.");
	         nativePurchaseCallback(purchase.getSku(), true);
	      } else {
	         Log.e(TAG, "Error while consuming: " + result);
	      }
	      Log.d(TAG, "End consumption flow.");
	   }
	};


	/**
	 * Consumables are credited only after they are consumed. Other SKUs are reported straight
	 * away.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	       Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	       // if we were disposed of in the meantime, quit.
	       if (mHelper == null) return;

	       // A failure is reported with an empty SKU, so native code learns that a purchase failed
	       // but not which one.
	       if (result.isFailure()) {
	           Log.d(TAG, "Error purchasing: " + result);
	           nativePurchaseCallback("", false);
	           return;
	       } else if (!verifyDeveloperPayload(purchase)) {
	           Log.d(TAG, "Error purchasing. Authenticity verification failed.");
	           nativePurchaseCallback("", false);
	           return;
	       }

	       Log.d(TAG, "Purchase successful: "+purchase.getSku());

	       if (purchase.getSku().equals(SKU_COINS_SMALL) ||
	           purchase.getSku().equals(SKU_COINS_MEDIUM) ||
	           purchase.getSku().equals(SKU_COINS_LARGE) ||
	           purchase.getSku().equals(SKU_COINS_LARGE_DISCOUNT)) {
	               // consume the coin
	               Log.d(TAG, "Trying to consume: " + purchase.getSku());
	               // Consuming lets the same coin pack be bought again. The credit then comes from
	               // mConsumeFinishedListener, not from here.
	               mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	           } else {
                // Non-consumables such as no-ads and the coin doubler are credited immediately.
                // The no-ads preference is not written here and changes only at the next inventory
                // query.
                nativePurchaseCallback(purchase.getSku(), true);
	       }
	   }
	};


	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

    public static native void keyvalSetBool(String key, boolean val);
    public static native boolean keyvalGetBool(String key, boolean defVal);

    public static native void giveReward();
    public static native void cantShowPopup(String msg);

	/**
	 * Schedules a one-shot RTC_WAKEUP alarm that wakes CoinAlarmReceiver, passing msg as the "msg"
	 * extra.
	 */
	public void androidLocalNotification(String msg, int minutes) {
		Log.v("dgreed", "androidLocalNotification: "+msg+" in: "+minutes+"min.");
		AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if (alarms == null) {
			Log.e("dgreed", "couldn't get alarm manager");
			return;
		}

		// Converts minutes to milliseconds, for example 30 minutes gives 1,800,000 ms after the
		// current wall-clock time.
		long millisecond = minutes * 1000 * 60;
		Intent intent = new Intent(this, CoinAlarmReceiver.class);
		intent.putExtra("msg",msg);
		// Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the alarm scheduled by
		// the previous one, because extras do not count when intents are matched. Only the latest
		// notification stays pending.
		PendingIntent mAlarmIntent = PendingIntent.getBroadcast(this, 0, intent,
		    PendingIntent.FLAG_CANCEL_CURRENT);
		alarms.set(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + millisecond, mAlarmIntent);
	}

	/**
	 * Sets up ads, the Play Games helper and analytics. Billing is deferred to onLoadComplete.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setImmersive();

		HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this);
		Log.v("dgreed", "HeyzapAds start");

            // Only onHide acts: it fetches another video under the same tag, so the next display
            // has one ready.
            VideoAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                public void onShow(String tag) {
                }

                public void onClick(String tag) {
                }

                public void onFailedToShow(String tag) {
                }

                public void onAvailable(String tag) {
                }

                public void onFailedToFetch(String tag) {
                }

                public void onHide(String tag) {
                    VideoAd.fetch(tag);
                }


                public void onAudioStarted() {
                }

                public void onAudioFinished() {
                }
            });


        // Rewards are granted only when the video is watched to the end. In both outcomes the next
        // incentivized ad is fetched.
        IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
            public void onComplete(String tag) {
				giveReward();
                IncentivizedAd.fetch(tag);
            }

            public void onIncomplete(String tag) {
				cantShowPopup("You need to finish an ad to get the reward.");
                IncentivizedAd.fetch(tag);
            }
        });

		// Create the Google Api Client with access to Games
		gameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
		gameHelper.setShowErrorDialogs(true);
		// Runs when a sign-in finishes. A pending gc_req reopens the screen the user asked for
		// before native code is told that login completed.
		GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
			@Override
			public void onSignInSucceeded() {
				Log.v("dgreed", "handle sign-in succeess");
				// showLeaderboard and showAchievements set gc_req back to 0 when the user is
				// signed in, so a later sign-in does not reopen the screen.
				switch (gc_req) {
					case 1:
						showLeaderboard();
						break;
					case 2:
						showAchievements();
						break;
					default:
						break;
				}
				nativeLoginComplete();
			}

			@Override
			public void onSignInFailed() {
				// A failed sign-in turns off "services", so onLoadComplete stops retrying
				// automatically on later launches.
				Spurga.this.getSharedPreferences(Spurga.this.getPackageName(), MODE_PRIVATE).edit().putBoolean("services", false).apply();
				Log.v("dgreed", "play services not signed-in.");
			}
		};
		// The listener is registered here, and GameHelper.onStart and onStop are driven from this
		// activity's onStart and onStop.
		gameHelper.setup(listener);


        // Casts the application object, so the manifest must declare AnalyticsApplication as the
        // app class or this throws.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
	}

	/**
	 * Called when loading is complete; starts ads and in-app billing.
	 */
	public void onLoadComplete() {
		Log.d("dgreed", "onLoadComplete called");

        // Resumes sign-in only when the user chose Play Games before and sign-in has not failed
        // since.
        if (this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).getBoolean("services", false)) {
              gameHelper.beginUserInitiatedSignIn();
        }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spurga.this);
           // The rewarded video is fetched even when no-ads was bought, because rewards are
           // opt-in.
           IncentivizedAd.fetch("SlideCircus_RewardedVideo");

           // Reads the flag written by the last inventory query. On a first install it defaults to
           // false, so ads load.
           if (!prefs.getBoolean(SKU_NO_ADS, false)) {
            Log.d(TAG, "on show ad");
            try {
            	VideoAd.fetch("SlideCircus_PostLevel");
            	InterstitialAd.fetch("SlideCircus_PostLevel");

                // Read through native key-value storage. The boot-up interstitial is skipped on
                // the very first launch and shown on every launch after that.
                boolean firstLauch = keyvalGetBool("First_launch_ads",true);

                if (!firstLauch)
                {
                    InterstitialAd.display(this, "SlideCircus_BootUp");
                }

                keyvalSetBool("First_launch_ads", false);

            } catch (Exception e) {
            	e.printStackTrace();
            }
            Log.d(TAG, "post show ad");
        } else {
        	Log.e("retyurned from splash","haz no addz");
        }

        // These are the SKUs queried for their details. Their order sets the layout of the
        // products array.
        moreSkus.add(SKU_COIN_DOUBLER);
        moreSkus.add(SKU_NO_ADS);
        moreSkus.add(SKU_COINS_SMALL);
        moreSkus.add(SKU_COINS_MEDIUM);
        moreSkus.add(SKU_COINS_LARGE);
        moreSkus.add(SKU_COINS_LARGE_DISCOUNT);

        // Create the helper, passing it our context and the public key to verify signatures with
        if (mHelper != null) mHelper.dispose();
        // mHelper is replaced on each call, after any earlier instance is disposed. The listeners
        // use the current instance for consumes.
        mHelper = new IabHelper(this, base64PublicKey);

        // Logs the call stack at each billing init, to trace where onLoadComplete was called from.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i=0; i<stack.length;i++)
            Log.d("iapInit", stack[i].toString());
        // Kick off initialization in the background.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
              // Setup failure sends the same one-element null array as a failed query, so native
              // code can stop waiting for products.
              if (!result.isSuccess()) {
                 Log.d(TAG, "In-app Billing setup failed: " + result);
               nativeProductCallback(new String[1]);
              } else {
                 Log.d(TAG, "In-app Billing is set up OK");
				  if (mHelper != null) {
					  Log.d(TAG, "Setup successful. Querying inventory.");
					  // Passes true to query details for the SKUs in moreSkus as well as owned
					  // purchases. mGotInventoryListener needs both.
					  mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
				  }
              }
          }
        });


	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("Spurga");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Native code is told the game went to background or foreground only after gameInitialized
		// is set. gameHelper must get onStart and onStop to connect and disconnect.
		if (gameInitialized)
			nativeGameMaximize();
		if (gameHelper != null)
			gameHelper.onStart(this);

		// A Flurry session covers onStart to onStop, matching onEndSession in onStop.
		FlurryAgent.onStartSession(this, FLURRY_KEY);
		FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
	}

	/**
	 * Hides system bars on API 11 and up, using more flags on newer releases. From KitKat on it
	 * uses sticky immersive mode, which hides the navigation bar too.
	 */
	void setImmersive() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int code = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			// Devices below ICE_CREAM_SANDWICH but at HONEYCOMB or above keep the initial
			// LOW_PROFILE value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				code = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				code = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				code = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			getWindow().getDecorView().setSystemUiVisibility(code);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are applied again each time focus returns, for example after DialogActivity or
		// an ad closes, because the system can clear them while the window is unfocused.
		if (hasFocus)
			setImmersive();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (gameInitialized)
			nativeGameMinimize();
		if (gameHelper != null)
			gameHelper.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The ad SDK handles Back first, for example to close a showing ad. The activity closes
		// only when the SDK does not use the press.
		if (!HeyzapAds.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Reads the EXIF orientation and turns the four plain cases into degrees. A missing tag or
	 * unreadable file stays 0.
	 */
	private static int getOrientation(String photoPath) {
    	int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(photoPath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Log.v("dgreed", "jpeg orientation: "+orientation);
		} catch (Exception ex) {}

		// ORIENTATION_NORMAL and the default both become 0. Only the 90, 180 and 270 rotation tags
		// get nonzero angles.
		if (orientation == ExifInterface.ORIENTATION_NORMAL) orientation = 0;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) orientation = 90;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) orientation = 180;
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) orientation = 270;
		return orientation;
	}

	private String saveBmp(String filename, Bitmap bmp) {
        FileOutputStream out;
        File file;
        try {
            // Writes to the app's external cache dir as JPEG quality 90 and returns the absolute
            // path. Any failure returns null, and the callers pass that null on to
            // Camera.nativeCallback.
            file = new File(getExternalCacheDir(), filename);
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception ex) {
            Log.v("dgreed", "can't save image to "+filename);
            return null;
        }
	}

    /**
     * Turns a photo into exactly reqw by reqh. It decodes at a power-of-two sample size no finer
     * than needed, rotates, scales so the short side fits, then centre-crops.
     */
    private String resizeImg(String img, int w, int h, int reqw, int reqh, int orientation) {
        int scale = 1;
		// The smaller of the two ratios keeps both sides at least as large as requested after
		// scaling, so the crop never runs out of pixels.
		float rx = (float)w / reqw;
		float ry = (float)h / reqh;
		float ratio = Math.min(rx, ry);
        while (scale < ratio) scale *= 2;
        // The loop stops at the first power of two at or above ratio. Halving then gives the
        // largest one not above it. For 4000x3000 into 1024x768, ratio is about 3.9, scale climbs
        // 1, 2, 4 and ends at 2. If ratio is 1 or less, the result is 0, which the decoder treats
        // as 1.
        scale /= 2;

        // load ballpark scaled bmp
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// After this decode, outWidth and outHeight hold the sampled size, for example 2000x1500
    	// with sample size 2.
    	opts.inSampleSize = scale;
        Log.e("loading img from",""+img);
    	Bitmap bmp = BitmapFactory.decodeFile(img, opts);

    	// scale into exact resulting resolution
        int bmp_w = opts.outWidth;
        int bmp_h = opts.outHeight;
        // Rotations of 90 or 270 swap the sides, so the scaling targets match the rotated bitmap
        // rather than the stored one.
        if (orientation == 90 || orientation == 270) {
            bmp_w = opts.outHeight;
            bmp_h = opts.outWidth;
        }
		// Recomputed on the sampled size. In the example, 2000/1024 gives about 1.953, so the
		// scaled bitmap is 1024x768 and needs no crop.
		rx = (float)bmp_w / reqw;
		ry = (float)bmp_h / reqh;
		ratio = Math.min(rx, ry);
        Matrix mRotate = new Matrix();
        mRotate.postRotate(orientation);
        Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mRotate, true);
        // One side comes out equal to the request and the other at least as large. For a 2000x1000
        // source into 1000x1000, ratio is 1 and the result is 2000x1000.
        Bitmap scaledBMP = Bitmap.createScaledBitmap(rotatedBMP, Math.round(bmp_w/ratio), Math.round(bmp_h/ratio), true);
        // The extra pixels are split evenly, so the crop is centred. In that example x is 1000 and
        // the crop starts at column 500.
        int x = Math.round(bmp_w/ratio) - reqw;
        int y = Math.round(bmp_h/ratio) - reqh;
        Bitmap finalBMP = Bitmap.createBitmap(scaledBMP, x/2, y/2, reqw, reqh);

        // Every call writes the same cache file, so each import replaces the previous processed
        // image.
        return saveBmp("spurga-processed.jpg", finalBMP);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing and image results are handled here. Any other code, including the Games UI's
		// RC_UNUSED and the helper's sign-in codes, goes to the default branch.
		switch (requestCode) {
		case RC_REQUEST:
			mHelper.handleActivityResult(requestCode, resultCode, data);
			break;
		case RC_TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// Reads the file the camera was told to write. The data Intent is not used for
				// this request.
				Uri photoUri = Uri.fromFile(new File(getExternalCacheDir(), "spurga-photo.jpg"));

				// extract original size
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Reads only the dimensions, without decoding pixels. Native code receives these
				// original sizes, not the processed ones.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoUri.getPath(), opts);
                int w = opts.outWidth;
                int h = opts.outHeight;

                int orientation = getOrientation(photoUri.getPath());

                // Camera.requestWidth and requestHeight set the final crop size that native code
                // requested.
                String fileNew = resizeImg(photoUri.getPath(), w, h, Camera.requestWidth, Camera.requestHeight, orientation);

				Log.v("dgreed", "photo size "+w+" "+h);
				Camera.nativeCallback(fileNew, w, h);
			}
			break;
		case RC_CHOOSE_PICTURE_FROM_GALLERY:
			if (resultCode == RESULT_OK && data != null) {
			    Uri photoUri = data.getData();
	    		try {
		    		// The picked image is re-encoded to import.jpg so that resizeImg can work from
		    		// a file path. The orientation is then read from that re-encoded copy.
		    		Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    String file = getExternalCacheDir() + "/import.jpg";
                    FileOutputStream fOut = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.close();
		    		// Reports a non-image pick and skips the native callback. Exceptions from
		    		// loading or writing are only printed, and native code gets no callback
		    		// either.
		    		if (bmp.getWidth() == -1 || bmp.getHeight() == -1) {
		    			Log.v("dgreed", "User picked a file that is not an image.");
		    		} else {
                        int orientation = getOrientation(file);
                        String fileNew = resizeImg(file, bmp.getWidth(), bmp.getHeight(), Camera.requestWidth, Camera.requestHeight, orientation);
		    			Log.v("dgreed", "photo size "+bmp.getWidth()+" "+bmp.getHeight());
		    			// As in the camera path, native code gets the processed file plus the
		    			// source bitmap's own size.
		    			Camera.nativeCallback(fileNew, bmp.getWidth(), bmp.getHeight());
		    		}
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
			}
			break;
		default:
            // not handled
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			    // A reconnect-required result from the Games UI, usually after sign-out there,
			    // disconnects the client. The result is then not passed to gameHelper.
			    gameHelper.getApiClient().disconnect();
			} else if (gameHelper != null) {
                gameHelper.onActivityResult(requestCode, resultCode, data);
            }
			break;
		}
	}

	/**
	 * Finds the MediaStore content URI for a file by its path. If the file is not indexed but
	 * exists on disk, it is inserted. Otherwise it returns null.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		// Matches the DATA column exactly against the absolute path, so a different path string to
		// the same file finds nothing.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
		        new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			// The URI is built from the row id under the external images collection.
			return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
		} else if (imageFile.exists()) {
			// Each branch closes the cursor before returning, whether or not the query found a
			// row.
			if (cursor != null) cursor.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			// Indexing a file that exists returns the new row's URI from the resolver, so a fresh
			// file still gets a content URI.
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			if (cursor != null) cursor.close();
			return null;
		}
	}

	/**
	 * The more-apps page is cached only when Heyzap reports its Chartboost network ready.
	 * Otherwise this only logs.
	 */
	public void playhavenPreloadApps() {
        if (HeyzapAds.isNetworkInitialized("chartboost"))
		    Chartboost.cacheMoreApps("SlideCircus_MoreGames");
		Log.v("dgreed", "J: PreloadApps");
	}

	public void playhavenPreloadInterstitial() {
		Log.v("dgreed", "J: PreloadInterstitial");
	}

	/**
	 * Only two type strings do anything. "intersticial_postlevel" shows the post-level video
	 * unless no-ads is set, and "moregames" shows Chartboost more-apps. Any other type only logs.
	 */
	public void showPlayhavenInterstitial(String type) {
		Log.v("dgreed", "J: onshowInterstitial: "+type);

		if (type.equals("intersticial_postlevel")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spurga.this);
			// The no-ads flag blocks the video here, but the more-apps page below is not gated by
			// it.
			if (!prefs.getBoolean(SKU_NO_ADS, false)) {
                VideoAd.display(this, "SlideCircus_PostLevel");

            }
        }
        if (type.equals("moregames") && HeyzapAds.isNetworkInitialized("chartboost"))
			Chartboost.showMoreApps("SlideCircus_MoreGames");
	}

	/**
	 * Shows the post-level interstitial only when no-ads is off and an ad is already loaded.
	 * Otherwise it does nothing, and it fetches nothing.
	 */
	public void showInterstitial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spurga.this);
        if (!prefs.getBoolean(SKU_NO_ADS, false)) {
            Log.v("dgreed", "J: showInterstitial");
            if (InterstitialAd.isAvailable("SlideCircus_PostLevel"))
                InterstitialAd.display(this, "SlideCircus_PostLevel");
        }

	}

	public void showMoreApps() {
		Log.v("dgreed", "J: showMoreApps");
        if (HeyzapAds.isNetworkInitialized("chartboost"))
		    Chartboost.showMoreApps("SlideCircus_MoreGames");
	}

	public void cacheInterstitial() {
		Log.v("dgreed", "J: cacheInterstitial");
	}

	/**
	 * With no loaded ad, native code is given the message to show instead, so the player sees why
	 * no reward came.
	 */
	public void showRewardVideoIfAvail() {
			if (IncentivizedAd.isAvailable())
                IncentivizedAd.display(this, "SlideCircus_RewardedVideo");
			else
				cantShowPopup("No ad available");
	}

	public void cacheMoreApps() {
		Log.v("dgreed", "J: cacheMoreApps");
        if (HeyzapAds.isNetworkInitialized("chartboost"))
		    Chartboost.cacheMoreApps("SlideCircus_MoreGames");
	}

    /**
     * Opens DialogActivity as a new task with type 0, a plain alert built from the title and text
     * extras.
     */
    public void androidAlert(String title, String text) {
        Context ctx = this.getContext();
        Intent intent = new Intent(ctx, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 0);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        startActivity(intent);
    }


	/**
	 * Maps the game's own achievement names to Play Games ids for setAchievement. The comparison
	 * is exact and case-sensitive.
	 */
	public String getAchievementId(String inId) {
		
		if ("anarchist".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_ANARCHIST";
		} else if ("relaxed".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_RELAXED";
		} else if ("inventor".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_INVENTOR";
		} else if ("quickfinger".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_QUICKFINGER";
		} else if ("retentive".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_RETENTIVE";
		} else if ("sprinter".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_SPRINTER";
		} else if ("left_handed".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_LEFT_HANDED";
		} else if ("attachment".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_ATTACHMENT";
		} else if ("craftsman".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_CRAFTSMAN";
		} else if ("master".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_MASTER";
		} else if ("oblivious".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_OBLIVIOUS";
		} else if ("precise".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_PRECISE";
		} else if ("archeologist".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_ARCHEOLOGIST";
		} else if ("reverser".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_REVERSER";
		} else if ("perfectionist".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_PERFECTIONIST";
		} else if ("dawdler".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_DAWDLER";
		} else if ("friendly".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_FRIENDLY";
		} else if ("collector".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_COLLECTOR";
		} else if ("hungry".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_HUNGRY";
		} else if ("veteran".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_VETERAN";
		} else if ("wizard".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_WIZARD";
		} else if ("score_master".equals(inId)) {
			return "YOUR_ACHIEVEMENT_ID_SCORE_MASTER";
		} else {
			// An unknown name is logged and returns "error", and setAchievement still sends that
			// value to unlock.
			Log.v("dgreed", "Unknown achievement id:"+inId);
			return "error";
		}
	}

	/**
	 * The shared log tag used by the billing listeners and the ad code.
	 */
	static final String TAG = "dgreed";
 	/**
 	 * Passed to FlurryAgent.onStartSession on every onStart.
 	 */
 	static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
}
