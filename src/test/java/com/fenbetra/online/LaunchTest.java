/*
 * Checks that launch, shutdown and a second launch reach native as activity lifecycle calls, and
 * that the newest activity takes ownership of the game.
 */
package com.fenbetra.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends GameTest {
	@Test
	public void launchReachesNativeAndShutsDown() {
		assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("activityOnCreate", "activityOnResume"), launched);
		assertEquals(Arrays.asList("activityOnPause", "activityOnDestroy"), calls());
	}

	@Test
	public void newActivityTakesOwnership() {
		ActivityController<MainActivity> second = launch();
		second.pause().resume();
		controller.pause().resume().pause().stop().destroy();
		// The second launch shows as pause and destroy, then create and resume. Its own pause and
		// resume are forwarded, while every call on the former owner is dropped.
		assertEquals(Arrays.asList("activityOnPause", "activityOnDestroy", "activityOnCreate", "activityOnResume", "activityOnPause", "activityOnResume"), calls());
		assertTrue(second.get().ownsGame());
		// Points the fields at the owner so GameTest.stop tears it down.
		controller = second;
		activity = second.get();
	}
}
