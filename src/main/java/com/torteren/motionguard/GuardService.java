/*
 * Background alarm that plays a sound when the phone is moved. onCreate vibrates, loads the saved
 * sensitivity and sound once, prepares a MediaPlayer, raises the music volume to maximum and gets
 * the sensor manager. onStartCommand then registers the accelerometer listener, and
 * onSensorChanged starts the sound when a smoothed change in acceleration magnitude passes the
 * threshold, but only after a 10-second arming delay. onDestroy undoes all of this: it cancels the
 * timer, restores the previous volume, stops and releases the player, and unregisters the
 * listener. Because preferences are read only in onCreate, new settings take effect on the next
 * start.
 */
package com.torteren.motionguard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class GuardService extends Service implements SensorEventListener  {
    private static String TAG = "GuardService";
    SensorManager sensorManager;
    MediaPlayer mp;
    SharedPreferences settings;
    GuardDefines.SensitivityEnum sensitivity = null;
    GuardDefines.SongSelectionEnum songselect = null;
    Uri uriSelected = null;
    /**
     * The current and last fields hold the two latest magnitudes, and accelationDetect is the
     * decaying sum of their differences. All three start at 0.
     */
    double accelationCurrent;
    double accelationLast;
    double accelationDetect;
    /**
     * Milliseconds, so the arming delay and repeat period are 10 seconds.
     */
    private final int runTimeDelay = 10000;
    private int initialVolume = 0;
    private double sensitiveVar = 0.5;
    /**
     * Set by the runnable and never cleared, so motion detection stays armed until the service is
     * destroyed.
     */
    private boolean ready = false;
    AudioManager mgr = null;

    private Runnable runnable;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate Service");

        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(2000);

        // motion detection is armed only after the first delay
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                // The runnable reposts itself every 10 seconds until onDestroy removes it. Only
                // the first run changes anything, because ready stays true.
                handler.postDelayed(runnable, runTimeDelay);
                Log.i(TAG, "service running");
                ready = true;
            }
        };
        handler.postDelayed(runnable, runTimeDelay);//delay to start

        settings = getApplicationContext()
                .getSharedPreferences(GuardDefines.SHARED_PREFERENCES_FILE_NAME,
                        Context.MODE_PRIVATE);
        sensitivity = GuardDefines.SensitivityEnum.toMyEnum(settings.getString(GuardDefines.sensitivityKey,
                GuardDefines.SensitivityEnum.HIGH.toString()));
        // Same level-to-threshold mapping as InitializeButtons in the activity.
        switch(sensitivity) {
            case LOW:
                sensitiveVar = GuardDefines.LOWSENSITIVE;
                break;
            case MEDIUM:
                sensitiveVar = GuardDefines.MEDSENSITIVE;
                break;
            case HIGH:
                sensitiveVar = GuardDefines.HIGHSENSITIVE;
                break;
        }
        songselect = GuardDefines.SongSelectionEnum.toMyEnum(settings.getString(GuardDefines.songSelectionKey,
                GuardDefines.SongSelectionEnum.SONG1.toString()));
        try {
            if (mp != null) {
                mp.reset();
                mp.release();
                mp = null;
            }
            switch (songselect) {
                case SONG1:
                    // Assets are packed inside the app, so the player gets the descriptor's start
                    // offset and length rather than the whole file. The descriptor can be closed
                    // once setDataSource has been called.
                    AssetFileDescriptor afd = this.getAssets().openFd("alarm1.mp3");
                    mp = new MediaPlayer();
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mp.prepare();
                    break;
                case SONG2:
                    afd = this.getAssets().openFd("alarm2.mp3");
                    mp = new MediaPlayer();
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mp.prepare();
                    break;
                case SONG3:
                    afd = this.getAssets().openFd("alarm3.mp3");
                    mp = new MediaPlayer();
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mp.prepare();
                    break;
                case RING:
                    // Same fallback chain as the activity: picked ringtone, then alarmSoundStr,
                    // then the default notification sound.
                    uriSelected = Uri.parse(settings.getString(GuardDefines.songSelectionKeyRing,
                            settings.getString(GuardDefines.alarmSoundStr,
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));

                    // MediaPlayer.create returns a player that is already prepared, or null when
                    // the URI cannot be opened.
                    mp = MediaPlayer.create(getApplicationContext(), uriSelected);
                    if (mp == null) {
                        // The saved sound can't be opened (deleted or inaccessible), so the first
                        // built-in sound plays instead.
                        afd = this.getAssets().openFd("alarm1.mp3");
                        mp = new MediaPlayer();
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        mp.prepare();
                    }
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        mgr = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // The previous volume is kept so onDestroy can put it back. Flag 0 shows no volume UI.
        initialVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        mgr.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        sensorManager =(SensorManager)getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        mgr.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
        if (mp.isPlaying()) {
            mp.stop();
            try {
                // stop followed by prepare, as after a finished alarm; the release below follows.
                mp.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The service is done with the player, so its native resources are freed.
        mp.release();

        //unregist sensor manager
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        Log.i(TAG, "onDestroy Service");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The listener is registered here rather than in onCreate. SENSOR_DELAY_FASTEST delivers
        // events as fast as the hardware allows.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reloads the preferences.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            accelationLast = accelationCurrent;
            // Magnitude of the acceleration vector; at rest it stays near gravity, about 9.8.
            accelationCurrent = Math.sqrt(x * x + y * y + z * z);
            double delta = accelationCurrent - accelationLast;
            // Each event scales the old sum by 0.9 and adds the latest change, so steady readings
            // decay toward 0 while quick rises add up. From 0, a jump from 9.8 to 10.4 gives 0.6,
            // which passes HIGH (0.5) but not MEDIUM (0.75); a further rise of 0.3 gives 0.54 +
            // 0.3 = 0.84, which passes MEDIUM.
            accelationDetect = accelationDetect * 0.9f + delta;
            // The first event sees accelationLast at 0, so its delta is the whole magnitude. Until
            // ready is set, that spike only feeds the decaying sum and cannot start the sound.
            if(ready && accelationDetect > sensitiveVar) {
                Log.i(TAG, "Sensor detected motion...");
                // Detections while the sound is playing are ignored. The completion listener is
                // replaced on each start.
                if(!mp.isPlaying()) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // A stopped player cannot start again until it is prepared, so stop
                            // followed by prepare readies it for the next detection.
                            mp.stop();
                            try {
                                mp.prepare();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mp.start();//play sound
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}
}
