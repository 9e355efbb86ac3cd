/*
 * Drives Spurga under Robolectric and judges each job by what the shadows record (started intents,
 * alarms, notifications, dialogs) and by log lines under tags such as dgreed, Games, Heyzap and
 * IabHelper. Each test gets a freshly built Spurga after keyval is emptied, and idle() drains the
 * main looper so posted callbacks have run before asserting.
 */
package com.belvonix.slidecircus.gp;

import static com.belvonix.slidecircus.gp.StartTest.await;
import static com.belvonix.slidecircus.gp.StartTest.engineCall;
import static com.belvonix.slidecircus.gp.StartTest.installStore;
import static com.belvonix.slidecircus.gp.StartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.vending.billing.InAppBillingService;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.quibble.dgreed.Camera;
import com.quibble.dgreed.ShadowSpurga;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

/** Spurga's jobs, called as the engine and the device call them. */
@RunWith(RobolectricTestRunner.class)
public class SpurgaTest {
	Spurga spurga;

	@Before
	public void launch() {
		// keyval is static and outlives a test, so it is emptied before building Spurga; a
		// leftover First_launch_ads would change which ads onLoadComplete shows.
		ShadowSpurga.keyval.clear();
		spurga = Robolectric.buildActivity(Spurga.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Without this package in the package manager, sign-in goes to the Play services error dialog
	 * instead, as the second test checks.
	 */
	void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(spurga.getPackageManager()).installPackage(gms);
	}

	@Test
	public void signInStoresThePreferenceAndTellsTheEngine() {
		installPlayServices();
		spurga.gamecenterLogin();
		idle();
		assertTrue(spurga.getSharedPreferences(spurga.getPackageName(), Context.MODE_PRIVATE).getBoolean("services", false));
		assertTrue(logged("dgreed", "engine: nativeLoginComplete"));
	}

	@Test
	public void withoutPlayServicesSignInShowsTheErrorDialog() {
		spurga.gamecenterLogin();
		Intent started = shadowOf(spurga).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("type", 0));
	}

	@Test
	public void scoresAndAchievementsReachGamesWhenSignedInElseWaitForSync() {
		// Not signed in yet: nothing reaches Games, and the engine is told to keep the score and
		// achievement for a later sync.
		spurga.setScore("best", 42);
		spurga.setAchievement("master", 100);
		assertTrue(logged("dgreed", "engine: nativeNeedLeaderboardSync"));
		assertTrue(logged("dgreed", "engine: nativeNeedAchievementSync androidsync:master true"));

		installPlayServices();
		spurga.gamecenterLogin();
		idle();
		spurga.setScore("best", 42);
		spurga.setAchievement("master", 100);
		// After sign-in the same calls reach Games; the achievement is logged under its Games id
		// rather than the engine's name master.
		assertTrue(logged("Games", "submit score 42 to leaderboard best"));
		assertTrue(logged("Games", "unlock achievement YOUR_ACHIEVEMENT_ID_MASTER"));
	}

	@Test
	public void leaderboardSignsInFirstThenOpensTheScreen() {
		installPlayServices();
		spurga.showLeaderboard();
		// Nothing is started before idle(): the leaderboards screen opens only once the sign-in
		// started by showLeaderboard has completed.
		assertNull(shadowOf(spurga).getNextStartedActivityForResult());
		idle();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(spurga).getNextStartedActivityForResult().intent.getAction());
		assertTrue(logged("dgreed", "engine: nativeLeaderboardUpdate"));
	}

	@Test
	public void dialogShowsTitleAndTextAndClosesOnOk() {
		Intent intent = new Intent(spurga, DialogActivity.class).putExtra("type", 0).putExtra("title", "Hi").putExtra("text", "Well done");
		Activity dialogActivity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hi", shadowOf(dialog).getTitle().toString());
		assertEquals("Well done", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialogActivity.isFinishing());
	}

	@Test
	public void firstLaunchFetchesAdsWithoutTheBootUpAdLaterLaunchesShowIt() {
		// First launch: keyval holds no First_launch_ads, so the BootUp interstitial is skipped
		// and the flag is written as false.
		spurga.onLoadComplete();
		assertTrue(logged("Heyzap", "fetched interstitial ad SlideCircus_PostLevel"));
		assertFalse(logged("Heyzap", "showing interstitial ad SlideCircus_BootUp"));
		assertEquals(Boolean.FALSE, ShadowSpurga.keyval.get("First_launch_ads"));

		// A second Spurga in the same test keeps that keyval, since @Before runs only once per
		// test, so it shows BootUp.
		Robolectric.buildActivity(Spurga.class).setup().get().onLoadComplete();
		assertTrue(logged("Heyzap", "showing interstitial ad SlideCircus_BootUp"));
	}

	@Test
	public void postLevelVideoShowsAndTheBackKeyClosesItFirst() {
		spurga.onLoadComplete();
		spurga.showPlayhavenInterstitial("intersticial_postlevel");
		assertTrue(logged("Heyzap", "showing video ad SlideCircus_PostLevel"));
		spurga.onBackPressed();
		assertFalse(spurga.isFinishing());
		assertTrue(logged("Heyzap", "closed video ad SlideCircus_PostLevel"));
	}

	@Test
	public void rewardedVideoGivesTheRewardOrSaysNoneIsAvailable() {
		// Before onLoadComplete no rewarded ad has been fetched, so the engine gets the no-ad
		// popup instead.
		spurga.showRewardVideoIfAvail();
		assertTrue(logged("dgreed", "engine: cantShowPopup No ad available"));

		spurga.onLoadComplete();
		spurga.showRewardVideoIfAvail();
		idle();
		assertTrue(logged("dgreed", "engine: giveReward"));
		assertTrue(IncentivizedAd.isAvailable());
	}

	@Test
	@Config(qualifiers = "fr")
	public void languageIsTheDevicesLanguage() {
		assertEquals("fr", spurga.getLanguage());
	}

	@Test
	public void flurryEventsCarryTheirParameters() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("level", "7");
		spurga.flurryLogEvent("level_won", params);
		assertTrue(logged("FlurryAgent", "event level_won {level=7}"));
	}

	@Test
	public void withoutTheStoreTheEngineGetsAnEmptyProductList() {
		spurga.onLoadComplete();
		// No billing service is installed here, so the engine still gets a product callback,
		// logged with a single null entry.
		assertEquals("engine: nativeProductCallback [null]", engineCall("nativeProductCallback"));
	}

	@Test
	public void cancelledOrUnverifiedPurchasesAreRefusedAndNotRestored() throws Exception {
		InAppBillingService store = installStore();
		spurga.onLoadComplete();
		// The owned-purchases answer comes from a worker thread, so await() idles the looper until
		// it is logged.
		assertTrue(await("engine: nativeTwoPurchaseCallback"));

		spurga.iapPurchase(Spurga.SKU_NO_ADS);
		// The purchase screen was started for result under RC_REQUEST, so the reply below is
		// routed to the billing helper.
		assertEquals(Spurga.RC_REQUEST, shadowOf(spurga).getLastIntentSenderRequest().requestCode);
		spurga.onActivityResult(Spurga.RC_REQUEST, Activity.RESULT_CANCELED, null);
		// A cancel reaches the engine as a failed purchase with an empty product id, hence the two
		// spaces.
		assertEquals("engine: nativePurchaseCallback  false", engineCall("nativePurchaseCallback"));

		// Cleared so the earlier false cannot satisfy the next check if no new callback arrives.
		ShadowLog.clear();
		spurga.iapPurchase(Spurga.SKU_NO_ADS);
		// The store now owns the purchase, but its signature fails under the app's key, giving
		// -1003, so the engine again hears false.
		spurga.onActivityResult(Spurga.RC_REQUEST, Activity.RESULT_OK, store.purchase(Spurga.SKU_NO_ADS, "bm90IHNpZ25lZA=="));
		assertEquals("engine: nativePurchaseCallback  false", engineCall("nativePurchaseCallback"));

		ShadowLog.clear();
		// A fresh start queries the store, which still owns that purchase; verification drops it,
		// so remove_ads is reported unowned and the refusal is logged.
		Robolectric.buildActivity(Spurga.class).setup().get().onLoadComplete();
		assertTrue(await("engine: nativeTwoPurchaseCallback spurgafree_remove_ads false"));
		assertTrue(logged("IabHelper", "Purchase refused"));
	}

	@Test
	public void localNotificationAlarmPostsTheMessage() {
		spurga.androidLocalNotification("Free coins!", 30);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) spurga.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 30 is taken as minutes: 30 × 60 × 1000 = 1,800,000 ms ahead of the clock, within 5,000
		// ms.
		assertEquals(30 * 60 * 1000, alarm.triggerAtTime - ShadowSystem.currentTimeMillis(), 5000);

		// The intent saved in the alarm's PendingIntent is handed straight to the receiver, which
		// posts under id 0.
		new CoinAlarmReceiver().onReceive(spurga, shadowOf(alarm.operation).getSavedIntent());
		NotificationManager nm = (NotificationManager) spurga.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Free coins!", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
	}

	/** A 120 x 160 JPEG, red on the left and blue on the right, whose EXIF orientation is 90 degrees. */
	static File photo(File file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bmp);
		// Clipping to x 0 to 60 paints only the left half red; the blue fill stays on the right.
		canvas.clipRect(0, 0, 60, 160);
		canvas.drawColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The orientation tag is written after compressing, into the saved file, since the Bitmap
		// carries no EXIF.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		return file;
	}

	/** The processed photo that the engine got, checked for the requested size and the photo's original size. */
	static Bitmap processed() {
		String[] args = engineCall("Camera.nativeCallback").split(" ");
		// Arguments 2 to 4 are the output path and the photo's original width and height, all
		// shown together on failure.
		Bitmap bmp = BitmapFactory.decodeFile(args[2]);
		assertEquals(Camera.requestWidth + "x" + Camera.requestHeight + " from 120x160", bmp.getWidth() + "x" + bmp.getHeight() + " from " + args[3] + "x" + args[4]);
		return bmp;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photosAreTurnedScaledAndCroppedToTheRequestedSize() throws Exception {
		Camera.requestWidth = 100;
		Camera.requestHeight = 100;
		photo(new File(spurga.getExternalCacheDir(), "spurga-photo.jpg"));
		spurga.onActivityResult(Spurga.RC_TAKE_PICTURE, Activity.RESULT_CANCELED, null);
		assertNull(engineCall("Camera.nativeCallback"));
		// Success with null data: the picture is taken from spurga-photo.jpg, which photo() wrote
		// into the external cache.
		spurga.onActivityResult(Spurga.RC_TAKE_PICTURE, Activity.RESULT_OK, null);
		Bitmap turned = processed();
		// Turned 90 degrees clockwise, the 120 × 160 photo becomes 160 × 120 with red on top; the
		// 0xffc0c0c0 mask keeps each channel's top two bits, absorbing JPEG error.
		assertEquals("red above", 0xffc00000, turned.getPixel(50, 10) & 0xffc0c0c0);
		assertEquals("blue below", 0xff0000c0, turned.getPixel(50, 90) & 0xffc0c0c0);
	}

	@Test
	public void galleryPicturesAreProcessedTheSameWay() throws Exception {
		Camera.requestWidth = 100;
		Camera.requestHeight = 100;
		Uri picked = Uri.fromFile(photo(new File(spurga.getFilesDir(), "picked.jpg")));
		ShadowBitmapFactory.provideWidthAndHeightHints(picked, 120, 160); // the host's MediaStore decodes no file
		spurga.onActivityResult(Spurga.RC_CHOOSE_PICTURE_FROM_GALLERY, Activity.RESULT_OK, new Intent().setData(picked));
		processed();
	}

	@Test
	public void imageContentUriOfAPictureInTheMediaStoreElseNull() {
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.jpg");
		// Inserting gives the row a DATA path; looking that file up must return the same Uri,
		// while a file never inserted gives null.
		Uri uri = spurga.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		Cursor row = spurga.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		assertEquals(uri, Spurga.getImageContentUri(spurga, new File(row.getString(0))));
		assertNull(Spurga.getImageContentUri(spurga, new File(spurga.getFilesDir(), "missing.jpg")));
	}
}
