package ch.draveren.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lint flags the constructors that take arguments; they keep the title, message and showProgress in
 * the fragment's arguments, so the empty constructor can rebuild the dialog when the activity is
 * restored. A rotation keeps the fragment itself, so the loader that shows it can dismiss it.
 */
@SuppressLint("ValidFragment")
public class DownloadProgressDialog extends DialogFragment {
    public ProgressDialog dialog;

    public DownloadProgressDialog() {
    }

    public DownloadProgressDialog(String title, String message) {
        this(title, message, false);
    }

    public DownloadProgressDialog(String title, String message, boolean showProgress) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("showProgress", showProgress);
        setArguments(args);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        // Spinner by default. Only with showProgress does it become a horizontal bar, whose value
        // callers set through the public dialog field.
        dialog.setIndeterminate(true);
        // Back press and outside taps never dismiss it.
        dialog.setCancelable(false);

        if (getArguments().getBoolean("showProgress")) {
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        return dialog;
    }

    /**
     * Closing the dialog itself removes the fragment even after the activity saved its state, as
     * when the user leaves the app while data loads. A dialog that is already gone is left alone.
     */
    @Override
    public void dismiss() {
        if (getDialog() != null)
            getDialog().dismiss();
        else if (getFragmentManager() != null)
            super.dismiss();
    }

    @Override
    public void onDestroyView() {
        // On a rotation the kept fragment loses only its dialog, and that dialog's late dismiss
        // message would remove the fragment from the new activity.
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
