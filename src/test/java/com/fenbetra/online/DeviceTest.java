/*
 * Checks the device services MainActivity offers: battery temperature from the sticky battery
 * broadcast, a device description built from Build fields, vibration through the Vibrator service,
 * opening URLs with a store fallback, and clipboard text. Each test drives the activity that
 * GameTest launched and reads Robolectric shadows rather than native calls.
 */
package com.fenbetra.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVibrator;

public class DeviceTest extends GameTest {
	@Test
	public void batteryTemperatureComesFromTheStickyBroadcast() {
		// Until a battery broadcast arrives, and again when the broadcast has no
		// EXTRA_TEMPERATURE, the result is -1000.
		assertEquals(-1000, activity.batteryTemp(), 0);
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals(-1000, activity.batteryTemp(), 0);
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
		// The extra is in tenths of a degree, so 315 reads back as 31.5.
		assertEquals(31.5, activity.batteryTemp(), 0.001);
	}

	@Test
	public void deviceNamesMakerModelAndRelease() {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Q1");
		ShadowBuild.setVersionRelease("15");
		// The API level comes from the SDK the test runs under, since ShadowBuild does not set it
		// here.
		assertEquals("Acme Q1 / Android 15 (API 35)", activity.device());
	}

	@Test
	public void buzzVibratesOnceOrInPattern() {
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		vibrator.setHasVibrator(false);
		activity.buzz(30, 1);
		// With no vibrator present, buzz requests nothing, so the shadow still records 0 ms.
		assertEquals(0, vibrator.getMilliseconds());
		vibrator.setHasVibrator(true);
		activity.buzz(40, 1);
		assertEquals(40, vibrator.getMilliseconds());
		activity.buzz(50, 3);
		// Three buzzes of 50 ms become a pattern that starts with a 0 ms delay and has 70 ms gaps:
		// 0, 50, 70, 50, 70, 50. A repeat of -1 plays it once.
		assertArrayEquals(new long[] { 0, 50, 70, 50, 70, 50 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
	}

	@Test
	public void openUrlViewsItInANewTask() {
		activity.openUrl("https://example.com/a");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/a", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void unhandledMarketUrlFallsBackToTheStore() {
		// With checkActivities on, starting an intent that no activity resolves fails. Only the
		// https store URL is registered, so the market URL has no handler and the fallback runs.
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		String store = "https://play.google.com/store/apps/details?id=com.fenbetra.online";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
		activity.openUrl("market://details?id=com.fenbetra.online");
		// The fallback keeps the market URL's id query in the store URL.
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void clipboardGivesTheTextBackOrNull() {
		assertNull(activity.getClipboardText());
		activity.setClipboardText("copied");
		assertEquals("copied", activity.getClipboardText());
	}
}
