/*
 * Runs the mahjong activity and the static jniBridge entry points under Robolectric, and checks
 * what the store, connector and analytics code log under their tags. Each test edits the app's
 * metadata Bundle before it builds a new activity, so that launch reads the changed values. The
 * call helper reaches jniBridge methods by name through reflection, and assertSwitches joins the
 * results of the feature switches into one digit string. Other tests cover the splash fade-out,
 * lifecycle and event forwarding, the internet-reachability check, and the MediaStore row written
 * for a saved photo.
 */
package com.dg.puzzlebrothers.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Returns the live metaData Bundle from Robolectric's package info, so a put here reaches any
	 * activity built later in the same test.
	 */
	static Bundle metaData() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dg.puzzlebrothers.mahjong").applicationInfo.metaData;
	}

	static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
		return out;
	}

	/**
	 * Takes the first declared method with that name whatever its parameters are, and invokes it
	 * with a null receiver, so only static methods can be called this way.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : jniBridge.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void launchChoosesStoreAndShowsSplashOverGame() {
		// Parallel arrays: no market and "googleplay" both pick google play, "amazon" picks
		// amazon, and "other" picks no store, logs no choice and gives a null price.
		String[] markets = { null, "googleplay", "amazon", "other" };
		String[] stores = { "google play", "google play", "amazon", null };
		for (int i = 0; i < markets.length; i++) {
			// The log is cleared so that each launch's store choice is checked alone; the metadata
			// is not reset, so each market overrides the one before it.
			ShadowLog.clear();
			if (markets[i] != null) metaData().putString("fgl.market", markets[i]);
			ActivityController<mahjong> game = Robolectric.buildActivity(mahjong.class).setup();
			List<String> chosen = logs("FGL::mahjong::jniBridge");
			assertEquals(stores[i] == null ? Collections.emptyList()
					: Collections.singletonList("initialize " + stores[i] + " store"), chosen);
			assertEquals(stores[i] == null ? null : "$1.99", jniBridge.getStoreProductPrice("0"));
			// Each launch is destroyed before the next one is built.
			game.destroy();
		}
		ShadowLog.clear();
		mahjong game = Robolectric.buildActivity(mahjong.class).setup().get();
		assertEquals(List.of("initialize " + mahjong.class.getName()), logs("FGLConnector"));
		assertEquals("init PLACEHOLDER_ANALYTICS_KEY", logs("FlurryAgent").get(0));
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof KanjiGLSurfaceView);
		// The GL surface is content child 0 and the splash layout child 1, so the splash draws
		// over the game.
		assertSame(game.m_splashImageOuterLayout, content.getChildAt(1));
		int width = game.m_splashImageView.getWidth();
		assertEquals(content.getWidth(), width);
		// The splash keeps a 640:360 shape, for example a width of 480 gives a height of 270, with
		// 1 pixel allowed for rounding.
		assertEquals(width * 360 / 640, game.m_splashImageView.getHeight(), 1);
	}

	@Test
	public void splashFadesOutOnceThenLeavesTheWindow() {
		mahjong game = Robolectric.buildActivity(mahjong.class).setup().get();
		ViewGroup splash = game.m_splashImageOuterLayout;
		jniBridge.removeSplashscreen();
		Object fade = splash.getAnimation();
		// A second removal starts no new animation; the same fade object is still attached.
		jniBridge.removeSplashscreen();
		assertSame(fade, splash.getAnimation());
		// After 400 ms the faded splash has left the window and only the GL view is left in the
		// content.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(splash.getParent());
		assertEquals(1, ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void lifecycleAndEventsReachStoreAndAnalytics() {
		metaData().putString("fgl.market", "amazon");
		ActivityController<mahjong> game = Robolectric.buildActivity(mahjong.class).setup();
		jniBridge.reportEventNoParam("e0");
		jniBridge.reportEvent1Param("e1", "a", "1");
		jniBridge.reportEvent2Params("e2", "a", "1", "b", "2");
		jniBridge.reportEvent3Params("e3", "a", "1", "b", "2", "c", "3");
		game.pause().stop().destroy();
		// The amazon store logs each lifecycle callback in order from creation to destruction.
		assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
				logs("FGL::mahjong::AndroidStoreAmazon"));
		// The analytics log shows init and a session start with the key, each event with its
		// parameters as a map in the order they were passed, and the session end.
		assertEquals(List.of("init PLACEHOLDER_ANALYTICS_KEY", "onStartSession PLACEHOLDER_ANALYTICS_KEY",
				"logEvent e0", "logEvent e1 {a=1}", "logEvent e2 {a=1, b=2}", "logEvent e3 {a=1, b=2, c=3}",
				"onEndSession"), logs("FlurryAgent"));
		// Once the activity is destroyed, the store reports no purchases and no price.
		assertEquals(0, (int) jniBridge.hasInAppPurchases());
		assertNull(jniBridge.getStoreProductPrice("0"));

		ShadowLog.clear();
		// Without dgkey1 in the metadata nothing is logged under FlurryAgent, not even the
		// bridge's events.
		metaData().remove("dgkey1");
		Robolectric.buildActivity(mahjong.class).setup().pause().stop();
		jniBridge.reportEvent1Param("e1", "a", "1");
		jniBridge.reportEventNoParam("e0");
		assertEquals(Collections.emptyList(), logs("FlurryAgent"));
	}

	/**
	 * The order of the names fixes the digit positions in the strings that assertSwitches
	 * compares.
	 */
	static final String[] SWITCHES = { "isLocalizationAllowed", "isAFAvailable", "isBee7Available",
			"isAppKeyAvailable", "isNextpeerAvailable", "isTalkChainAvailable", "areGoogleAchievementsEnabled",
			"isPremiumProfile", "isOperaNetwork", "isFakePurchase", "shouldShowBanner" };

	static void assertSwitches(String expected) throws Exception {
		Robolectric.buildActivity(mahjong.class).setup();
		StringBuilder got = new StringBuilder();
		for (String name : SWITCHES) got.append(call(name));
		assertEquals(expected, got.toString());
	}

	@Test
	public void featureSwitchesFollowMetaData() throws Exception {
		// With the default metadata only isAFAvailable answers 1.
		assertSwitches("01000000000");
		Bundle meta = metaData();
		meta.putBoolean("fgl.adsorb.app.xml.loc", true);
		meta.putString("fgl.market", "amazon");
		// An empty bee7 key still turns its switch on, and with the amazon market isAFAvailable
		// answers 0.
		meta.putString("fgl.bee7.apikey", "");
		meta.putString("fgl.appkey.appid", "x");
		meta.putString("fgl.nextpeer.app_key", "x");
		meta.putString("fgl.talkchain.apikey", "x");
		meta.putString("fgl.google.gms.enabled", "x");
		meta.putString("fgl.adsorb_profile", "premium");
		meta.putString("fgl.opera.partnerId", "7");
		meta.putInt("fgl.airpush.appId", 5);
		assertSwitches("10111111101");
		// "Premium" with a capital letter does not count as premium, an empty Opera id and an
		// airpush id of 0 turn those switches off, and "GooglePlay" turns isAFAvailable back on.
		meta.putString("fgl.adsorb_profile", "Premium");
		meta.putString("fgl.opera.partnerId", "");
		meta.putInt("fgl.airpush.appId", 0);
		meta.putString("fgl.market", "GooglePlay");
		assertSwitches("11111110000");
	}

	@Test
	public void internetReachableWhenAnInterfaceHasAnIPv4Address() throws Exception {
		// The expected value comes from the host's own interfaces: 1 if any of them has an IPv4
		// address that is not loopback.
		int expected = 0;
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(intf.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) expected = 1;
			}
		}
		assertEquals(expected, (int) jniBridge.networkIsInternetReachable());
	}

	@Test
	public void savedPhotoIsRegisteredWithTheMediaStore() throws Exception {
		mahjong game = Robolectric.buildActivity(mahjong.class).setup().get();
		File dir = new File((String) call("getPhotoPath"));
		dir.mkdirs();
		File photo = new File(dir, "Shot.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[123]);
		}
		call("saveImageAsPhoto", photo.getPath());
		// The photo is registered through the first insert that the content resolver recorded.
		ContentValues row = shadowOf(game.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(photo.getPath(), row.getAsString("_data"));
		assertEquals(123L, (long) row.getAsLong("_size"));
		assertEquals("image/jpeg", row.getAsString("mime_type"));
		assertEquals("pictures", row.getAsString("bucket_display_name"));
		// bucket_id is the hash of the directory path in lower case.
		assertEquals(dir.getPath().toLowerCase().hashCode(), (int) row.getAsInteger("bucket_id"));
	}
}
