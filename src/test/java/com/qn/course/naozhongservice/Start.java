package com.qn.course.naozhongservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;

import com.qn.course.datebase.MyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;

/**
 * The app's start, with Robolectric as its host: a user's course goes into the app's database,
 * Android creates SystemService, and the alarms that it scheduled are printed.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar today = Calendar.getInstance();
		ContentValues course = new ContentValues();
		course.put("week", "\ufffd\ufffd");
		course.put("whichLesson", "1-2");
		course.put("cName", "Maths");
		course.put("address", "Room 101");
		course.put("period", "0");
		course.put("startTime", "8:00");
		course.put("endTime", "9:40");
		course.put("remindTime", "7:50");
		course.put("isRemind", "1");
		course.put("isRemindByVibrato", "1");
		course.put("isRemindByRing", "1");
		course.put("teacher", "Li");
		course.put("submitDate", today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE));
		new MyDB(context).getWritableDatabase().insert("course", null, course);

		Robolectric.buildService(SystemService.class).create();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			System.out.println("ALARM " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at "
					+ new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / 86400000 + " days");
	}
}
