package ch.draveren.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import ch.draveren.R;
import ch.draveren.db.HealthCentersDAO;
import ch.draveren.domain.HealthCenter;
import ch.draveren.helper.DownloadProgressDialog;
import ch.draveren.parser.HealthCentersParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads health centers by first syncing the local database with the server's change list. It then
 * narrows the result by the optional "hcType" and "search"/"query" arguments.
 */
public class HealthCentersLoader extends AsyncTaskLoader<List<HealthCenter>> {

    public List<HealthCenter> healthCenters;
    private Pattern pattern;
    private Context context;
    private Bundle arguments;
    private DialogFragment dialog;

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public HealthCentersLoader(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * loadInBackground reads the arguments without a null check, so a loader built with the
     * one-argument constructor needs setArguments before it loads.
     */
    public HealthCentersLoader(Context context, Bundle args, FragmentManager fm) {
        super(context);

        this.context = context;

        if (args == null)
            arguments = new Bundle();
        else
            arguments = args;

        Resources res = context.getResources();

        // The dialog is shown when the loader is built and dismissed at the end of
        // loadInBackground.
        dialog = new DownloadProgressDialog(res.getString(R.string.Loading_data), "");
        dialog.show(fm, "loading_dialog");
    }

    /**
     * Called when the loader is started
     * */
    @Override
    protected void onStartLoading() {
        if (healthCenters != null) {
            // Deliver any previously loaded data immediately.
            // Notify of the new data so the list can be refreshed
            deliverResult(healthCenters);
        }

        // Notes if data changed. If data changed we need to reload the list
        // Also if no data is present, we must load the data.
        if (takeContentChanged() || healthCenters == null) {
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

        // With the cache cleared, the next onStartLoading forces a fresh load.
        healthCenters = null;
    }

    /*
     * Loads the healthCenters on a background thread
     */
    @Override
    public List<HealthCenter> loadInBackground() {
        // Search hits are appended to this list; without search it is replaced by the filtered
        // list.
        healthCenters = new ArrayList<>();

        List<HealthCenter> tempCenters = new ArrayList<>();

        //DAO for local operations
        HealthCentersDAO dao = new HealthCentersDAO(context);

        //try downloading new healthCenters from the webserver
        // Define theses objects in the scope of the try statement, for use in the finally statement
        HttpURLConnection httpURLConnection = null;

        try {
            // Create URL path to access the relevant resources
            SharedPreferences settings = context.getSharedPreferences("versions", Context.MODE_PRIVATE);
            String curVersion = settings.getString("hc_version", "");

            String param = "";

            // Only ask for changes since curVersion when a version is stored and the table has
            // rows. Otherwise the full list is requested, so an emptied table is refilled.
            if (curVersion.length() > 0 && dao.getCount() > 0)
                param = "&last_version=" + curVersion;

            URL url = new URL(context.getResources().getString(R.string.health_centers_list) + param);

            //establish connection to webserver
            httpURLConnection = (HttpURLConnection) url.openConnection();

            //buffer input stream from server
            InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
            // The whole body is copied into memory, so parsing works on a byte copy rather than
            // the network stream.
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
            InputStream is = new ByteArrayInputStream(baos.toByteArray());

            // a response shorter than 10 bytes carries no new content,
            // so the local healthCenters are used
            if (baos.size() < 10) {
                Log.d("SWCA", "Loading health centers from db");

                tempCenters = dao.fetchAll();
            } else {
                Log.d("SWCA", "Loading health centers from internet");

                //parse XML to java object
                HealthCentersParser parser = new HealthCentersParser(context);
                // Parses the in-memory copy, not the connection stream, which is already at its
                // end.
                tempCenters = parser.parse(is);

                // Status "modified" updates the row if the id exists and creates it otherwise.
                // "deleted" removes it. Any other status is ignored.
                for (HealthCenter hc : tempCenters) {
                    if (hc.getStatus().equals("modified")) {
                        if (dao.getByReference(hc.getId()) != null) {
                            dao.update(hc);
                        } else {
                            dao.create(hc);
                        }
                    } else if (hc.getStatus().equals("deleted")) {
                        dao.delete(hc.getId());
                    }
                }

                // The result is reread from the database, so it holds every stored center, not
                // only the received changes.
                tempCenters = dao.fetchAll();
            }
        } catch (Exception e) {
            // In case of any errors, load local healthCenters from dao, if present

            try {
                // Any failure, including a parse or database error, falls back to the stored rows.
                // If this read fails too, tempCenters keeps its last value.
                tempCenters = dao.fetchAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            e.printStackTrace();
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }

        // A missing or empty "hcType" array means no type filter.
        if (getArguments().getIntArray("hcType") != null && getArguments().getIntArray("hcType").length > 0) {
            int[] hcType = getArguments().getIntArray("hcType");
            List<HealthCenter> centersByType = new ArrayList<>();

            for (HealthCenter center : tempCenters) {
                for (int i = 0; i < hcType.length; i++) {
                    if (center.getType().equals(hcType[i])) {
                        centersByType.add(center);

                        // Stops at the first matching type so a center is added once.
                        break;
                    }
                }
            }

            tempCenters = centersByType;
        }

        // If search enabled, filter result
        if (getArguments().getBoolean("search")) {
            String query = getArguments().getString("query");
            // each word is matched as plain text, and any word may match: " a (b " becomes
            // \Qa\E|\Q(b\E
            query = Pattern.quote(query.trim()).replaceAll("\\s+", "\\\\E|\\\\Q");

            pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);

            Matcher mName;
            Matcher mMedOffer;
            Matcher mTherOffer;
            Matcher mAddress;

            for (HealthCenter center : tempCenters) {
                mName = pattern.matcher(center.getName());
                mMedOffer = pattern.matcher(center.getMedicalOffer());
                mTherOffer = pattern.matcher(center.getTherapeuticOffer());
                // Street, postcode and town are joined with spaces and searched as one string.
                mAddress = pattern.matcher(center.getAddress().getStrasse() + " " + center.getAddress().getPlz() + " " + center.getAddress().getOrt());

                // only add if match found
                // matcher name, medOffer, therOffer or address
                if (mName.find() || mMedOffer.find() || mTherOffer.find() || mAddress.find()) {
                    healthCenters.add(center);
                }
            }
        } else {
            healthCenters = tempCenters;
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

        return healthCenters;
    }
}
