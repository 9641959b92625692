/*
 * Shows a rate-this-app dialog with three choices and, through GlobalSetting, records when the
 * dialog should not be shown again.
 */
package com.jallaza.ssremotec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.jallaza.ssremotec.util.GlobalSetting;

public class RateApp {

    public static void showRateDialog(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.rate_dialog_title);
        alert.setView(R.layout.dialog_rate);
        alert.setMessage(R.string.rate_dialog_message);
        // Opens the Play Store web listing built from this app's package name, so package "a.b"
        // gives a URL ending in "?id=a.b", then marks the dialog as never to be shown again.
        alert.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = context.getPackageName();
                String url = "https://play.google.com/store/apps/details?id=" + packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);

                setNeverShowRate(context, true);
            }
        });
        // Choosing this only closes the dialog and records nothing.
        alert.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Declining sets never-show, the same as rating.
        alert.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setNeverShowRate(context, true);
            }
        });

        alert.show();
    }

    private static void setNeverShowRate(Context context, boolean neverShow) {
        GlobalSetting.setRateNeverShow(context, neverShow);
    }
}
