/*
 * Shows an upgrade dialog whose "Later" button stays disabled through a five-second countdown,
 * except in debuggable builds where it is enabled at once. An AsyncTask sleeps one second per step
 * and publishes the remaining seconds to that button's label. Cancelling or dismissing the dialog
 * cancels the task. All three buttons forward clicks to the listener given to newInstance, which
 * is held in a static field shared by every instance.
 */
package com.jallaza.ssremotec.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.jallaza.ssremotec.R;

public class UpgradeReminderPopup extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Static, so the last listener passed to newInstance receives clicks for any instance.
     */
    private static DialogInterface.OnClickListener clickListener;

    public static UpgradeReminderPopup newInstance(DialogInterface.OnClickListener listener) {
        UpgradeReminderPopup frag = new UpgradeReminderPopup();
        Bundle args = new Bundle();
        frag.setArguments(args);
        clickListener = listener;
        return frag;
    }

    /**
     * Counts down on a background thread; owner, countdownView and seconds must be set before
     * execute, since onPreExecute reads the label through owner on the UI thread.
     */
    class TimeOut extends AsyncTask<Void, Integer, Void> {
        private TextView countdownView;
        private int seconds;
        private String label;
        UpgradeReminderPopup owner;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.label = owner.getString(R.string.later_timeout);
        }

        @Override
        protected Void doInBackground(Void... params) {
            int i = 0;
            try {
                // Publishes seconds, seconds-1 down to 0 with a one-second sleep after each; with
                // 5 that is 5,4,3,2,1,0 over about six seconds.
                while (i <= seconds) {
                    publishProgress(seconds - i);
                    Thread.sleep(1000);
                    i++;
                }
            } catch (InterruptedException e) {
                // interrupted: stop counting down
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateCountdownText(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishCountdown(aVoid);
        }

        protected void updateCountdownText(Integer... values) {
            if (countdownView != null && values != null && values.length > 0) {
                // At 0 the button is enabled and shows the plain label; a positive value shows,
                // e.g., the label followed by "( 3 )".
                if (values[0] <= 0) {
                    countdownView.setEnabled(true);
                    countdownView.setText(label);
                } else {
                    countdownView.setText(String.format("%s( %d )", label, values[0]));
                }
            }
        }

        protected void finishCountdown(Void aVoid) {
            // Only runs AsyncTask's default handler; nothing else happens when the countdown ends.
            super.onPostExecute(aVoid);
        }
    }

    private TimeOut timeOutTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
        builder.setView(R.layout.dialog_upgrade_reminder);
        builder.setCancelable(true);
        builder.setTitle("Upgrade");
        builder.setNeutralButton("More...", this);
        // This initial text is replaced below by the string resource before the first countdown
        // tick.
        builder.setNegativeButton("Later( 5 )", this);
        builder.setPositiveButton("buy", this);
        // The dialog is shown here so getButton can return its buttons; the same dialog is
        // returned to DialogFragment.
        AlertDialog result = builder.show();

        Button timeoutButton = result.getButton(DialogInterface.BUTTON_NEGATIVE);
        timeoutButton.setEnabled(false);
        timeoutButton.setText(getString(R.string.later_timeout));
        ApplicationInfo appInfo = getContext().getApplicationInfo();
        // Debuggable builds skip the wait, though the countdown still runs and updates the text.
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            timeoutButton.setEnabled(true);
        }
        timeOutTask = new TimeOut();
        timeOutTask.countdownView = timeoutButton;
        timeOutTask.seconds = 5;
        timeOutTask.owner = this;
        timeOutTask.execute();

        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (timeOutTask != null) {
            // cancel(true) interrupts the sleeping thread; the catch ends the loop, and a
            // cancelled task skips onPostExecute.
            timeOutTask.cancel(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (timeOutTask != null) {
            timeOutTask.cancel(true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks are dropped when no listener was provided.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }
}
