/*
 * Runs the options popover, whose ViewFlipper switches between an options page and a credits page.
 * init wires everything up. It hides credit images according to the configuration and ties three
 * switches to SharedPreferences keys, broadcasting background music changes locally. It adds a
 * confirm dialog that deletes recordings unless they are protected, links the credits and back
 * buttons, and builds a feedback mail with device details. It also fills the credits from the
 * credit.txt asset. init looks views up by id, so it must be called after the content layout is
 * inflated.
 */
package com.welbebex.android.qbook.popovers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.ConfigManager;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OptionsPopover extends RecordingCheckerPopover implements QBookNotifications, Constants {

    private static final String TAG = "OptionPopover";

    public OptionsPopover(Context context, int contentLayoutId) {
        super(context, contentLayoutId);

    }

    public OptionsPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public OptionsPopover(Context context, AttributeSet attrs,
                          int defStyle, int contentLayoutId) {
        super(context, attrs, defStyle, contentLayoutId);
    }

    public OptionsPopover(Context context, View anchorView) {
        super(context, anchorView);
    }

    public OptionsPopover(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }

    public OptionsPopover(Context context, AttributeSet attrs, int defStyle, View anchorView) {
        super(context, attrs, defStyle, anchorView);
    }

    /**
     * version is shown on the credits page and included in the feedback mail body.
     */
    public void init(final String version) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        final Button backButton = (Button) findViewById(R.id.backButton);
        final TextView titleView = (TextView) findViewById(R.id.titleView);

        ConfigManager manager = QBookApplication.getConfigManager();
        Boolean showTopCredit = manager.showTopCreditImage();
        Boolean showBottomCredit = manager.showBottomCreditImage();

        // GONE removes the frame from layout entirely rather than only hiding it.
        if(!showTopCredit)
        {
        	FrameLayout top = (FrameLayout) findViewById(R.id.imageCreditTop);
        	top.setVisibility(View.GONE);
        }

        if(!showBottomCredit)
        {
        	FrameLayout bot = (FrameLayout) findViewById(R.id.imageCreditBottom);
        	bot.setVisibility(View.GONE);
        }


        // This undoes the credits button: it flips back one page, restores the title and hides
        // itself again.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.showPrevious();
                titleView.setText("Options");
                backButton.setVisibility(View.INVISIBLE);
            }
        });

        // Sound settings.
        final Switch useMyNarrationSwitch = (Switch) findViewById(R.id.useMyNarrationSwitch);
        final Switch protectMyNarrationSwitch = (Switch) findViewById(R.id.protectMyNarrationSwitch);
        final Switch backgroundMusicSwitch = (Switch) findViewById(R.id.backgroundMusicSwitch);
        // With no stored value, background music defaults to on.
        backgroundMusicSwitch.setChecked(settings.getBoolean("Sound.BackgroundMusic", true));
        backgroundMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Sound.BackgroundMusic", b);
                // commit writes synchronously on the calling thread; its boolean result is ignored
                // here.
                editor.commit();

                // LocalBroadcastManager delivers only inside this process, to receivers registered
                // for this action, with the new state in the extra.
                Intent intent = new Intent("QBookNotification.action.AllowBackgroundMusicChanged");
                intent.putExtra("QBookNotification.param.IsAllowBackgroundMusicOn", b);
                LocalBroadcastManager.getInstance(OptionsPopover.this.getContext()).sendBroadcast(intent);
            }
        });
        
        // Option to use the recorded narration.
        useMyNarrationSwitch.setChecked(settings.getBoolean("Narration.UseMyNarration", false));
        // Unlike background music, this change is only stored and not broadcast, so readers must
        // consult the preference themselves.
        useMyNarrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Narration.UseMyNarration", b);
                editor.commit();
            }
        });

        // try to protect against unwanted deletion of recordings.
        protectMyNarrationSwitch.setChecked(settings.getBoolean("Narration.ProtectMyNarration", false));
        protectMyNarrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Narration.ProtectMyNarration", isChecked);
                editor.commit();
            }
        });

        Button resetMyNarrationBtn = (Button) findViewById(R.id.resetMyNarrationBtn);
        resetMyNarrationBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // confirm the action
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

                dialogBuilder.setTitle(R.string.reset_my_narration_title);
                dialogBuilder.setMessage(R.string.reset_my_narration_message);

                // The positive slot carries the cancel label and only dismisses, while the
                // negative slot, labelled reset, does the deletion.
                dialogBuilder.setPositiveButton(
                        getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

                dialogBuilder.setNegativeButton(
                        R.string.reset,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Protection is checked when Reset is tapped, not when the dialog
                                // opened, so the current stored setting decides.
                                if (checkIsProtected(settings)) {
                                    // will not delete recordings if this option is checked.
                                    showProtectedAlert(R.string.can_not_reset_title);
                                } else {
                                    // Unchecking the switch fires its listener, which stores false
                                    // under Narration.UseMyNarration before any files are deleted.
                                    useMyNarrationSwitch.setChecked(false);
                                    resetRecordings();
                                }
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();

            }
        });

        // Credits.
        Button creditsButton = (Button) findViewById(R.id.creditsButton);
        creditsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewFlipper.showNext();
                titleView.setText("Credits");
                backButton.setVisibility(View.VISIBLE);
            }
        });

        Button feedbackButton = (Button) findViewById(R.id.feedbackBtn);
        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The broadcast goes out before the popover is dismissed and the mail app is
                // launched.
                Intent intent = new Intent("QBookNotification.action.ActivityWindowWillOpen");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                dismissPopover(true);
                // The cast throws ClassCastException if the popover was built with a context that
                // is not an Activity.
                QBookApplication application =
                        (QBookApplication) ((Activity) getContext()).getApplication();

                CharSequence appLabel = application.getPackageManager().getApplicationLabel(application.getApplicationInfo());

                StringBuffer appInfoText = new StringBuffer();
                appInfoText.append("Application: ").append(application.getPackageName()).append('\n')
                        .append("Version: ").append(version).append('\n')
                        .append("Android Version: ").append(Build.VERSION.RELEASE).append(" (")
                        .append("SDK Code ").append(Build.VERSION.SDK_INT).append(")\n")
                        .append("Manufactorer: ").append(Build.MANUFACTURER).append('\n')
                        .append("Device: ").append(Build.DEVICE).append('\n')
                        .append("Model: ").append(Build.MODEL).append('\n')
                        .append("Hardware: ").append(Build.HARDWARE).append('\n');

                // EXTRA_EMAIL takes a String array of recipients, so the constant array is passed
                // as it is.
                String[] mailAddress = Constants.SUPPORT_MAIL_ADDRESSES;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, mailAddress);
                // Each resource string is used as a format string, with the app label filling the
                // subject and the device details filling the body.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(application.getString(R.string.feedback_mail_subject), appLabel));
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(application.getString(R.string.feedback_mail_body), appInfoText.toString()));

                // No chooser is used; if no app handles ACTION_SEND, startActivity throws
                // ActivityNotFoundException.
                getContext().startActivity(sendIntent);
            }
        });

        StringBuffer stringBuffer = new StringBuffer();
        // try-with-resources closes the asset stream. The reader uses the platform default
        // charset, and every line, including the last, gets a trailing newline. If the asset is
        // missing, the error is only logged, the credits stay empty and the version line below is
        // still set.
        try (InputStream inputStream = getContext().getAssets().open("credit.txt")) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String strLine = bufferedReader.readLine();
            while (strLine != null) {
                stringBuffer.append(strLine).append('\n');
                strLine = bufferedReader.readLine();
            }
        }
        catch (IOException ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }

        TextView textCredits = (TextView) findViewById(R.id.textview);
        textCredits.setText(stringBuffer.toString());
        TextView textVersion = (TextView) findViewById(R.id.version);
        textVersion.setText("Version: " + version);
    }

    /**
     * Builds the directory path as the external storage root plus /Android/data/ plus the package
     * name, then deletes the recordings found there.
     */
    private void resetRecordings() {
        /* delete all recordings */
        File sdDir = Environment.getExternalStorageDirectory();
        String packageName = getContext().getPackageName();
        String recordingsPath = sdDir.getAbsolutePath() +
                "/Android/data" + File.separatorChar + packageName;

        File remDir = new File(recordingsPath);
        Log.i(TAG, "Reset recordings in " + remDir.getPath());
        // use our filename filter to retrieve only recordings
        File filesToRemove[] = remDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // endsWith is case-sensitive, so a name ending in .MP4 is skipped.
                return name.endsWith(".mp4");
            }
        });

        // listFiles returns null when the directory does not exist or cannot be read, and then
        // nothing is deleted.
        if (filesToRemove != null) {
            // remove each recording
            for (File file : filesToRemove) {
                file.delete();

                Log.i(TAG, file.getName() + " deleted");
            }
        }
    }
}
