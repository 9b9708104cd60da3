/*
 * Runs a dialog flow that decides whether statuses from the packages checked by
 * isParallelIntlInstalled and isParallelLiteInstalled can be read. showTestDialog shows a note,
 * and its Run Test button opens a waiting dialog. After 3.5 seconds, DelayedDialogRunner looks for
 * an installed package together with its Statuses folder on external storage. If it finds neither
 * pair, it shows a not-found dialog; otherwise it shows a non-cancelable purchase dialog whose
 * Purchase button calls the PurchaseListener. The listener lives in a static field, so the last
 * one set on any instance is the one used.
 */
package com.selletor.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletor.adapter.StatusImageAdapter;

import java.io.File;

import maheshmanseta.app.statussaver.R;

/**
 * Parallel Space Dialog Implementation handler class
 */

public class ParallelSpaceChecker {

    /**
     * The screen every dialog is built on, which DelayedDialogRunner also reads through its parent
     * reference.
     */
    private Activity activity;
    /**
     * Loaded once per checker and reused for the buttons and message text of every dialog.
     */
    private Typeface typeface;
    /**
     * Static, so it is shared by all instances. While it is null, the Purchase button does
     * nothing.
     */
    private static PurchaseListener purchaseListener;

    public ParallelSpaceChecker(Activity activity) {
        this.activity = activity;
        this.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/p_regular.ttf");
    }

    /**
     * This methods holds the message to be displayed in the note before testing for Parallel Apps.
     *
     * @return String containing the Note.
     */
    private String getNoteText() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("We need to Run some Tests to check if Parallel Space Statuses can work or not...");
        stringBuilder.append("\n");
        stringBuilder.append("You can unlock Parallel Space Statuses if the Test is Successful, if it fails then you cannot!");
        stringBuilder.append("\n\n");
        stringBuilder.append("Pre-Requisites: ");
        stringBuilder.append("\n");
        stringBuilder.append("\u2022 Parallel Space App must be Installed or ");
        stringBuilder.append("\n");
        stringBuilder.append("\u2022 Parallel Space Lite App must be Installed ");
        stringBuilder.append("\n");
        stringBuilder.append("\u2022 You should be using WhatsApp in those Apps!");
        stringBuilder.append("\n\n");
        stringBuilder.append("Additional Note: It may happen that even if the Pre-Requisites are fulfilled, the Test might still Fail! ");
        stringBuilder.append("\n");
        stringBuilder.append("We are not connected with Parallel Space & therefore have no Power over this issue!");
        stringBuilder.append("\n\nThank You");
        return stringBuilder.toString();
    }

    /**
     * Checks if Parallel Space is installed on the Device.
     *
     * @return TRUE or FALSE based on whether Parallel Space is installed or not.
     */
    private boolean isParallelIntlInstalled() {
        PackageManager pm = activity.getPackageManager();
        try {
            // Only the package's existence matters here. The returned info is ignored, and a
            // missing package surfaces as NameNotFoundException.
            pm.getPackageInfo("com.lbe.parallel.intl", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if Parallel Space Lite is installed on the Device.
     *
     * @return TRUE or FALSE based on whether Parallel Space Lite is installed or not.
     */
    private boolean isParallelLiteInstalled() {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo("com.parallel.space.lite", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This method shows the Dialog with a Simulated Test UI.
     */
    private void showCheckingDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = layoutInflater.inflate(R.layout.ps_check, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // A Handler built with no arguments posts to the calling thread's looper, here the main
        // thread from a click, so the runner may build dialogs. The waiting dialog stays up for
        // 3.5 seconds before the result replaces it.
        new Handler().postDelayed(new DelayedDialogRunner(this, alertDialog), 3500);
    }

    public ParallelSpaceChecker showTestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Title, message and button label are passed as FontSpan-styled text, so they carry the
        // font and color without touching the dialog's views.
        builder.setTitle(FontUtils.createStyledText(activity, "Note", activity.getResources().getColor(R.color.colorPrimary)));
        builder.setMessage(FontUtils.createStyledText(activity, getNoteText(), activity.getResources().getColor(R.color.colorTextSecondary)));
        builder.setPositiveButton(FontUtils.createStyledText(activity, "Run Test", activity.getResources().getColor(R.color.colorPrimary)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCheckingDialog();
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Button and message views exist only once the dialog is shown, so the typeface is applied
        // in the show listener rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                // If the message view is not found, the null pointer is caught and printed so the
                // dialog still opens.
                try {
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    messageText.setTypeface(typeface);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
        // Returns this so that setPurchaseListener can be chained after it.
        return this;
    }

    /**
     * Writes the shared static field. Order relative to showTestDialog does not matter, because
     * the field is read only when Purchase is tapped.
     */
    public ParallelSpaceChecker setPurchaseListener(ParallelSpaceChecker.PurchaseListener purchaseListener2) {
        purchaseListener = purchaseListener2;
        return this;
    }

    /**
     * Posted by showCheckingDialog. It holds the checker to reach its screen, typeface and install
     * checks, and it holds the waiting dialog so it can close it.
     */
    static class DelayedDialogRunner implements Runnable {

        private final AlertDialog dialog;
        private final ParallelSpaceChecker parent;

        DelayedDialogRunner(ParallelSpaceChecker parent, final AlertDialog dialogFinal) {
            this.parent = parent;
            dialog = dialogFinal;
        }

        @Override
        public void run() {
            // A screen that was left or rebuilt during the wait has no window left for a dialog.
            if (!StatusImageAdapter.isActivityAlive(parent.activity)) {
                return;
            }
            AlertDialog alertDialog;
            // Both folders sit under the external storage root, and a folder counts only if it
            // exists and is a directory.
            File intlSpace = new File(Environment.getExternalStorageDirectory() + File.separator + "parallel_intl/0/WhatsApp/Media/.Statuses");
            File liteSpace = new File(Environment.getExternalStorageDirectory() + File.separator + "parallel_lite/0/WhatsApp/Media/.Statuses");
            // Fails only when neither package-and-folder pair holds. For example, intl installed
            // without its folder but lite present with its folder still leads to the purchase
            // branch.
            if (!(parent.isParallelIntlInstalled() && intlSpace.exists() && intlSpace.isDirectory()) && !(parent.isParallelLiteInstalled() && liteSpace.exists() && liteSpace.isDirectory())) {
                // The waiting dialog is closed in both branches before the result dialog is built.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                LayoutInflater layoutInflater = LayoutInflater.from(parent.activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
                View view = layoutInflater.inflate(R.layout.ps_not_found, null);
                builder.setView(view);
                // With a null listener, tapping Cancel just closes the dialog.
                builder.setNegativeButton(FontUtils.createStyledText(parent.activity, "Cancel", parent.activity.getResources().getColor(R.color.colorTextPrimary)), null);
                alertDialog = builder.create();
                // A final copy, so the show listener can reach the dialog it styles.
                final AlertDialog infoDialog = alertDialog;
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialogInterface) {
                        infoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(parent.typeface);
                    }
                });
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                LayoutInflater layoutInflater = LayoutInflater.from(parent.activity);
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
                // Back press and outside taps do not close this dialog, so the user must pick
                // Purchase or Cancel.
                builder.setCancelable(false);
                View view = layoutInflater.inflate(R.layout.buy_ps, null);
                builder.setView(view);
                builder.setPositiveButton(FontUtils.createStyledText(parent.activity, "Purchase", parent.activity.getResources().getColor(R.color.colorTextPrimary)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read from the static field at tap time and receives this
                        // purchase dialog.
                        if (purchaseListener != null) {
                            purchaseListener.onPurchase(dialog);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog = builder.create();
                final AlertDialog infoDialog = alertDialog;
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialogInterface) {
                        infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(parent.typeface);
                        infoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(parent.typeface);
                    }
                });
            }
            alertDialog.show();
        }
    }

    /**
     * Implemented by the caller to start a purchase when the Purchase button is tapped.
     */
    public interface PurchaseListener {
        void onPurchase(DialogInterface dialog);
    }
}
