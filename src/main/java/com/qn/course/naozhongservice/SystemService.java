/*
 * Schedules weekly or fortnightly class reminders with AlarmManager from the course rows MyDB
 * returns. onCreate walks every row, copies its columns into instance fields, turns "1" flags into
 * "true"/"false" strings and packs an eleven-entry array, then hands qualifying rows to
 * setAlarmAndAudio. That method schedules three repeating RTC_WAKEUP broadcasts per course: the
 * reminder at remind time carrying the array, plus "start" and "end" audio broadcasts at class
 * start and end carrying the ringer mode. isSetAlarm picks the fortnight from the row's submit
 * date.
 */
package com.qn.course.naozhongservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Vibrator;

import com.qn.course.datebase.MyDB;
import com.qn.course.mynote.Base;

import java.util.Calendar;

public class SystemService extends Service {

	AlarmManager am;
	static final String ALARM_ALERT_INTENT = "com.android.alarmclock.ALARM_ALERT";
	private final String AUDIO_INTENT = "com.android.alarmclock.AUDIO";
	/**
	 * Set only in onCreate; getVibrator or getAudioMgr called before this service is created
	 * dereferences null.
	 */
	public static Context context;
	private static Vibrator vibrator = null;
	private static AudioManager audioMgr = null;

	public static Vibrator getVibrator() {
		if (vibrator == null) {
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		return vibrator;
	}

	public static AudioManager getAudioMgr() {
		if (audioMgr == null) {
			audioMgr = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioMgr;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the work happens when the service is created.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		MyDB db = new MyDB(SystemService.this);
		Cursor cursor = db.queryAllCourses();
		Base base = new Base();

		while (cursor.moveToNext()) {
			strWeek = cursor.getString(cursor.getColumnIndex("week"));
			strWhichLesson = cursor.getString(cursor
					.getColumnIndex("whichLesson"));
			strName = cursor.getString(cursor.getColumnIndex("cName"));
			strAddress = cursor.getString(cursor.getColumnIndex("address"));
			strPeriod = cursor.getString(cursor.getColumnIndex("period"));
			strStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
			strEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
			strRemindTime = cursor
					.getString(cursor.getColumnIndex("remindTime"));
			strIsRemind = cursor.getString(cursor.getColumnIndex("isRemind"));
			strIsRemindByVibrato = cursor.getString(cursor
					.getColumnIndex("isRemindByVibrato"));
			strIsRemindByRing = cursor.getString(cursor
					.getColumnIndex("isRemindByRing"));
			strTeacher = cursor.getString(cursor.getColumnIndex("teacher"));
			strSubmitDate = cursor.getString(cursor.getColumnIndex("submitDate"));
			// Times are "H:MM" text split at the colon: a value without one throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException out of
			// onCreate. A reminder after the start gives a negative lead, for example start 8:00
			// with reminder 8:10 gives -10.
			int RsHour = Integer.parseInt(strRemindTime.split(":")[0]);
			int RsMinute = Integer.parseInt(strRemindTime.split(":")[1]);
			int SsHour = Integer.parseInt(strStartTime.split(":")[0]);
			int SsMinute = Integer.parseInt(strStartTime.split(":")[1]);
			int SeHour = Integer.parseInt(strEndTime.split(":")[0]);
			int SeMinute = Integer.parseInt(strEndTime.split(":")[1]);
			// Minutes ahead of class, from the hours and minutes. For example, start 8:10 with
			// reminder 7:50 gives 20, and start 9:00 with reminder 8:00 gives 60.
			int aheadTime = (SsHour - RsHour) * 60 + SsMinute - RsMinute;
			// Only "1" becomes "true"; "0" or any other text becomes "false", the two strings
			// AlarmAlert compares against. A null column value throws here.
			if (strIsRemind.equals("1"))
				strIsRemind = "true";
			else
				strIsRemind = "false";
			if (strIsRemindByVibrato.equals("1"))
				strIsRemindByVibrato = "true";
			else
				strIsRemindByVibrato = "false";
			if (strIsRemindByRing.equals("1"))
				strIsRemindByRing = "true";
			else
				strIsRemindByRing = "false";
			// 8,9,10字段，是否提醒、是否震动、是否响铃
			String[] strCurr = { strWeek, strWhichLesson, strName, strAddress,
					strStartTime, strEndTime, aheadTime + "", strIsRemind,
					strIsRemindByVibrato, strIsRemindByRing, strTeacher };
			// Only rows whose week equals this fixed string and whose lesson is "1-2" are
			// scheduled; all others are read and skipped.
			if (strWeek.equals("\ufffd\ufffd") && strWhichLesson.equals("1-2")) {
				// Each alternative requires strIsRemind to be "true", so that flag alone decides;
				// the vibrate and ring choices reach AlarmAlert inside strCurr.
				if (strIsRemind.equals("true")
						|| (strIsRemind.equals("true")
								&& strIsRemindByVibrato.equals("true") && strIsRemindByRing
									.equals("false"))
						|| (strIsRemind.equals("true")
								&& strIsRemindByVibrato.equals("false") && strIsRemindByRing
									.equals("true"))) {
					int day = base.changeStrWeekToInt(strWeek);
					int alarmId = base.getAlarmId(day,
							strWhichLesson);
					System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
							+ alarmId);
					// The formatted strings are parsed back to ints in setAlarmAndAudio. strPeriod
					// must parse as an int, and only 0, 11, 22, 12 and 21 schedule anything there.
					setAlarmAndAudio(alarmId, day, strCurr,
							Integer.parseInt(strPeriod),
							base.formateTime(RsHour),
							base.formateTime(RsMinute),
							base.formateTime(SsHour),
							base.formateTime(SsMinute),
							base.formateTime(SeHour),
							base.formateTime(SeMinute));
				}
			}

		}
		cursor.close();
		db.close();
	}

	/**
	 * Per-row scratch state, overwritten on each pass of the onCreate loop; setAlarmAndAudio reads
	 * strSubmitDate from here, so it must run while these hold the row being scheduled.
	 */
	private String strWeek;
	private String strWhichLesson;
	private String strName;
	private String strAddress;
	private String strPeriod;
	private String strStartTime;
	private String strEndTime;
	private String strRemindTime;
	private String strIsRemind;
	private String strIsRemindByVibrato;
	private String strIsRemindByRing;
	private String strTeacher;
	private String strSubmitDate;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setAlarmAndAudio(int alarmId, int day, String[] strCurr,
			int period, String RsHour, String RsMinute, String SsHour,
			String SsMinute, String SeHour, String SeMinute) {
		int RsIHour = Integer.parseInt(RsHour);
		int RsIMinute = Integer.parseInt(RsMinute);
		// Sampled when scheduling and sent as text in both audio intents; later ringer changes do
		// not reach them.
		int mode = audioMgr.getRingerMode();
		System.out.println("mode:" + mode);

		int SsIHour = Integer.parseInt(SsHour);
		int SsIMinute = Integer.parseInt(SsMinute);
		int SeIHour = Integer.parseInt(SeHour);
		int SeIMinute = Integer.parseInt(SeMinute);

		// 震动提醒时间、铃声及静音时间
		Calendar calendarNow, calendarR, calendarS, calendarE;
		calendarNow = Calendar.getInstance();
		calendarNow.setTimeInMillis(System.currentTimeMillis());
		calendarR = Calendar.getInstance();
		calendarR.setTimeInMillis(System.currentTimeMillis());
		calendarR.set(Calendar.HOUR_OF_DAY, RsIHour);
		calendarR.set(Calendar.MINUTE, RsIMinute);
		// day is a Calendar.DAY_OF_WEEK value, so the date lands on that weekday of the
		// current week. That date can be earlier than today.
		calendarR.set(Calendar.DAY_OF_WEEK, day);
		calendarR.set(Calendar.SECOND, 0);
		calendarR.set(Calendar.MILLISECOND, 0);
		System.out.println(calendarR.get(Calendar.HOUR_OF_DAY));
		System.out.println(calendarR.get(Calendar.MINUTE));

		Intent[] intents = { new Intent(ALARM_ALERT_INTENT),
				new Intent(AUDIO_INTENT), new Intent(AUDIO_INTENT) };
		intents[0].putExtra("cInfo", strCurr);
		intents[1].putExtra("audioMode", mode + "");
		intents[1].putExtra("audioSituation", "start");
		intents[2].putExtra("audioMode", mode + "");
		intents[2].putExtra("audioSituation", "end");

		PendingIntent[] senders = new PendingIntent[3];
		senders[0] = PendingIntent.getBroadcast(this, alarmId, intents[0],
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Both audio intents share one action and differ only in extras, which PendingIntent
		// matching ignores; request codes alarmId, alarmId + 100 and alarmId + 200 keep the three
		// alarms from replacing each other.
		senders[1] = PendingIntent.getBroadcast(this, alarmId + 100,
				intents[1], PendingIntent.FLAG_UPDATE_CURRENT);
		senders[2] = PendingIntent.getBroadcast(
				this, alarmId + 200, intents[2],
				PendingIntent.FLAG_UPDATE_CURRENT);

		long firstime = calendarR.getTimeInMillis();
		// 604,800,000 ms a week and 1,209,600,000 ms a fortnight, both computed in int arithmetic
		// and below Integer.MAX_VALUE.
		long PERIOD_WEEK = 7 * 24 * 60 * 60 * 1000;
		long PERIOD_DOUBLE_WEEK = 14 * 24 * 60 * 60 * 1000;

		// 静音时间
		calendarS = Calendar.getInstance();
		// Start and end use the same rule as the reminder: this week's instance of day at the
		// class's start or end minute.
		calendarS.setTimeInMillis(System.currentTimeMillis());
		calendarS.set(Calendar.HOUR_OF_DAY, SsIHour);
		calendarS.set(Calendar.MINUTE, SsIMinute);
		calendarS.set(Calendar.DAY_OF_WEEK, day);
		calendarS.set(Calendar.SECOND, 0);
		calendarS.set(Calendar.MILLISECOND, 0);
		calendarE = Calendar.getInstance();
		calendarE.setTimeInMillis(System.currentTimeMillis());
		calendarE.set(Calendar.HOUR_OF_DAY, SeIHour);
		calendarE.set(Calendar.MINUTE, SeIMinute);
		calendarE.set(Calendar.DAY_OF_WEEK, day);
		calendarE.set(Calendar.SECOND, 0);
		calendarE.set(Calendar.MILLISECOND, 0);

		long SfirstTime = calendarS.getTimeInMillis();
		long EfirstTime = calendarE.getTimeInMillis();

		// AlarmManager fires a past first trigger at once, so when the reminder is already past
		// the first triggers move forward. Weekly example: reminder Monday 7:50, now Wednesday,
		// first trigger becomes next Monday 7:50.
		if (calendarNow.after(calendarR)) {// 决定铃声震动的显示时间地点，单双周修改
			if (period == 0) {
				firstime += PERIOD_WEEK;
				SfirstTime += PERIOD_WEEK;
				EfirstTime += PERIOD_WEEK;
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, PERIOD_WEEK,
						senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_WEEK, senders[2]);
				System.out.println("a");
			} else if (period == 11 || period == 22) {
				// With isSetAlarm true the reminder moves two weeks on, while start and end move
				// two weeks only once class end has also passed; with false all three move one
				// week. Each then repeats every fortnight.
				if (isSetAlarm(period, strSubmitDate)) {
					firstime += 2 * PERIOD_WEEK;
					if (calendarNow.before(calendarE)) {
						System.out.println("b1");
					} else {
						SfirstTime += 2 * PERIOD_WEEK;
						EfirstTime += 2 * PERIOD_WEEK;
						System.out.println("b2");
					}
				} else {
					firstime += PERIOD_WEEK;
					SfirstTime += PERIOD_WEEK;
					EfirstTime += PERIOD_WEEK;
					System.out.println("c");
				}
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, PERIOD_DOUBLE_WEEK,
						senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_DOUBLE_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_DOUBLE_WEEK, senders[2]);
			} else if (period == 12 || period == 21) {
				if (isSetAlarm(period, strSubmitDate)) {
					firstime += 2 * PERIOD_WEEK;
					if (calendarNow.before(calendarE)) {
						System.out.println("d1");
					} else {
						SfirstTime += 2 * PERIOD_WEEK;
						EfirstTime += 2 * PERIOD_WEEK;
						System.out.println("d2");
					}
				} else {
					firstime += PERIOD_WEEK;
					SfirstTime += PERIOD_WEEK;
					EfirstTime += PERIOD_WEEK;
					System.out.println("e");
				}
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime,
						PERIOD_DOUBLE_WEEK, senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_DOUBLE_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_DOUBLE_WEEK, senders[2]);
			}

		} else {
			// The reminder is still ahead this week: weekly courses keep this week's times,
			// biweekly ones keep them when isSetAlarm is true and move all three one week on when
			// false.
			if (period == 0) {
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, PERIOD_WEEK,
						senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_WEEK, senders[2]);
				System.out.println("f");
			} else if (period == 11 || period == 22) {
				if (isSetAlarm(period, strSubmitDate)) {
					System.out.println("g");
				} else {
					firstime += PERIOD_WEEK;
					SfirstTime += PERIOD_WEEK;
					EfirstTime += PERIOD_WEEK;
					System.out.println("h");
				}
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime,
						PERIOD_DOUBLE_WEEK, senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_DOUBLE_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_DOUBLE_WEEK, senders[2]);
			} else if (period == 12 || period == 21) {
				if (isSetAlarm(period, strSubmitDate)) {
					System.out.println("i");
				} else {
					firstime += PERIOD_WEEK;
					SfirstTime += PERIOD_WEEK;
					EfirstTime += PERIOD_WEEK;
					System.out.println("j");
				}
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstime,
						PERIOD_DOUBLE_WEEK, senders[0]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, SfirstTime,
						PERIOD_DOUBLE_WEEK, senders[1]);
				am.setRepeating(AlarmManager.RTC_WAKEUP, EfirstTime,
						PERIOD_DOUBLE_WEEK, senders[2]);
			}
		}

	}

	// 判断是否为单双周
	public boolean isSetAlarm(int period, String submitDate) {
		// Stays false for any period other than 11, 22, 12 or 21.
		boolean value = false;
		int year = Integer.parseInt(submitDate.split("-")[0]);
		int month = Integer.parseInt(submitDate.split("-")[1]);
		int day = Integer.parseInt(submitDate.split("-")[2]);
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1; the time of day stays the current one,
		// so diff is close to whole days.
		c.set(year, month - 1, day);
		Calendar nowCalendar = Calendar.getInstance();
		long diff = nowCalendar.getTimeInMillis() - c.getTimeInMillis();
		// Whole days apart in either direction, then whole weeks; their parity decides. Example:
		// 10 days gives 1 week, odd, so 11 and 22 get false and 12 and 21 true; 20 days gives 2,
		// the opposite.
		long days = Math.abs(diff / (1000 * 60 * 60 * 24));
		System.out.println(nowCalendar.get(Calendar.YEAR));
		System.out.println(nowCalendar.get(Calendar.MONTH) + 1);
		System.out.println(nowCalendar.get(Calendar.DATE));
		if (period == 11 || period == 22) {
			if (((days / 7) % 2) == 0) {
				value = true;
				System.out.println("11&&22" + value);
			} else if (((days / 7) % 2) == 1) {
				value = false;
				System.out.println("11&&22" + value);
			}
		} else if (period == 12 || period == 21) {
			if (((days / 7) % 2) == 0) {
				value = false;
				System.out.println("12&&21" + value);
			} else if (((days / 7) % 2) == 1) {
				value = true;
				System.out.println("12&&21" + value);
			}
		}
		return value;
	}

	public void cancelAlarm(int alarmId) {
		// Matches only the reminder alarm with request code alarmId. The start and end alarms
		// use alarmId + 100 and + 200.
		Intent intent = new Intent(ALARM_ALERT_INTENT);
		// Matching ignores extras, so this bare intent with the same action and request code finds
		// the alarm scheduled with cInfo.
		PendingIntent sender = PendingIntent.getBroadcast(this, alarmId,
				intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
