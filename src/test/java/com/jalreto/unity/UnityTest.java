/*
 * Robolectric tests of the Unity helper class and the app's start-up. Each test first sets up
 * MagmaActivity, so the static fields filled by MagmaApplication and MagmaActivity are in place.
 * The tests then check resource and preference lookups, dp scaling, posting to the UI thread, link
 * intents, layer type and the kryp/dkryp round trip.
 */
package com.jalreto.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {
	private Application app;
	private MagmaActivity activity;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(MagmaActivity.class).setup().get();
	}

	@Test
	public void startReadsManifestAndDisplay() {
		assertTrue(app instanceof MagmaApplication);
		assertEquals("com.jalreto.unity", Unity.packageName);
		assertEquals(app.getResources().getDisplayMetrics().density, MagmaApplication.density, 0f);
		assertEquals("", Unity.InAppPublicKey);
		assertSame(activity, Unity.activity);
		assertSame(Looper.getMainLooper(), Unity.handler.getLooper());
	}

	@Test
	public void resourceLookups() {
		assertEquals("Magma", Unity.getResString(Unity.getRString("app_name")));
		assertSame(R.string.class, Unity.getRClass("string"));
		assertNull(Unity.getRClass("nothing"));
		assertEquals(0, Unity.getRString("nothing"));
		assertArrayEquals(app.getResources().getStringArray(android.R.array.phoneTypes),
				Unity.getResStringArray(android.R.array.phoneTypes));
	}

	@Test
	public void preferences() {
		Unity.setPrefBoolean("b", true);
		Unity.setPrefInt("i", 7);
		Unity.setPrefLong("l", 1L << 40);
		Unity.setPrefFloat("f", 2.5f);
		assertTrue(Unity.getPrefBoolean("b", false));
		assertEquals(7, Unity.getPrefInt("i", 0));
		assertEquals(1L << 40, Unity.getPrefLong("l", 0));
		assertEquals(2.5f, Unity.getPrefFloat("f", 0f), 0f);
		assertEquals(-1, Unity.getPrefInt("missing", -1));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dpiScalesByDensity() {
		assertEquals(1.5f, MagmaApplication.density, 0f);
		assertEquals(15f, Unity.dpi(10f), 0f);
	}

	@Test
	public void postRunnableRunsOnUiThread() {
		final Looper[] ranOn = new Looper[1];
		assertTrue(Unity.postRunnable(() -> ranOn[0] = Looper.myLooper()));
		assertNull(ranOn[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Looper.getMainLooper(), ranOn[0]);
	}

	@Test
	public void marketAndBrowserLinks() {
		Unity.showMarketUpdate(activity, R.string.app_name);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.jalreto.unity"), market.getData());
		Unity.showBrowser(activity, "http://localhost/game");
		assertEquals(Uri.parse("http://localhost/game"), shadowOf(activity).getNextStartedActivity().getData());

		// nothing can open either link
		shadowOf(app).checkActivities(true);
		// With activity checks on, starting an activity that nothing handles throws.
		// showMarketUpdate then shows a toast of the string resource it was given, and showBrowser
		// must simply return without throwing.
		Unity.showMarketUpdate(activity, R.string.app_name);
		assertEquals("Magma", ShadowToast.getTextOfLatestToast());
		Unity.showBrowser(activity, "http://localhost/game");
	}

	@Test
	public void setLayerTypeSofware() {
		View view = new View(activity);
		Unity.setLayerTypeSofware(view);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
	}

	@Test
	public void krypRoundTrip() {
		String plain = "a text long enough to need more than one line of base sixty-four, score 1234567890";
		String coded = Unity.kryp(plain);
		assertNotEquals(plain, coded);
		assertTrue(coded.contains("\r\n"));
		assertEquals(plain, Unity.dkryp(coded));
	}
}
