/*
 * Builds the progress dialog in the constructor, which cannot be cancelled, and then updates it
 * from the download's callbacks: updateProgress sets the bar and the percent text,
 * onDownloadComplete fills the bar, onDownloadFailed replaces the text and lets the user dismiss
 * it, and close takes it down. Every method checks dialog first, so all of them do nothing when
 * the constructor returned early.
 */
package com.meltera.idp4.dialog.implement;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * Shows the update APK's download progress over the given activity (nothing is shown without one).
 * A failure stays on screen, cancelable, until closed.
 */
public class ApkDownloadDialog {

    /**
     * Stays null, like both views, when there was no live activity to show over.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView messageView;

    public ApkDownloadDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = View.inflate(activity, R.layout.dialog_apk_download, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_apk_download);
        messageView = (TextView) view.findViewById(R.id.tv_apk_download);
        messageView.setText(activity.getString(R.string.apk_downloading, 0));
        // show() returns the built dialog, so it is on screen as soon as the constructor returns.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_app_version_title)
                .setView(view)
                .setCancelable(false)
                .show();
    }

    /**
     * @param percent 0 to 100
     */
    public void updateProgress(int percent) {
        if (dialog != null) {
            progressBar.setProgress(percent);
            // The percent fills the apk_downloading string, so 42 shows the text for 42 beside a
            // bar at 42.
            messageView.setText(dialog.getContext().getString(R.string.apk_downloading, percent));
        }
    }

    public void onDownloadComplete() {
        if (dialog != null) {
            progressBar.setProgress(100);
            messageView.setText(R.string.apk_download_complete);
        }
    }

    public void onDownloadFailed() {
        if (dialog != null) {
            messageView.setText(R.string.apk_download_failed);
            // Only after a failure can Back close it.
            dialog.setCancelable(true);
        }
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
