package ch.draveren.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lint flags the constructors that take arguments; the title and message live only in these
 * fields.
 */
@SuppressLint("ValidFragment")
public class DownloadProgressDialog extends DialogFragment {
    private String title;
    private String message;
    private boolean showProgress;
    public ProgressDialog dialog;

    public DownloadProgressDialog(String title, String message) {
        this.title = title;
        this.message = message;
        showProgress = false;
    }

    public DownloadProgressDialog(String title, String message, boolean showProgress) {
        this.title = title;
        this.message = message;
        this.showProgress = showProgress;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Spinner by default. Only with showProgress does it become a horizontal bar, whose value
        // callers set through the public dialog field.
        dialog.setIndeterminate(true);
        // Back press and outside taps never dismiss it.
        dialog.setCancelable(false);

        if (showProgress) {
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        return dialog;
    }
}
