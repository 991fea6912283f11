/*
 * Runs GuardService under Robolectric with a fake accelerometer and media player, and checks
 * arming, alarm triggering and shutdown. setUp fakes the media decoder, registers an accelerometer
 * and sets a known music volume. Helpers then plant preferences, start the service and feed z-axis
 * readings through move(). armed() holds the device still through the service's delayed arming, so
 * a test can trigger with a single reading and check the player's state and position.
 */
package com.torteren.motionguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    /**
     * About the pull of gravity, the magnitude a still device reports; triggers are expressed as
     * offsets above it.
     */
    private static final float REST = 9.81f;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Every media source reports a 1500 ms duration with no preparation delay, so prepare
     * completes at once and playback position follows the fake clock.
     */
    @Before
    public void setUp() {
        // The device's decoder and accelerometer; an asset's data source is named by its offset in the apk.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Asset sources are identified by their offset in the apk, so the player's source can be
        // compared with the value assetSource builds for a named file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Without this sensor, getDefaultSensor would return nothing to listen to or send readings
        // from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A known starting volume of 3 lets the stop test check that destroy puts it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    private static void store(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(GuardDefines.SHARED_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private ServiceController<GuardService> start() {
        // Each call creates a new service instance and delivers one start command with flags 0 and
        // start id 1.
        return Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
    }

    private DataSource assetSource(String name) throws IOException {
        // Builds the data source the service should use for a packaged sound; try-with-resources
        // closes the descriptor once its offset and length are read.
        try (AssetFileDescriptor asset = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }

    private void move(float magnitude) {
        // Only z carries the value, so a reading's magnitude equals the argument; for example,
        // REST + 0.6 gives 10.41.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 0, magnitude}).build());
    }

    /** Lies still through the arming delay, so the first reading's jump has died away. */
    private ServiceController<GuardService> armed(String sensitivity) {
        // The level is stored before start() because the service reads it when it starts.
        store(GuardDefines.sensitivityKey, sensitivity);
        ServiceController<GuardService> controller = start();
        // Sixty still readings come before the looper advances, and the check below shows that
        // none of them sounds the alarm while arming is pending.
        for (int i = 0; i < 60; i++) move(REST);
        assertFalse(controller.get().mp.isPlaying());
        // Advancing the main looper 10 seconds runs the delayed arming, after which readings can
        // trigger the alarm.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void armingVibratesPreparesChosenSoundAndListens() throws IOException {
        store(GuardDefines.songSelectionKey, "SONG2");
        GuardService service = start().get();
        // Starting vibrates for 2000 ms, loads the chosen built-in sound, raises music volume to
        // its maximum and registers for accelerometer readings.
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(assetSource("alarm2.mp3"), shadowOf(service.mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mp).getState());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(sensors).hasListener(service, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));

        String tone = "content://media/internal/audio/media/7";
        store(GuardDefines.songSelectionKey, "RING");
        store(GuardDefines.songSelectionKeyRing, tone);
        service = start().get();
        // With "RING" chosen, the saved URI string is used directly as the player's source.
        assertEquals(DataSource.toDataSource(tone), shadowOf(service.mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mp).getState());

        // A saved ringtone that is gone falls back to the first built-in sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tone), new IOException("deleted"));
        // Once loading the URI throws, the service is expected to load alarm1.mp3 instead and
        // still reach the prepared state.
        service = start().get();
        assertEquals(assetSource("alarm1.mp3"), shadowOf(service.mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mp).getState());
    }

    @Test
    public void motionAboveStoredThresholdSoundsAlarmOnce() {
        GuardService service = armed("HIGH").get();
        // On HIGH, 0.6 above rest is enough to start the alarm.
        move(REST + 0.6f);
        assertTrue(service.mp.isPlaying());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        move(REST + 1.5f);
        // A position of 500 after 500 ms shows that the second, larger movement did not restart
        // the sound.
        assertEquals(500, service.mp.getCurrentPosition());

        GuardService low = armed("LOW").get();
        move(REST + 0.6f);
        // The same 0.6 offset does not trigger on LOW, so the threshold depends on the stored
        // level.
        assertFalse(low.mp.isPlaying());
    }

    @Test
    public void stopRestoresVolumeSilencesAndUnregisters() {
        ServiceController<GuardService> controller = armed("HIGH");
        GuardService service = controller.get();
        move(REST + 2);
        assertTrue(service.mp.isPlaying());

        // Destroying the service must put the volume back to the value it found, release the
        // player and stop listening to the sensor.
        controller.destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mp).getState());
        assertFalse(shadowOf(sensors).hasListener(service));
    }
}
