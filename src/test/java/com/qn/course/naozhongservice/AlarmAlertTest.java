package com.qn.course.naozhongservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {

	Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

	@Before
	public void phone() {
		Start.phone(RuntimeEnvironment.getApplication());
	}

	AlarmAlert open(String... cInfo) {
		return Robolectric.buildActivity(AlarmAlert.class, new Intent().putExtra("cInfo", cInfo)).setup().get();
	}

	void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void courseReminderShowsTheCourseAndRingsUntilAButtonIsPressed() {
		AlarmAlert activity = open("\ufffd\ufffd", "1-2", "Maths", "Room 101", "8:00", "9:40", "10", "true", "true", "true", "Li");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getTitle().toString().contains(" 10 "));
		String message = dialog.getMessage().toString();
		for (String part : new String[] { "\ufffd\ufffd  1-2", "Maths", "Room 101", "8:00-9:40", "Li" })
			assertTrue(message, message.contains(part));
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(player.isPlaying());
		assertEquals(1, ShadowToast.shownToastCount());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noteReminderShowsContentAndTimeAndVibratesUntilOk() {
		AlarmAlert activity = open("Buy books", "18:30", "true", "false");
		assertEquals("Buy books\n18:30", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(player.isPlaying());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(activity.isFinishing());
	}
}
