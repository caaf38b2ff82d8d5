package com.qn.course.naozhongservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.qn.course.datebase.MyDB;
import com.qn.course.mynote.Base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {

	static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
	static final int ALARM_ID = new Base().getAlarmId(Calendar.MONDAY, "1-2");
	Context context = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	static String date(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysFromToday);
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
	}

	// A Monday course, lesson "1-2", 8:00 to 9:40 with its reminder at 7:50, put in MyDB before the service starts.
	SystemService serviceWithCourse(String isRemind) {
		ContentValues course = new ContentValues();
		course.put("week", "\ufffd\ufffd");
		course.put("whichLesson", "1-2");
		course.put("cName", "Maths");
		course.put("address", "Room 101");
		course.put("period", "0");
		course.put("startTime", "8:00");
		course.put("endTime", "9:40");
		course.put("remindTime", "7:50");
		course.put("isRemind", isRemind);
		course.put("isRemindByVibrato", "1");
		course.put("isRemindByRing", "1");
		course.put("teacher", "Li");
		course.put("submitDate", date(0));
		new MyDB(context).getWritableDatabase().insert("course", null, course);
		return Robolectric.buildService(SystemService.class).create().get();
	}

	// Trigger times by request code.
	Map<Integer, Long> triggers() {
		Map<Integer, Long> triggers = new HashMap<>();
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms())
			triggers.put(shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs());
		return triggers;
	}

	@Test
	public void courseWithReminderGetsReminderStartAndEndAlarmsEveryWeekOnMonday() {
		serviceWithCourse("1");
		assertEquals(3, alarmManager.getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms())
			assertEquals(WEEK, alarm.getIntervalMs());
		long reminder = triggers().get(ALARM_ID);
		long now = System.currentTimeMillis();
		assertTrue(reminder > now && reminder <= now + WEEK);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(reminder);
		assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(7 * 60 + 50, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		assertEquals(reminder + 10 * 60000, (long) triggers().get(ALARM_ID + 100));
		assertEquals(reminder + 110 * 60000, (long) triggers().get(ALARM_ID + 200));
	}

	void fire(int requestCode) throws Exception {
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms())
			if (shadowOf(alarm.operation).getRequestCode() == requestCode)
				alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firedReminderOpensAlarmAlertWithTheCourse() throws Exception {
		serviceWithCourse("1");
		fire(ALARM_ID);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(AlarmAlert.class, started).setup();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("Maths") && message.contains("8:00-9:40"));
	}

	@Test
	public void classStartSilencesTheRingerAndClassEndBringsBackItsMode() throws Exception {
		AudioManager audio = context.getSystemService(AudioManager.class);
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

	@Test
	public void isSetAlarmAlternatesWeeksFromTheSubmitDate() {
		SystemService service = Robolectric.buildService(SystemService.class).get();
		assertTrue(service.isSetAlarm(11, date(0)));
		assertFalse(service.isSetAlarm(11, date(-7)));
		assertFalse(service.isSetAlarm(12, date(0)));
		assertTrue(service.isSetAlarm(12, date(-7)));
	}

	@Test
	public void cancelAlarmRemovesOnlyTheReminder() {
		serviceWithCourse("1").cancelAlarm(ALARM_ID);
		assertEquals(2, alarmManager.getScheduledAlarms().size());
		assertFalse(triggers().containsKey(ALARM_ID));
	}
}
