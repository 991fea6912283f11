/*
 * Settings screen for the motion alarm: it stores the chosen sensitivity and alarm sound in the
 * preferences file named in GuardDefines, starts and stops GuardService, and runs a seven-day
 * license check counted from the first launch. Every sensitivity or sound button stops the service
 * before saving, because the service reads these preferences only when it is created; starting it
 * again from the floating button picks up the new values. The fourth sound button hands off to the
 * system ringtone picker, whose result returns through onActivityResult. The selected button of
 * each group is shown in grey, and InitializeButtons rebuilds these colours from the saved
 * preferences.
 */
package com.torteren.motionguard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GuardMainActivity extends AppCompatActivity {
    Button lowbt;
    Button mediumbt;
    Button highbt;
    Button servicebt;

    Button ring1bt;
    Button ring2bt;
    Button ring3bt;
    Button ring4bt;

    SharedPreferences.Editor editor;
    SharedPreferences settings;
    /**
     * Both stay null until onCreate parses them from preferences. InitializeButtons switches on
     * both, so they must be set before it runs.
     */
    GuardDefines.SensitivityEnum sensitivity = null;
    GuardDefines.SongSelectionEnum songselect = null;
    /**
     * The threshold matching the saved sensitivity, assigned by InitializeButtons with the same
     * mapping GuardService uses.
     */
    private static double sensitiveVar = 0.0;
    private static final boolean MODE_RELEASE = false;
    Uri uriSelected = null;
    Intent ringtoneIntent = null;
    /**
     * Epoch milliseconds of the first launch, as stored under prefKeydate; 0 means no date has
     * been recorded yet.
     */
    long firstteldate = 0;
    /**
     * Static, so it is read once when the class loads and keeps that value for the rest of the
     * process, including across activity restarts; every license check measures from it.
     */
    private static final long curdatetime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This is the same private file GuardService opens, so both see the same selections.
        settings = getApplicationContext()
                .getSharedPreferences(GuardDefines.SHARED_PREFERENCES_FILE_NAME,
                        Context.MODE_PRIVATE);

        editor = settings.edit();
        firstteldate = settings.getLong(GuardDefines.prefKeydate, 0);
        // On the first launch the current time is stored as the start date and no dialog appears;
        // every later launch shows the dialog from validateUserLocal. commit writes synchronously,
        // so the date is saved before the buttons are set up.
        if(firstteldate == 0) {
            firstteldate = curdatetime;
            editor.putLong(GuardDefines.prefKeydate, curdatetime);
            editor.commit();
        } else {
            validateUserLocal(firstteldate);
        }

        lowbt = findViewById(R.id.lowid);
        lowbt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                // Stopping first means the next start creates a fresh service that reads the value
                // saved below. The chosen button turns grey, and the other two get their own fixed
                // colours back.
                stopGuardService();
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_yellow));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_red));
                editor.putString(GuardDefines.sensitivityKey, GuardDefines.SensitivityEnum.LOW.toString());
                editor.commit();
            }
        });
        mediumbt = findViewById(R.id.mediumid);
        mediumbt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                // Same pattern as the LOW button, saving MEDIUM and greying this button.
                stopGuardService();
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_green));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_red));
                editor.putString(GuardDefines.sensitivityKey, GuardDefines.SensitivityEnum.MEDIUM.toString());
                editor.commit();
            }
        });
        highbt = findViewById(R.id.highid);
        highbt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                // Same pattern again, saving HIGH.
                stopGuardService();
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_green));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_yellow));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                editor.putString(GuardDefines.sensitivityKey, GuardDefines.SensitivityEnum.HIGH.toString());
                editor.commit();
            }
        });
        ring1bt = findViewById(R.id.ring1);
        ring1bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                // Sound buttons follow the sensitivity pattern: stop the service, grey the chosen
                // button, reset the others to blue, and save the constant.
                stopGuardService();
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                editor.putString(GuardDefines.songSelectionKey, GuardDefines.SongSelectionEnum.SONG1.toString());
                editor.commit();
            }
        });
        ring2bt = findViewById(R.id.ring2);
        ring2bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                stopGuardService();
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                editor.putString(GuardDefines.songSelectionKey, GuardDefines.SongSelectionEnum.SONG2.toString());
                editor.commit();
            }
        });
        ring3bt = findViewById(R.id.ring3);
        ring3bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                stopGuardService();
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                editor.putString(GuardDefines.songSelectionKey, GuardDefines.SongSelectionEnum.SONG3.toString());
                editor.commit();
            }
        });
        ring4bt = findViewById(R.id.ring4);
        ring4bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                stopGuardService();
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                // Unlike the other sound buttons this saves nothing here. RING and the picked URI
                // are stored only when the picker returns a tone to onActivityResult.
                getAlarmTone();
            }
        });
        servicebt = findViewById(R.id.fab);
        servicebt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View bt) {
                // Acts as a toggle. The start and stop helpers also swap the button icon, so the
                // icon follows each click.
                if(isMyServiceRunning(GuardService.class)) stopGuardService();
                else startGuardService();
            }
        });

        // Missing preferences give the HIGH and SONG1 defaults, and unrecognised stored names fall
        // back to the same defaults through toMyEnum.
        if(sensitivity == null) {
            sensitivity = GuardDefines.SensitivityEnum.toMyEnum(settings.getString(GuardDefines.sensitivityKey,
                    GuardDefines.SensitivityEnum.HIGH.toString()));
        }
        if(songselect == null) {
            songselect = GuardDefines.SongSelectionEnum.toMyEnum(settings.getString(
                    GuardDefines.songSelectionKey, GuardDefines.SongSelectionEnum.SONG1.toString()));
        }
        // Resolved in order: the picked ringtone URI, then an alarmSoundStr entry, then the system
        // default notification sound. GuardService uses the same chain for RING.
        if(uriSelected == null) {
            uriSelected = Uri.parse(settings.getString(GuardDefines.songSelectionKeyRing,
                    settings.getString(GuardDefines.alarmSoundStr,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
        }

        // Needs all eight buttons found and both enums set above.
        InitializeButtons();

        // The icon is chosen from the actual service state, since the service keeps running after
        // this activity closes.
        if(isMyServiceRunning(GuardService.class)) servicebt.setBackgroundResource(R.drawable.motion_icon_m);
        else servicebt.setBackgroundResource(R.drawable.motion_icon);
    }

    private void startGuardService() {
        servicebt.setBackgroundResource(R.drawable.motion_icon_m);
        // Calling startService on a service that is already running does not create a second one;
        // it only delivers another onStartCommand.
        startService(new Intent(this, GuardService.class));

    }

    private void stopGuardService() {
        servicebt.setBackgroundResource(R.drawable.motion_icon);
        // Destroying the service makes it restore the music volume and release its player and
        // sensor listener.
        stopService(new Intent(this, GuardService.class));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 matches the one in getAlarmTone. A cancelled picker returns a result
        // other than RESULT_OK and changes nothing.
        if (resultCode == RESULT_OK && requestCode == 5) {
            uriSelected = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // "Silent" in the picker yields no URI
            if (uriSelected != null) {
                // Both keys go out in one commit, so the service never reads RING without its URI
                // from this path.
                editor.putString(GuardDefines.songSelectionKey, GuardDefines.SongSelectionEnum.RING.toString());
                editor.putString(GuardDefines.songSelectionKeyRing, uriSelected.toString());
                editor.commit();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_guard_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The menu item shows the license dialog again for the stored first-launch date.
            validateUserLocal(firstteldate);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void validateUserLocal(long firstteldatein) {
        long licensedays = (long)GuardDefines.LICENSE_VALID_DAYS;
        // Whole days, rounded down: 24*60*60*1000 = 86,400,000 ms per day, so 7 days 23 hours
        // counts as 7 and passes, while 8 days counts as 8.
        long diffDays = (curdatetime - firstteldatein) / (24 * 60 * 60 * 1000);
        // Only more than seven whole days leads to the closing dialog; exactly seven still shows
        // "remaining=0days".
        if(diffDays > licensedays) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setMessage(getResources().getString(R.string.txtlicenseinvalid));
            dlgAlert.setTitle(R.string.txtexpired);
            // The dialog is not cancelable, so the only way out is OK, which calls finish and
            // closes the activity.
            dlgAlert.setCancelable(false);
            dlgAlert.setNegativeButton(R.string.txtok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    finish();
                }
            });
            AlertDialog dlg = dlgAlert.create();
            dlg.show();
        } else {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            // With diffDays 3 this shows "remaining=4days".
            dlgAlert.setMessage(getResources().getString(R.string.txtlicenseinvalid)+", remaining="+(licensedays - diffDays)+"days.");
            dlgAlert.setTitle(R.string.txtexpired);
            dlgAlert.setCancelable(false);
            // Here OK just dismisses the dialog and the activity keeps running.
            dlgAlert.setNegativeButton(R.string.txtok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {

                }
            });
            AlertDialog dlg = dlgAlert.create();
            dlg.show();
        }

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every listed service, and a match is made on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void getAlarmTone() {
        // This is the default preferences file, not the GuardDefines file used elsewhere. Without
        // an alarmSoundStr entry there, the current selection is used, or the default notification
        // sound when there is none.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String uriForAlarm;
        if(uriSelected == null) {
            uriForAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        } else {
            uriForAlarm = uriSelected.toString();
        }
        Uri ringtoneUri = Uri.parse(settings.getString(GuardDefines.alarmSoundStr,uriForAlarm));

        // The picker lists ringtones, with the resolved sound both preselected and offered as the
        // default entry.
        ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose Ringtone");
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        ringtoneIntent
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, ringtoneUri);

        // Request code 5 routes the picked tone to onActivityResult.
        startActivityForResult(ringtoneIntent, 5);
    }

    public void InitializeButtons() {
        // Both enums must be non-null, or the switches throw NullPointerException. The colours
        // match those set by the click listeners.
        switch(sensitivity) {
            case LOW:
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_yellow));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_red));
                sensitiveVar = GuardDefines.LOWSENSITIVE;
                break;
            case MEDIUM:
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_green));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_red));
                sensitiveVar = GuardDefines.MEDSENSITIVE;
                break;
            case HIGH:
                lowbt.setBackgroundColor(getResources().getColor(R.color.box_color_green));
                mediumbt.setBackgroundColor(getResources().getColor(R.color.box_color_yellow));
                highbt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                sensitiveVar = GuardDefines.HIGHSENSITIVE;
                break;
        }
        // RING marks the fourth button, the one that opens the picker.
        switch (songselect) {
            case SONG1:
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                break;
            case SONG2:
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                break;
            case SONG3:
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                break;
            case RING:
                ring1bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring2bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring3bt.setBackgroundColor(getResources().getColor(R.color.box_color_blue));
                ring4bt.setBackgroundColor(getResources().getColor(R.color.box_color_grey));
                break;
        }

    }
}
