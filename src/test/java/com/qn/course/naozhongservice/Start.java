/*
 * Runs the whole reminder flow once and prints it instead of asserting. putCourse stores a course,
 * and creating SystemService schedules its alarms. The shadow AlarmManager's alarms are sorted by
 * trigger time and replayed by sending each PendingIntent, then idling the main looper to deliver
 * the broadcast. If an activity was started, the alarm was a reminder, and it is built so its
 * dialog shows. If none was started, the alarm was an audio switch, so the ringer mode is printed.
 * putCourse, date and phone are reused by the other tests.
 */
package com.qn.course.naozhongservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.qn.course.datebase.MyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The app's start, with Robolectric as its host: a user's course goes into the app's database,
 * Android creates SystemService, and the alarms that it scheduled are printed, then fired in time
 * order as AlarmManager would: the reminder opens AlarmAlert, and the class's start and end set the
 * ringer mode.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Puts a user's course into the app's database, submitted today: Monday (the week name that
	 * SystemService schedules), lesson "1-2", 8:00 to 9:40, reminder at 7:50 with vibration and ringing.
	 */
	static void putCourse(Context context, String isRemind) {
		ContentValues course = new ContentValues();
		course.put("week", "\ufffd\ufffd");
		course.put("whichLesson", "1-2");
		course.put("cName", "Maths");
		course.put("address", "Room 101");
		// Period "0" repeats every week, so the submit date never moves this course to another
		// week.
		course.put("period", "0");
		course.put("startTime", "8:00");
		course.put("endTime", "9:40");
		// Ten minutes before the 8:00 start, so class start comes 10 minutes after the reminder
		// and the 9:40 end comes 110 minutes after it.
		course.put("remindTime", "7:50");
		// Callers vary only this flag: "1" schedules three alarms and "0" schedules none.
		course.put("isRemind", isRemind);
		course.put("isRemindByVibrato", "1");
		course.put("isRemindByRing", "1");
		course.put("teacher", "Li");
		course.put("submitDate", date(0));
		MyDB db = new MyDB(context);
		db.getWritableDatabase().insert("course", null, course);
		// insert has already committed the row, so closing only releases this helper's connection.
		db.close();
	}

	// A submitDate, as "yyyy-M-d", this many days from today.
	static String date(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		// add rolls over month and year ends, so date(-7) early in a month lands in the previous
		// month.
		c.add(Calendar.DATE, daysFromToday);
		// Calendar.MONTH counts from 0, hence the + 1; nothing is padded, so the third month's
		// second day ends in "-3-2".
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
	}

	// The phone's part: an audible alarm stream, and media info for the raw sound.
	static void phone(Context context) {
		context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
		// Every data source reports a 1000 ms duration and 0 ms preparation delay; without this
		// the shadow player has no info for the raw sound.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		phone(context);
		AudioManager audio = context.getSystemService(AudioManager.class);
		putCourse(context, "1");

		// create() runs only onCreate, which is where the alarms get scheduled.
		Robolectric.buildService(SystemService.class).create();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(am).getScheduledAlarms());
		alarms.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
		for (ScheduledAlarm alarm : alarms)
			System.out.println("ALARM " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at "
					+ new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / AlarmManager.INTERVAL_DAY + " days");

		for (ScheduledAlarm alarm : alarms) {
			System.out.println("FIRED at " + new Date(alarm.getTriggerAtMs()));
			// send() only queues the broadcast, and idle() then delivers it to its receiver.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			// The intent AlarmReceiver started is popped here, but Robolectric does not launch it,
			// so the activity is built by hand from it.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, started).setup().get();
				ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				System.out.println("REMINDER " + dialog.getTitle() + "\n" + dialog.getMessage());
				System.out.println("vibrating: " + shadowOf(context.getSystemService(Vibrator.class)).isVibrating()
						+ ", playing: " + ((MediaPlayer) ReflectionHelpers.getField(alert, "mp")).isPlaying());
			} else {
				// A class-start alarm leaves mode 0 (silent), and a class-end alarm sets back the
				// mode that was saved when scheduling.
				System.out.println("ringer mode: " + audio.getRingerMode());
			}
		}
	}
}
