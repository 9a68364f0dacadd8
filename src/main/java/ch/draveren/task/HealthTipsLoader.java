/*
 * Downloads the health tip feed on a background thread, merges it into the local database, and
 * returns tips read back from the database. loadInBackground fetches the whole response into
 * memory with getTipsAsStream, parses it with parseTips, and then applies each "modified" or
 * "deleted" entry in updateLocalTips inside one DAO callInTransaction call. It then queries the
 * DAO by search string, by category or for everything, always in the language from
 * Draveren.getLang(). A failed download or parse gives null and skips the merge, so the result
 * then comes from the local rows alone.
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
import ch.draveren.domain.HealthTip;
import ch.draveren.helper.DownloadProgressDialog;
import ch.draveren.parser.HealthTipsParser;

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

public class HealthTipsLoader extends AsyncTaskLoader<List<HealthTip>> {
    private Bundle arguments;
    private HealthTipsDAO dao;
    private Context context;
    private DialogFragment dialog;
    /**
     * Holds the last result. onStartLoading delivers it again and onReset sets it back to null,
     * and null is what makes the next start run a fresh load.
     */
    public List<HealthTip> healthTips;

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * This constructor leaves arguments null, so setArguments must be called before a load starts,
     * because loadInBackground calls getBoolean and getString on getArguments() directly.
     */
    public HealthTipsLoader(Context context) {
        super(context);

        this.context = context;

        dao = new HealthTipsDAO(context);
    }

    /**
     * A null args becomes an empty Bundle, which makes loadInBackground fall through to
     * dao.getAll. With showDialog false the dialog field stays null and no dismissal is posted
     * later.
     */
    public HealthTipsLoader(Context context, Bundle args, FragmentManager fm, boolean showDialog) {
        super(context);

        this.context = context;

        dao = new HealthTipsDAO(context);

        if (args == null)
            arguments = new Bundle();
        else
            arguments = args;

        if (showDialog)
        {
            Resources res = context.getResources();

            dialog = new DownloadProgressDialog(res.getString(R.string.Loading_data), "");
            dialog.show(fm, "loading_dialog");
        }
    }

    /**
     * takeContentChanged() is evaluated first and clears the changed flag on every start. Cached
     * tips are delivered before any reload, so the list shows old data while new data loads.
     */
    protected void onStartLoading(){
        // Deliver any previously loaded data immediately.
        if (healthTips != null)
        {
            // Notify of the new data so the list can be refreshed
            deliverResult(healthTips);
        }

        // Notes if data changed. If data changed we need to reload the list
        // Also if no data is present, we must load the data.
        if (takeContentChanged() || healthTips == null)
        {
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
        // Resetting cancels any running load and drops the cached list, so the next onStartLoading
        // is forced to load again.
        super.onReset();

        onStopLoading();

        healthTips = null;
    }

    @Override
    public List<HealthTip> loadInBackground() {
        healthTips = new LinkedList<>();

        List<HealthTip> tips = null;
        // getTipsAsStream returns null on an IOException, and parseTips passes that null through.
        // The update below therefore runs only when at least one entry was actually parsed.
        InputStream inputStream = getTipsAsStream();

        tips = parseTips(inputStream);

        if (tips != null && tips.size() > 0)
            updateLocalTips(tips);

        // Search takes precedence over category. For example, search=true with category "x"
        // queries only by the query string. A missing or empty category falls through to all tips.
        if (getArguments().getBoolean("search"))
        {
            healthTips = dao.getBySearchString(getArguments().getString("query"), Draveren.getLang());
        } else if (!TextUtils.isEmpty(getArguments().getString("category"))){
            healthTips = dao.getByCategory(getArguments().getString("category"), Draveren.getLang());
        } else {
            healthTips = dao.getAll(Draveren.getLang());
        }

        if (dialog != null) {
            // the dialog is a fragment with views, so it is dismissed on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }

        return healthTips;
    }

    /**
     * The "&last_version=" parameter is added only when a tips_version is stored and the local
     * table has rows. For example, version "12" with 5 rows appends "&last_version=12", while an
     * empty table requests the full list. The whole body is copied into a ByteArrayInputStream, so
     * the connection can be disconnected in finally before parsing starts.
     */
    private InputStream getTipsAsStream() {
        // Define theses objects in the scope of the try statement, for use in the finally statement
        HttpURLConnection httpURLConnection = null;

        InputStream is = null;

        try {
            // Create URL path to access the relevant resources
            SharedPreferences settings = context.getSharedPreferences("versions", Context.MODE_PRIVATE);
            String curVersion = settings.getString("tips_version", "");

            int localCount = dao.getCount();

            String param = "";

            if (curVersion.length() > 0 && localCount > 0)
                param = "&last_version=" + curVersion;

            URL url = new URL(context.getResources().getString(R.string.health_tips_list) + param);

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
     * Returns null for a null stream, and also when the parser throws one of the three caught
     * exceptions. Other runtime exceptions from the parser are not caught here.
     */
    private List<HealthTip> parseTips(InputStream stream) {
        List<HealthTip> tips = null;

        if (stream != null)
        {
            HealthTipsParser parser = new HealthTipsParser(context);

            try {
                tips = parser.parse(stream);
            } catch (XmlPullParserException | IOException | ParseException e) {
                Log.w("DRAVEREN", "Cannot parse XML. Maybe it's empty or has wrong format.");
            }
        }

        return tips;
    }

    /**
     * Every change is applied through the db handle passed to the callback, and not through the
     * DAO's own connection.
     */
    private void updateLocalTips(final List<HealthTip> tips) {
        dao.callInTransaction(new HealthTipsDAO.Callable() {
            @Override
            public void call(SQLiteDatabase db) {
                for (HealthTip tip : tips)
                {
                    // Status values are compared exactly. Any other status, for example
                    // "unchanged", leaves the local row alone. A "modified" status acts as an
                    // insert-or-update keyed by id and language.
                    if (tip.getStatus().equals("modified"))
                    {
                        HealthTip oldTip = dao.getByIdAndLang(db, tip.getId(), tip.getLang());

                        if (oldTip != null)
                        {
                            // A cached image file is removed only when its name changed. This
                            // keeps a still-used image in the cache and drops one that no longer
                            // has a reference.
                            if (!oldTip.getImage().equals(tip.getImage())) {
                                Draveren.fileCache.removeImage("tips", oldTip.getImage());
                            }

                            if (!oldTip.getImageDetail().equals(tip.getImageDetail())) {
                                Draveren.fileCache.removeImage("tips", oldTip.getImageDetail());
                            }

                            dao.update(db, tip);
                        } else {
                            dao.create(db, tip);
                        }
                    } else if (tip.getStatus().equals("deleted")) {
                        // The old row is read before deleting so its two cached images can be
                        // removed. If no local row exists, only the delete call runs.
                        HealthTip listTip = dao.getByIdAndLang(db, tip.getId(), tip.getLang());

                        if (listTip != null) {
                            Draveren.fileCache.removeImage("tips", listTip.getImage());
                            Draveren.fileCache.removeImage("tips", listTip.getImageDetail());
                        }

                        dao.delete(db, tip.getId(), tip.getLang());
                    }
                }
            }
        });
    }
}
