/*
 * Turns course-table values into the numbers the alarm code works with: a weekday for a week name,
 * an alarm request code for a day and lesson, and two-digit clock fields.
 */
package com.qn.course.mynote;

import java.util.Calendar;

/**
 * Helpers shared by the timetable's parts.
 */
public class Base {

	// The course table's week name, as Calendar.DAY_OF_WEEK. 0 for a name it doesn't know.
	public int changeStrWeekToInt(String week) {
		if (week.equals("\ufffd\ufffd"))
			return Calendar.MONDAY;
		return 0;
	}

	// The alarm request code of a day and lesson ("1-2" ... "11-12"), below 100.
	public int getAlarmId(int day, String whichLesson) {
		// For "5-6" on Monday (Calendar.MONDAY is 2): (5 - 1) / 2 = 2, so the code is 2 * 10 + 2 =
		// 22.
		int lesson = (Integer.parseInt(whichLesson.split("-")[0]) - 1) / 2;
		return day * 10 + lesson;
	}

	// An hour or a minute as two digits: 7 gives "07".
	public String formateTime(int time) {
		if (time < 10)
			return "0" + time;
		return time + "";
	}
}
