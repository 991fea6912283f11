/*
 * Launches the guard's main screen under Robolectric and prints the toolbar title, each button's
 * background and any dialog that opened. Each button's background is printed as a hex colour when
 * it is a plain colour, or as the name of the drawable resource it was inflated from. Kept as a
 * single JUnit method so the Robolectric runner supplies the Android environment and resources.
 */
package com.torteren.motionguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches GuardMainActivity as a phone's launcher does and prints what the screen holds.
 * Not a test (the default run leaves it out); run it with: mvn -q test -Dtest=GuardLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GuardLauncher {
    @Test
    public void launch() {
        // setup() takes the activity through its startup lifecycle before visible() attaches its
        // window, so views, colours and any launch dialog exist before they are read.
        GuardMainActivity activity = Robolectric.buildActivity(GuardMainActivity.class).setup().visible().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The ids cover the three sensitivity buttons, the four sound buttons and the start/stop
        // button, in screen order.
        for (int id : new int[] {R.id.lowid, R.id.mediumid, R.id.highid, R.id.ring1, R.id.ring2, R.id.ring3,
                R.id.ring4, R.id.fab}) {
            Button button = activity.findViewById(id);
            System.out.println("Button " + button.getText() + ": " + background(activity, button));
        }
        // getLatestDialog returns null when the launch opened no dialog, as on a first launch, so
        // both checks are needed before reading its views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText()
                    + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    /**
     * A ColorDrawable is printed as an eight-digit ARGB value; for example, opaque green
     * 0xFF00FF00 becomes "#FF00FF00".
     */
    private static String background(GuardMainActivity activity, View view) {
        if (view.getBackground() instanceof ColorDrawable) {
            return String.format("#%08X", ((ColorDrawable) view.getBackground()).getColor());
        }
        // Any other background is named by the resource id Robolectric recorded when the drawable
        // was loaded, giving a name such as motion_icon.
        return activity.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
    }
}
