/*
 * Shows a reminder dialog for the string array passed as the "cInfo" extra, ringing and/or
 * vibrating while it is open. onCreate picks a course layout or a short note layout by array
 * length, calls openRemind with the two flag strings, and shows an AlertDialog. Each button and
 * the cancel listener call closeRemind with the same flags and then finish the activity. The
 * MediaPlayer, Vibrator and AudioManager are fields shared by the start and stop helpers. The
 * player is loaded from a raw resource and only prepared and started when the alarm stream volume
 * is above zero.
 */
package com.qn.course.naozhongservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.qn.studentbar.R;

import java.io.IOException;

public class AlarmAlert extends Activity {

	/**
	 * Per-channel gain for MediaPlayer.setVolume on its 0 to 1 scale: 0.125 plays at one eighth of
	 * the stream's level.
	 */
	private final static float IN_CALL_VOLUME = 0.125f;
	private MediaPlayer mp;
	private Intent intent;
	private Vibrator mVibrator;
	private AudioManager audioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// The intent must carry "cInfo"; without it the array is null and the length check below
		// throws.
		String[] cInfo = intent.getStringArrayExtra("cInfo");
		mp = new MediaPlayer();
		mVibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		System.out.println(cInfo.length);
		// More than four entries selects the course layout, which reads indices 0 to 10, so it
		// needs at least eleven entries, as in the array SystemService builds; index 7 is not read
		// here. Four or fewer selects the note layout.
		if (cInfo.length > 4) {
			String week = cInfo[0];
			String whichLesson = cInfo[1];
			String cName = cInfo[2];
			// When the course name equals this fixed string, the dialog shows an empty name in its
			// place.
			if (cName.equals("\ufffd\u043f\ufffd"))
				cName = "";
			String address = cInfo[3];
			String startTime = cInfo[4];
			String endTime = cInfo[5];
			String aheadTime = cInfo[6];
			String isRemindByVibrato = cInfo[8];
			String isRemindByRing = cInfo[9];
			String teacher = cInfo[10];
			// Sound and vibration start before the dialog appears and run until one of the dialog
			// callbacks stops them.
			openRemind(isRemindByVibrato, isRemindByRing);
			new AlertDialog.Builder(AlarmAlert.this)
					.setTitle(
							"\ufffd\ufffd\ufffd\ufffd " + aheadTime
									+ " \ufffd\ufffd\ufffd\ufffd\u0176\ufffd\ufffd\u05fc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
					.setMessage(
							"\ufffd\ufffd\ufffd\ufffd" + week + "  " + whichLesson + "\n"
									+ "\ufffd\u03b3\ufffd\ufffd\ufffd\ufffd\u01a3\ufffd" + cName + "\n"
									+ "\ufffd\u03ff\u03b5\u0635\u38fa" + address + "\n"
									+ "\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\u48fa" + startTime + "-" + endTime + "\n"
									+ "\ufffd\u03bf\ufffd\ufffd\ufffd\u02a6\ufffd\ufffd" + teacher)
					.setPositiveButton("\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\ufffd",
							new DialogInterface.OnClickListener() {
								// Both buttons and cancelling with back pass the same flags to
								// closeRemind, so what openRemind started is stopped before the
								// activity finishes.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									closeRemind(isRemindByVibrato,isRemindByRing);
									AlarmAlert.this.finish();
								}
							})
					.setNegativeButton("\ufffd\ufffd\u05aa\ufffd\ufffd\ufffd\ufffd",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									closeRemind(isRemindByVibrato, isRemindByRing);
									AlarmAlert.this.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							closeRemind(isRemindByVibrato, isRemindByRing);
							AlarmAlert.this.finish();
						}
					}).show();
		} else {
			// Note layout: content, remind time, vibrate flag and ring flag at indices 0 to 3; a
			// shorter array throws here.
			String content = cInfo[0];
			String remindTime = cInfo[1];
			String isRemindByVibrato = cInfo[2];
			String isRemindByRing = cInfo[3];
			openRemind(isRemindByVibrato,isRemindByRing);
			new AlertDialog.Builder(AlarmAlert.this)
					.setTitle("\ufffd\u01bb\ufffd\ufffd\ufffd\ufffd\ufffd")
					.setMessage(content + "\n" + remindTime)
					.setPositiveButton("\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\ufffd",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									closeRemind(isRemindByVibrato,isRemindByRing);
									AlarmAlert.this.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							closeRemind(isRemindByVibrato, isRemindByRing);
							AlarmAlert.this.finish();
						}
					}).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mp.release();
	}

	/**
	 * Flags are compared with the exact strings "true" and "false"; both "false", or any other
	 * text, starts nothing and shows no toast. An IOException while loading the sound is printed,
	 * and vibration, if requested, keeps going.
	 */
	public void openRemind(String isRemindByVibrato, String isRemindByRing) {
		if (isRemindByVibrato.equals("true") && isRemindByRing.equals("true")) {
			startVibratoAlarm(mVibrator);
			try {
				mp.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
				setDataSourceFromResource(getResources(), mp,
						R.raw.in_call_alarm);
				startAudioAlarm(mp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("startAudioAlarm startVibratoAlarm");
			Toast.makeText(AlarmAlert.this,
					"\ufffd\ud89a\udffa\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		} else if (isRemindByVibrato.equals("true")
				&& isRemindByRing.equals("false")) {	
			startVibratoAlarm(mVibrator);		
			System.out.println("startVibratoAlarm");
			Toast.makeText(AlarmAlert.this, "\ufffd\ufffd",
					Toast.LENGTH_LONG).show();
		} else if (isRemindByVibrato.equals("false")
				&& isRemindByRing.equals("true")) {
			try {
				mp.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
				setDataSourceFromResource(getResources(), mp,
						R.raw.in_call_alarm);
				startAudioAlarm(mp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("startAudioAlarm");
			Toast.makeText(AlarmAlert.this, "\ufffd\ufffd\ufffd\ufffd",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Mirrors openRemind branch for branch, so it must get the same two strings that started the
	 * alert.
	 */
	public void closeRemind(String isRemindByVibrato, String isRemindByRing) {
		if (isRemindByVibrato.equals("true") && isRemindByRing.equals("true")) {
			stopVibratoAlarm(mVibrator);
			stopAudioAlarm(mp);
			System.out.println("stopVibratoAlarm stopAudioAlarm");
			Toast.makeText(AlarmAlert.this,
					"\ufffd\u0631\ufffd\ufffd\ud89a\udffa\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		} else if (isRemindByVibrato.equals("true")
				&& isRemindByRing.equals("false")) {
			stopVibratoAlarm(mVibrator);
			Toast.makeText(AlarmAlert.this, "\ufffd\u0631\ufffd\ufffd\ufffd",
					Toast.LENGTH_LONG).show();
			System.out.println("stopVibratoAlarm");
		} else if (isRemindByVibrato.equals("false")
				&& isRemindByRing.equals("true")) {
			stopAudioAlarm(mp);
			Toast.makeText(AlarmAlert.this, "\ufffd\u0631\ufffd\ufffd\ufffd\ufffd\ufffd",
					Toast.LENGTH_LONG).show();
			System.out.println("stopAudioAlarm");
		}
	}
	
	// Plays the alarm sound in a loop on the alarm stream, unless that stream is muted
		public void startAudioAlarm(MediaPlayer mp) throws IOException,
				IllegalArgumentException, IllegalStateException {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			if (volume == 0)
				return;
			// The stream type has to be set before prepare to take effect; looping keeps the sound
			// going until stopAudioAlarm.
			mp.setAudioStreamType(AudioManager.STREAM_ALARM);
			mp.setLooping(true);
			mp.prepare();
			mp.start();
		}

		/**
		 * Stop comes before release, for a player that plays: one that the muted stream left
		 * unprepared can't be stopped. After release this player cannot be started again.
		 */
		public void stopAudioAlarm(MediaPlayer mp) {
			if (mp != null) {
				if (mp.isPlaying())
					mp.stop();
				mp.release();
			}
		}

		// Vibrates with a repeating pause/vibrate pattern until cancelled
		public void startVibratoAlarm(Vibrator mVibrator) {
			// Patterns alternate off and on durations, starting with off: wait 500 ms, vibrate
			// 5000 ms, three times. Repeat index 0 restarts at the first element, so the cycle
			// never ends by itself.
			long[] pattern = { 500, 5000, 500, 5000, 500, 5000 };
			mVibrator.vibrate(pattern, 0);
		}

		public void stopVibratoAlarm(Vibrator mVibrator) {
			mVibrator.cancel();
		}
		
		private void setDataSourceFromResource(Resources resources,
				MediaPlayer player, int res) throws IOException {
			AssetFileDescriptor afd;
			// Raw resources live inside the package file, so the player gets the shared descriptor
			// plus this resource's offset and length. The descriptor is closed once setDataSource
			// returns; a null one leaves the player without a source.
			afd = resources.openRawResourceFd(res);
			if (afd != null) {
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}
		}
}
