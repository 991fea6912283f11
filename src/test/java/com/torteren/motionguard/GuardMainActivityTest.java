/*
 * Drives the guard's main screen under Robolectric and checks what it stores in the app's shared
 * preferences, how its buttons recolour and which intents and dialogs it produces. Most tests
 * start from launch(); the trial-period tests use launchDaysAfterFirst, which rewrites the stored
 * first-launch time between two launches. Button state is read from background colours: the chosen
 * button is grey and the others keep their own colour. Dialogs are found through ShadowDialog, and
 * clickOk idles the main looper so a click's effects can be asserted afterwards.
 */
package com.torteren.motionguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuardMainActivityTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Opens the same preferences file name and mode that the app is asked to use, so tests can
     * plant values and read back what the activity stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                GuardDefines.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a fresh activity, which reads the preferences again; tests call it twice to
     * see a stored choice at a later launch.
     */
    private static GuardMainActivity launch() {
        return Robolectric.buildActivity(GuardMainActivity.class).setup().get();
    }

    /** A first launch stores the app's own time; the next launch is moved the given days past it. */
    private static GuardMainActivity launchDaysAfterFirst(double days) {
        // Removing the stored date makes the next launch behave as a first launch, which writes
        // the current time.
        prefs().edit().remove(GuardDefines.prefKeydate).commit();
        launch();
        long first = prefs().getLong(GuardDefines.prefKeydate, 0);
        // Moving the stored time back makes the second launch see an older first launch; for 3.5
        // days it shifts back 3.5 × 86,400,000 = 302,400,000 ms, and the cast drops any fractional
        // millisecond.
        prefs().edit().putLong(GuardDefines.prefKeydate, first - (long) (days * DAY)).commit();
        return launch();
    }

    /**
     * Pairs buttons[i] with colours[i] and compares resolved ARGB ints. colours must have at least
     * as many entries as buttons, and the cast fails if a background is not a plain colour.
     */
    private static void assertColours(Activity activity, int[] buttons, int... colours) {
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(activity.getResources().getColor(colours[i]),
                    ((ColorDrawable) activity.findViewById(buttons[i]).getBackground()).getColor());
        }
    }

    /**
     * Sensitivity buttons, ordered low, medium, high.
     */
    private static final int[] LEVELS = {R.id.lowid, R.id.mediumid, R.id.highid};
    /**
     * Sound buttons; the fourth one opens the system ringtone picker instead of choosing a
     * built-in sound.
     */
    private static final int[] SOUNDS = {R.id.ring1, R.id.ring2, R.id.ring3, R.id.ring4};
    /**
     * Grey marks the chosen button; blue is the colour of an unchosen sound button.
     */
    private static final int GREY = R.color.box_color_grey, BLUE = R.color.box_color_blue;

    /**
     * The start/stop button's state shows in its background: "motion_icon" when stopped,
     * "motion_icon_m" after starting.
     */
    private static String icon(GuardMainActivity activity) {
        return activity.getResources().getResourceEntryName(
                shadowOf(activity.findViewById(R.id.fab).getBackground()).getCreatedFromResId());
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the main looper runs any work the click posted, such as dismissing the dialog or
     * finishing the activity, before the caller asserts.
     */
    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchStoresDateAndShowsFallbackChoice() {
        // With nothing stored, the test expects high sensitivity and the first sound to be shown
        // as chosen, and expects no dialog because the trial date was only just written.
        GuardMainActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs().getLong(GuardDefines.prefKeydate, 0) > 0);
        assertColours(activity, LEVELS, R.color.box_color_green, R.color.box_color_yellow, GREY);
        assertColours(activity, SOUNDS, GREY, BLUE, BLUE, BLUE);
        assertEquals("motion_icon", icon(activity));
    }

    @Test
    public void sensitivityButtonsStoreChoiceAndRecolour() {
        GuardMainActivity activity = launch();
        activity.findViewById(R.id.lowid).performClick();
        // Each click stores the level's name and greys only that button, while the other two
        // return to green, yellow or red.
        assertEquals("LOW", prefs().getString(GuardDefines.sensitivityKey, null));
        assertColours(activity, LEVELS, GREY, R.color.box_color_yellow, R.color.box_color_red);
        activity.findViewById(R.id.mediumid).performClick();
        assertEquals("MEDIUM", prefs().getString(GuardDefines.sensitivityKey, null));
        assertColours(activity, LEVELS, R.color.box_color_green, GREY, R.color.box_color_red);
        activity.findViewById(R.id.highid).performClick();
        assertEquals("HIGH", prefs().getString(GuardDefines.sensitivityKey, null));
        assertColours(activity, LEVELS, R.color.box_color_green, R.color.box_color_yellow, GREY);
        // A later launch shows the stored choice.
        prefs().edit().putString(GuardDefines.sensitivityKey, "LOW").commit();
        // The relaunch reads the planted "LOW" rather than anything the buttons left in memory.
        assertColours(launch(), LEVELS, GREY, R.color.box_color_yellow, R.color.box_color_red);
    }

    @Test
    public void soundButtonsStoreChoiceAndRecolour() {
        GuardMainActivity activity = launch();
        // Sound clicks store "SONG1" to "SONG3" by position, and each one moves the grey mark.
        activity.findViewById(R.id.ring2).performClick();
        assertEquals("SONG2", prefs().getString(GuardDefines.songSelectionKey, null));
        assertColours(activity, SOUNDS, BLUE, GREY, BLUE, BLUE);
        activity.findViewById(R.id.ring3).performClick();
        assertEquals("SONG3", prefs().getString(GuardDefines.songSelectionKey, null));
        assertColours(activity, SOUNDS, BLUE, BLUE, GREY, BLUE);
        activity.findViewById(R.id.ring1).performClick();
        assertEquals("SONG1", prefs().getString(GuardDefines.songSelectionKey, null));
        assertColours(activity, SOUNDS, GREY, BLUE, BLUE, BLUE);
    }

    @Test
    public void ringtonePickerAnswerStoresRingOnlyWithUri() {
        GuardMainActivity activity = launch();
        activity.findViewById(R.id.ring2).performClick();
        activity.findViewById(R.id.ring4).performClick();
        // Choosing ring4 launches the ringtone picker with request code 5, which the activity's
        // result handling has to match.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        assertEquals(5, request.requestCode);

        // A result with no picked URI must leave the earlier choice and write no ringtone key.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals("SONG2", prefs().getString(GuardDefines.songSelectionKey, null));
        assertFalse(prefs().contains(GuardDefines.songSelectionKeyRing));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Once a URI comes back, the choice becomes "RING" and the URI string is saved under a
        // separate key.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("RING", prefs().getString(GuardDefines.songSelectionKey, null));
        assertEquals(tone.toString(), prefs().getString(GuardDefines.songSelectionKeyRing, null));
    }

    @Test
    public void fabStartsOrStopsServiceByReportedState() {
        GuardMainActivity activity = launch();
        // No running services are reported yet, so the click must start GuardService and switch to
        // the running icon.
        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
        assertEquals("motion_icon_m", icon(activity));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, GuardService.class);
        // Reporting GuardService as running makes the next click take the stop path; the null
        // check below shows that it does not also start the service again.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        activity.findViewById(R.id.fab).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(GuardService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("motion_icon", icon(activity));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void settingsMenuShowsTrialDialog() {
        GuardMainActivity activity = launch();
        // clickMenuItem returns true only when the item was handled; here it opens the trial
        // dialog, whose message contains the remaining-days text.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogMessage(dialog).contains(", remaining="));
        clickOk(dialog);
        // Dismissing the trial dialog must not close the app while the trial lasts.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterLaunchWithinTrialShowsRemainingDays() {
        // At 3.5 days after the first launch, the dialog is expected to report 4 remaining days.
        GuardMainActivity activity = launchDaysAfterFirst(3.5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogMessage(dialog).endsWith("remaining=4days."));
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void trialEndsAfterDaySeven() {
        // 7.5 days is still accepted and reports 0 days left; by 8.5 days the licence-invalid text
        // appears.
        assertFalse(launchDaysAfterFirst(7.5).isFinishing());
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).endsWith("remaining=0days."));

        GuardMainActivity activity = launchDaysAfterFirst(8.5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txtlicenseinvalid), dialogMessage(dialog));
        // The expired dialog cannot be cancelled, so its button is the only way out, and that
        // button finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }
}
