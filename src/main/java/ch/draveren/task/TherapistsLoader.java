package ch.draveren.task;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.draveren.R;
import ch.draveren.domain.Therapist;
import ch.draveren.helper.DownloadProgressDialog;
import ch.draveren.parser.TherapistsParser;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Loads the therapists for the search URL that TherapistsFormFragment builds and
 * TherapistsListFragment passes in. Nothing is stored locally: each new loader asks the server
 * again.
 */
public class TherapistsLoader extends AsyncTaskLoader<List<Therapist>> {

    /**
     * Milliseconds to wait for the connection and for data, so a stalled server cannot keep the
     * non-cancelable loading dialog up for ever.
     */
    private static final int TIMEOUT = 30000;

    public List<Therapist> therapists;
    private String query;
    private DialogFragment dialog;

    /**
     * The dialog is shown when the loader is built and dismissed on the main thread once the load
     * has ended, whether its result is delivered or canceled.
     *
     * @param context The application context
     * @param query The complete search URL built by the form
     * @param fm The fragment manager that shows the loading dialog
     */
    public TherapistsLoader(Context context, String query, FragmentManager fm) {
        super(context);

        this.query = query;

        Resources res = context.getResources();

        dialog = new DownloadProgressDialog(res.getString(R.string.Loading_data), "");
        dialog.show(fm, "loading_dialog");
    }

    @Override
    protected void onStartLoading() {
        if (therapists != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(therapists);
        }

        // The search result is loaded once; only a content change or a missing result loads it
        // again.
        if (takeContentChanged() || therapists == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // in case the loading is canceled
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        therapists = null;
    }

    /*
     * Downloads and parses the search result on a background thread. Any failure, including a
     * missing query, gives null, which the list fragment shows as "no data".
     */
    @Override
    public List<Therapist> loadInBackground() {
        List<Therapist> result = null;

        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(query);

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(TIMEOUT);
            httpURLConnection.setReadTimeout(TIMEOUT);

            // The parser closes the stream when it is done, also when it throws.
            TherapistsParser parser = new TherapistsParser();
            result = parser.parse(new BufferedInputStream(httpURLConnection.getInputStream()));
        } catch (Exception e) {
            Log.w("DRAVEREN", "Cannot load therapists from " + query, e);
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }

        therapists = result;

        return result;
    }

    @Override
    public void deliverResult(List<Therapist> data) {
        dismissDialog();

        super.deliverResult(data);
    }

    @Override
    public void onCanceled(List<Therapist> data) {
        dismissDialog();
    }

    /**
     * Runs on the main thread, after the transaction that shows the dialog. The dialog is
     * dismissed once and then dropped.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                // The activity has saved its state, so removing the fragment fails; the dialog
                // window itself is already closed.
                Log.w("DRAVEREN", "Loading dialog dismissed after the state was saved.");
            }
            dialog = null;
        }
    }
}
