/*
 * Each loader carries one search URL and a progress dialog. The constructor shows the dialog, and
 * onStartLoading starts the download once. loadInBackground fetches the URL and hands the stream
 * to the subclass's parse, and the first delivery or cancel dismisses the dialog. The items field
 * keeps the last result, so a restart redelivers it without another request. A failed load keeps
 * null, so the next start tries again.
 */
package ch.draveren.task;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.draveren.R;
import ch.draveren.helper.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Loads the result of a search URL that a search form builds and its list fragment passes in.
 * Nothing is stored locally: each new loader asks the server again. Subclasses parse the answer.
 */
public abstract class SearchLoader<T> extends AsyncTaskLoader<List<T>> {

    /**
     * Written on the background thread at the end of loadInBackground and read on the main thread
     * in onStartLoading. Null means nothing has been loaded yet or the last load failed.
     */
    private List<T> items;
    private String query;
    /**
     * Set to null after the first dismissal, so later deliveries or cancels do not dismiss it
     * again.
     */
    private DialogFragment dialog;

    /**
     * The dialog is shown when the loader is built and dismissed on the main thread once the load
     * has ended, whether its result is delivered or canceled.
     *
     * @param context The application context
     * @param query The complete search URL built by the form
     * @param fm The fragment manager that shows the loading dialog
     */
    public SearchLoader(Context context, String query, FragmentManager fm) {
        super(context);

        this.query = query;

        Resources res = context.getResources();

        dialog = new DownloadProgressDialog(res.getString(R.string.Loading_data), "");
        // The dialog is shown from the constructor, so it appears as soon as the loader is
        // created, before onStartLoading runs.
        dialog.show(fm, "loading_dialog");
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(items);
        }

        // The search result is loaded once; only a content change or a missing result loads it
        // again.
        if (takeContentChanged() || items == null) {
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

        items = null;
    }

    /*
     * Downloads and parses the search result on a background thread. Any failure, including a
     * missing query, gives null, which the list fragment shows as "no data".
     */
    @Override
    public List<T> loadInBackground() {
        List<T> result = null;

        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(query);

            // The cast fits http and https URLs. Any other scheme throws ClassCastException, which
            // the catch also turns into a null result.
            httpURLConnection = (HttpURLConnection) url.openConnection();

            // The parser closes the stream when it is done, also when it throws.
            result = parse(new BufferedInputStream(httpURLConnection.getInputStream()));
        } catch (Exception e) {
            Log.w("DRAVEREN", "Cannot load the search result from " + query, e);
        } finally {
            // disconnect runs after success and after failure, once parse has finished with the
            // stream.
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }

        // Stored even when null, so a failed search is loaded again on the next start rather than
        // redelivered.
        items = result;

        return result;
    }

    /**
     * Parses the answer and closes the stream, also when it throws.
     */
    protected abstract List<T> parse(InputStream in) throws Exception;

    @Override
    public void deliverResult(List<T> data) {
        // The dialog is dismissed before super.deliverResult, so the list fragment gets its data
        // with the dialog already gone. The null check in dismissDialog makes repeated deliveries
        // do nothing.
        dismissDialog();

        super.deliverResult(data);
    }

    @Override
    public void onCanceled(List<T> data) {
        dismissDialog();
    }

    /**
     * Runs on the main thread, after the transaction that shows the dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
