/*
 * Checks how SystemService turns a course into AlarmManager alarms, read back through
 * Robolectric's shadow AlarmManager. Each course gets three alarms from one request-code base: the
 * reminder at the base, the class start at base + 100 and the class end at base + 200. alarms()
 * uses those codes as map keys. Tests create the service so it schedules from the table, fire
 * alarms by sending their PendingIntents, and call setAlarmAndAudio, isSetAlarm and cancelAlarm
 * directly to pin down the first trigger's week, the repeat interval and the week parity.
 */
package com.qn.course.naozhongservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.qn.course.mynote.Base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {

	static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * Monday and lesson "1-2" give 2 * 10 + (1 - 1) / 2 = 20, the base code of putCourse's course.
	 */
	static final int ALARM_ID = new Base().getAlarmId(Calendar.MONDAY, "1-2");
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric gives each test a fresh application, so no alarms or rows are left over from
	 * another test.
	 */
	ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	SystemService serviceWithCourse(String isRemind) {
		Start.putCourse(context, isRemind);
		return Robolectric.buildService(SystemService.class).create().get();
	}

	// The scheduled alarms by request code.
	Map<Integer, ScheduledAlarm> alarms() {
		Map<Integer, ScheduledAlarm> alarms = new HashMap<>();
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms())
			alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
		return alarms;
	}

	// A day and time of this week, as setAlarmAndAudio sets it.
	static long thisWeek(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Setting DAY_OF_WEEK keeps the date in the current week as Calendar's first day defines
		// it, so a time already passed stays in the past; callers add whole weeks to it.
		c.set(Calendar.DAY_OF_WEEK, day);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void courseWithReminderGetsReminderStartAndEndAlarmsEveryWeekOnMonday() {
		serviceWithCourse("1");
		assertEquals(3, alarmManager.getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms())
			assertEquals(WEEK, alarm.getIntervalMs());
		long reminder = alarms().get(ALARM_ID).getTriggerAtMs();
		long now = System.currentTimeMillis();
		// Whatever weekday the test runs on, the first reminder lies strictly ahead and at most
		// one week away.
		assertTrue(reminder > now && reminder <= now + WEEK);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(reminder);
		assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(7 * 60 + 50, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		// 8:00 is 10 minutes after the 7:50 reminder, and 9:40 is 110 minutes after it.
		assertEquals(reminder + 10 * 60000, alarms().get(ALARM_ID + 100).getTriggerAtMs());
		assertEquals(reminder + 110 * 60000, alarms().get(ALARM_ID + 200).getTriggerAtMs());
	}

	void fire(int requestCode) throws Exception {
		alarms().get(requestCode).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firedReminderOpensAlarmAlertWithTheCourse() throws Exception {
		serviceWithCourse("1");
		fire(ALARM_ID);
		// AlarmReceiver only starts the activity, so the test builds it from that intent to see
		// the cInfo it copied.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		// Media info must be set before setup, because AlarmAlert starts its sound while setting
		// up.
		Start.phone(context);
		Robolectric.buildActivity(AlarmAlert.class, started).setup();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("Maths") && message.contains("8:00-9:40"));
	}

	@Test
	public void classStartSilencesTheRingerAndClassEndBringsBackItsMode() throws Exception {
		AudioManager audio = context.getSystemService(AudioManager.class);
		// Vibrate rather than the default normal mode, so that a real restore at class end can be
		// told apart from a plain reset to normal.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		serviceWithCourse("1");
		fire(ALARM_ID + 100);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		fire(ALARM_ID + 200);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void courseWithoutReminderGetsNoAlarm() {
		serviceWithCourse("0");
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	// A course submitted today: this is an on week for 11/22 and an off week for 12/21. The times
	// are on the week's first day at 0:00-0:02 (passed) or on its last day at 23:57-23:59 (ahead).
	@Test
	public void alarmsStartThisWeekOrLaterAndRepeatByPeriod() {
		SystemService service = serviceWithCourse("0");
		int first = Calendar.getInstance().getFirstDayOfWeek();
		// This wraps first + 6 into 1..7: Sunday (1) gives (1 + 5) % 7 + 1 = 7, Saturday, and
		// Monday (2) gives 1, Sunday.
		int last = (first + 5) % 7 + 1;
		// period, passed, weeks to the first trigger, weeks between triggers
		int[][] cases = { { 0, 1, 1, 1 }, { 0, 0, 0, 1 }, { 11, 1, 2, 2 }, { 11, 0, 0, 2 },
				{ 12, 1, 1, 2 }, { 12, 0, 1, 2 } };
		for (int code = 0; code < cases.length; code++) {
			int[] c = cases[code];
			int day = c[1] == 1 ? first : last;
			String hour = c[1] == 1 ? "00" : "23";
			int minute = c[1] == 1 ? 0 : 57;
			// The case index is the base request code, so its alarms land at code, code + 100 and
			// code + 200; an empty cInfo is enough because only triggers and intervals are
			// checked.
			service.setAlarmAndAudio(code, day, new String[0], c[0], hour, "" + minute, hour,
					"" + (minute + 1), hour, "" + (minute + 2));
			for (int i = 0; i < 3; i++) {
				ScheduledAlarm alarm = alarms().get(code + 100 * i);
				String which = "period " + c[0] + ", passed " + c[1] + ", alarm " + i;
				// Alarm i falls at minute + i: in an ahead case 23:57, 23:58 and 23:59, each
				// shifted by whole weeks.
				assertEquals(which, thisWeek(day, Integer.parseInt(hour), minute + i) + c[2] * WEEK,
						alarm.getTriggerAtMs());
				assertEquals(which, c[3] * WEEK, alarm.getIntervalMs());
			}
		}
	}

	@Test
	public void isSetAlarmAlternatesWeeksFromTheSubmitDate() {
		// get() without create() schedules nothing, so only isSetAlarm's date logic runs.
		SystemService service = Robolectric.buildService(SystemService.class).get();
		// Submitted today, period 11 fires and 12 does not; a week earlier the parity flips, so 11
		// and 12 always fall in opposite weeks.
		assertTrue(service.isSetAlarm(11, Start.date(0)));
		assertFalse(service.isSetAlarm(11, Start.date(-7)));
		assertFalse(service.isSetAlarm(12, Start.date(0)));
		assertTrue(service.isSetAlarm(12, Start.date(-7)));
	}

	@Test
	public void cancelAlarmRemovesOnlyTheReminder() {
		// Cancelling by the reminder's code leaves code + 100 and code + 200 scheduled, so the
		// ringer still switches for the class.
		serviceWithCourse("1").cancelAlarm(ALARM_ID);
		assertEquals(2, alarmManager.getScheduledAlarms().size());
		assertFalse(alarms().containsKey(ALARM_ID));
	}
}
