/*
 * Downloads the offers feed on a background thread, merges it into the local offers table, and
 * returns offers read back from the database. It follows the same chain: getOffersAsStream, then
 * parseOffers, then updateLocalOffers inside one DAO transaction callback, then a DAO query picked
 * from the arguments bundle using Draveren.getLang(). The version sent to the server comes from
 * the "offers_version" preference, and each offer carries a single cached image under "offers".
 * The three-argument constructor always shows a progress dialog. That dialog is dismissed either
 * when cached offers are delivered on start or by a post to the main looper after loading.
 */
package ch.draveren.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.db.HealthTipsDAO;
import ch.draveren.db.OffersDAO;
import ch.draveren.domain.Offer;
import ch.draveren.helper.DownloadProgressDialog;
import ch.draveren.parser.OfferParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OffersLoader extends AsyncTaskLoader<List<Offer>> {
    private Bundle arguments;
    private Context context;
    public List<Offer> offers;
    /**
     * Package-private, and shared by the query methods and by the transaction callback in
     * updateLocalOffers.
     */
    OffersDAO dao;
    private DialogFragment dialogFragment;

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * Leaves arguments and dialogFragment null, so setArguments must be called before loading.
     * With no dialog, no dismissal is ever posted.
     */
    public OffersLoader(Context context) {
        super(context);

        this.context = context;

        dao = new OffersDAO(context);
    }

    /**
     * The dialog is shown as soon as the loader is built, with tag "loading_dialog", before any
     * load has been started.
     */
    public OffersLoader(Context context, Bundle args, FragmentManager fm) {
        super(context);

        this.context = context;

        dao = new OffersDAO(context);

        if (args == null)
            arguments = new Bundle();
        else
            arguments = args;

        Resources res = context.getResources();

        dialogFragment = new DownloadProgressDialog(res.getString(R.string.Loading_data), "");
        dialogFragment.show(fm, "loading_dialog");
    }

    /**
     * When cached offers exist, they are delivered and the dialog is dismissed right away. If
     * takeContentChanged() then forces a reload, loadInBackground posts a second dismissal.
     */
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately.
        if (offers != null) {
            // Notify of the new data so the list can be refreshed
            deliverResult(offers);
            if (dialogFragment != null)
                dialogFragment.dismiss();
        }

        // Notes if data changed. If data changed we need to reload the list
        // Also if no data is present, we must load the data.
        if (takeContentChanged() || offers == null) {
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

        offers = null;
    }

    @Override
    public List<Offer> loadInBackground() {
        // Every branch below replaces this empty list with a DAO query result.
        offers = new LinkedList<>();

        List<Offer> receivedOffers = null;
        // A null stream here means the download failed. parseOffers then returns null and the
        // local table is left as it is.
        InputStream inputStream = getOffersAsStream();

        receivedOffers = parseOffers(inputStream);

        if (receivedOffers != null && receivedOffers.size() > 0)
            updateLocalOffers(receivedOffers);

        // Search wins over category. A missing or empty category returns every offer in the
        // current language.
        if (getArguments().getBoolean("search"))
        {
            offers = dao.getBySearchString(getArguments().getString("query"), Draveren.getLang());
        } else if (!TextUtils.isEmpty(getArguments().getString("category"))){
            offers = dao.getByCategory(getArguments().getString("category"), Draveren.getLang());
        } else {
            offers = dao.getAll(Draveren.getLang());
        }

        if (dialogFragment != null) {
            // the dialog is a fragment with views, so it is dismissed on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.dismiss();
                }
            });
        }

        return offers;
    }

    /**
     * The version parameter is sent only when "offers_version" is non-empty and the table has
     * rows, so an empty table always requests the full feed. The body is buffered completely
     * before the finally block disconnects. The method returns null if any IOException occurs.
     */
    private InputStream getOffersAsStream() {
        // Define theses objects in the scope of the try statement, for use in the finally statement
        HttpURLConnection httpURLConnection = null;

        InputStream is = null;

        try {
            // Create URL path to access the relevant resources
            SharedPreferences settings = context.getSharedPreferences("versions", Context.MODE_PRIVATE);
            String curVersion = settings.getString("offers_version", "");

            int localCount = dao.getCount();

            String param = "";

            if (curVersion.length() > 0 && localCount > 0)
                param = "&last_version=" + curVersion;

            URL url = new URL(context.getResources().getString(R.string.offers_list) + param);

            //establish connection to webserver
            httpURLConnection = (HttpURLConnection) url.openConnection();

            //buffer input stream from server
            InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //buffer length as chunk
            byte[] buffer = new byte[1024];
            int len;

            //read entire input stream in chunks and write to buffer
            while ((len = in.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();

            //create another input stream from output stream
            is = new ByteArrayInputStream(baos.toByteArray());
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }

        return is;
    }

    /**
     * Only the three listed exception types are turned into a null result with a warning. A null
     * stream skips parsing entirely.
     */
    private List<Offer> parseOffers(InputStream stream) {
        List<Offer> receivedOffers = null;

        if (stream != null)
        {
            OfferParser parser = new OfferParser(context);

            try {
                receivedOffers = parser.parse(stream);
            } catch (XmlPullParserException | IOException | ParseException e) {
                Log.w("DRAVEREN", "Cannot parse XML. Maybe it's empty or has wrong format.");
            }
        }

        return receivedOffers;
    }

    /**
     * The callback is declared as HealthTipsDAO.Callable, which is the type
     * OffersDAO.callInTransaction accepts here. All reads and writes go through the db handle it
     * passes in.
     */
    private void updateLocalOffers(final List<Offer> offers) {
        dao.callInTransaction(new HealthTipsDAO.Callable() {
            @Override
            public void call(SQLiteDatabase db) {
                for (Offer o : offers)
                {
                    // Statuses other than "modified" and "deleted" are skipped. A "modified" offer
                    // is updated if its id and language already exist, and created if they do not.
                    if (o.getStatus().equals("modified"))
                    {
                        Offer oldOffer = dao.getByIdAndLang(db, o.getId(), o.getLang());

                        if (oldOffer != null)
                        {
                            // The cached file is removed only when the image name differs, so an
                            // unchanged image stays cached.
                            if (!oldOffer.getImage().equals(o.getImage())) {
                                Draveren.fileCache.removeImage("offers", oldOffer.getImage());
                            }

                            dao.update(db, o);
                        } else {
                            dao.create(db, o);
                        }
                    } else if (o.getStatus().equals("deleted")) {
                        // The old image is looked up before the row is deleted. The delete runs
                        // whether or not a local row was found.
                        Offer listOffer = dao.getByIdAndLang(db, o.getId(), o.getLang());

                        if (listOffer != null) {
                            Draveren.fileCache.removeImage("offers", listOffer.getImage());
                        }

                        dao.delete(db, o.getId(), o.getLang());
                    }
                }
            }
        });
    }
}
