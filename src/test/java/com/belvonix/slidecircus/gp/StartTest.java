/*
 * Follows one start of Spurga with the billing service bound, from building through onLoadComplete
 * to pause and stop. Its static helpers serve SpurgaTest too: installStore wires the service into
 * Robolectric, and logged, engineCall and await read ShadowLog.
 */
package com.belvonix.slidecircus.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.quibble.dgreed.ShadowSpurga;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start, as the README runs it: Spurga launched in its host, the store on the device, then the engine's onLoadComplete. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void clearEngine() {
		ShadowSpurga.keyval.clear();
	}

	@Test
	public void startsAndHandsTheStoresProductsToTheEngine() throws Exception {
		// Installed before Spurga is built so the service already resolves whenever billing setup
		// runs.
		installStore();
		ActivityController<Spurga> controller = Robolectric.buildActivity(Spurga.class).setup();
		Spurga spurga = controller.get();
		assertTrue(logged("Heyzap", "started") && logged("GameHelper", "set up"));
		assertTrue(logged("FlurryAgent", "session started") && logged("GAv4", "screen Spurga"));

		spurga.onLoadComplete();
		// Products arrive from a worker thread and are posted to the main looper, so await() idles
		// it until the callback is logged.
		assertTrue(await("engine: nativeProductCallback [spurgafree_coin_doubler, Coin doubler"));
		String products = engineCall("nativeProductCallback");
		// 24 comma-separated parts: six products with four fields each, id, title, description and
		// price.
		assertEquals(24, products.split(", ").length);
		assertTrue(logged("Heyzap", "fetched video ad SlideCircus_PostLevel"));
		assertTrue(logged("dgreed", "engine: nativeTwoPurchaseCallback spurgafree_remove_ads false spurgafree_coin_doubler false"));

		// Set directly so the pause is made with the game marked initialized, the case in which
		// nativeGameMinimize is expected.
		spurga.gameInitialized = true;
		controller.pause().stop();
		assertTrue(logged("dgreed", "engine: nativeGameMinimize") && logged("FlurryAgent", "session ended"));
	}

	/** Installs the store's billing stand-in as a device has the store. */
	static InAppBillingService installStore() {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService store = Robolectric.buildService(InAppBillingService.class).create().get();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName cn = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		// Binding the store intent now yields the service's binder; the two lines after make
		// queryIntentServices find it, which IabHelper.startSetup checks before binding.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, store.onBind(bind));
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(bind.getAction()));
		return store;
	}

	static boolean logged(String tag, String text) {
		// Substring match over every entry under the tag since the last clear.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	/** The last call of the engine's method name, as the engine's stand-in logged it. */
	static String engineCall(String name) {
		// The trailing space keeps one method name from matching a longer one; reduce keeps the
		// last match, null when there is none.
		return ShadowLog.getLogsForTag("dgreed").stream().map(item -> item.msg)
			.filter(msg -> msg.startsWith("engine: " + name + " ")).reduce(null, (a, b) -> b);
	}

	/** Runs the main looper until the engine's stand-in has logged text, for at most five seconds. */
	static boolean await(String text) throws InterruptedException {
		// Up to 50 rounds of 100 ms, idling the main looper each round so results posted from
		// worker threads get delivered.
		for (int i = 0; i < 50 && !logged("dgreed", text); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return logged("dgreed", text);
	}
}
