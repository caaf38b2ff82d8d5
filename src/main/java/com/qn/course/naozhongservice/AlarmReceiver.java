/*
 * Each scheduled broadcast is routed first by its action and then by its audioSituation extra.
 * Both audio branches change the ringer through the AudioManager that SystemService.getAudioMgr()
 * returns.
 */
package com.qn.course.naozhongservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Receives SystemService's alarms: ALARM_ALERT opens AlarmAlert with the alarm's cInfo, and AUDIO
 * silences the ringer at the class's start and sets back the scheduled audioMode at its end.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SystemService.ALARM_ALERT_INTENT)) {
			Intent alert = new Intent(context, AlarmAlert.class);
			// Copying all the extras carries cInfo through to AlarmAlert; NEW_TASK is needed
			// because a receiver's context is not an activity.
			alert.putExtras(intent);
			alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alert);
		} else if (intent.getStringExtra("audioSituation").equals("start")) {
			SystemService.getAudioMgr().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			// audioMode holds the ringer mode as a decimal string, such as "1" for vibrate, as it
			// was stored when the alarm was scheduled.
			SystemService.getAudioMgr().setRingerMode(
					Integer.parseInt(intent.getStringExtra("audioMode")));
		}
	}
}
