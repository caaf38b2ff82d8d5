/*
 * Drives AlarmAlert under Robolectric with the two cInfo shapes it accepts: an eleven-field course
 * reminder and a four-field note reminder. Each test opens the activity with such an array and
 * checks the dialog's text and whether the vibrator and the activity's mp player are running. It
 * then closes the dialog with a button or the back key and checks that both have stopped and the
 * activity is finishing. phone runs before every test so the alarm stream is audible and the
 * shadow player has media info.
 */
package com.qn.course.naozhongservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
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

	/**
	 * Course fields: week, lesson, name, address, start, end, the 10 that the title shows, three
	 * "true"/"false" flags, and the teacher.
	 */
	static final String[] COURSE = { "\ufffd\ufffd", "1-2", "Maths", "Room 101", "8:00", "9:40", "10", "true", "true", "true", "Li" };
	/**
	 * Note fields: content, time, then the vibrate and ring flags, so this note vibrates without
	 * ringing.
	 */
	static final String[] NOTE = { "Buy books", "18:30", "true", "false" };
	Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

	@Before
	public void phone() {
		Start.phone(RuntimeEnvironment.getApplication());
	}

	AlarmAlert open(String... cInfo) {
		// setup() runs create, start and resume, so the dialog, the vibration and any sound
		// already exist when the test looks.
		return Robolectric.buildActivity(AlarmAlert.class, new Intent().putExtra("cInfo", cInfo)).setup().get();
	}

	void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread before the asserts read the
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void courseReminderShowsTheCourseAndRingsUntilAButtonIsPressed() {
		AlarmAlert activity = open(COURSE);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getTitle().toString().contains(" 10 "));
		String message = dialog.getMessage().toString();
		for (String part : new String[] { "\ufffd\ufffd  1-2", "Maths", "Room 101", "8:00-9:40", "Li" })
			assertTrue(message, message.contains(part));
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(player.isPlaying());
		// Opening the course reminder shows exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shadowOf(vibrator).isVibrating());
		// END is the state after release(), not just after stop().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noteReminderShowsContentAndTimeAndVibratesUntilOk() {
		AlarmAlert activity = open(NOTE);
		assertEquals("Buy books\n18:30", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(player.isPlaying());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyClosesEitherReminderAndStopsWhatItStarted() {
		for (String[] cInfo : new String[][] { COURSE, NOTE }) {
			AlarmAlert activity = open(cInfo);
			MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
			ShadowDialog.getLatestDialog().onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shadowOf(vibrator).isVibrating());
			assertFalse(player.isPlaying());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void ringReminderOnAMutedAlarmStreamClosesOnItsButton() {
		// The phone setup turned this stream up to 7; muting it tests a note that asks only to
		// ring when there is nothing to hear.
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		AlarmAlert activity = open("Buy books", "18:30", "false", "true");
		// As on a phone, a call that the player's state doesn't allow throws.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Passing means closing makes no player call that its state forbids, even with the alarm
		// stream muted.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
