/*
 * Lists offers with a distance from an optional location, optionally sorted nearest first. The
 * constructor stores a haversine distance on each offer. If asked, it sorts the caller's list by
 * that distance, then copies the list into the array getView reads by position. Each row gets the
 * offer's image through the app-wide file cache, the title, the summary rendered from HTML, and
 * the distance text, or "-" when no location was given.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.Offer;
import ch.draveren.helper.FileCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OffersAdapter extends BaseAdapter {
    private Activity activity;
    private Offer[] data;
    private int rowLayout;
    /**
     * May be null. It then zeroes every distance and makes the distance text "-".
     */
    private Location location;
    private static LayoutInflater inflater = null;

    public OffersAdapter(Activity a, List<Offer> d, int rowLayout, Location location, boolean sortByDistance) {
        activity = a;
        // Rebuilt at the end of the constructor after the optional sort, so getView sees the final
        // order.
        data = d.toArray(new Offer[d.size()]);
        this.rowLayout = rowLayout;
        this.location = location;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Distances must be set before the sort, since the comparator reads them from each offer.
        for (Offer o : d) {
            o.setDistance(getDistance(o.getAddress().getLatitude(), o.getAddress().getLongitude()));
        }

        // Sorts nearest first. Collections.sort is stable, so without a location all distances are
        // 0 and the input order stays as it was.
        if (sortByDistance) {
            Collections.sort(d, new Comparator<Offer>() {
                public int compare(Offer lhs, Offer rhs) {
                    return lhs.getDistance().compareTo(rhs.getDistance());
                }
            });
        }

        // Taken after sorting so positions follow the sorted order.
        data = d.toArray(new Offer[d.size()]);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(rowLayout, null);
        }

        Offer item = data[position];

        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView summary = (TextView) vi.findViewById(R.id.summary);
        ImageView image = (ImageView) vi.findViewById(R.id.image);
        TextView distance = (TextView) vi.findViewById(R.id.distance);

        // Uses the "offers" key and AdjustType.ALL, unlike the tips adapter, which passes no
        // adjust type.
        Draveren.fileCache.displayImage(item.getImage(), "offers", image, FileCache.AdjustType.ALL);

        title.setText(item.getTitle());
        summary.setText(Html.fromHtml(item.getSummary()));
        // Gives "-" in every row when no location was supplied.
        distance.setText(getDistanceStr(item.getDistance()));

        return vi;
    }

    /**
     * Haversine distance formula
     * @param lat2 lat
     * @param lon2 lon
     * @return distance in km, 0 without a location
     */
    private double getDistance(Double lat2, Double lon2) {
        // Zero for each offer when there is no location to measure from.
        if (location == null) {
            return 0;
        }

        double lat1, lon1;
        lat1 = location.getLatitude();
        lon1 = location.getLongitude();
        // Mean Earth radius, so d is in kilometres.
        double R = 6371; // km
        double dLat = radians(lat2 - lat1);
        double dLon = radians(lon2 - lon1);

        lat1 = radians(lat1);
        lat2 = radians(lat2);

        // Example: a point one degree of longitude away on the equator gives a ≈ 7.615e-5 and c ≈
        // 0.017453, so d ≈ 111.19 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1)
                * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return d;
    }

    private String getDistanceStr(double distance) {
        // Two decimals plus " Km", for example "2.50 Km". The decimal separator follows the
        // default locale.
        return location == null ? "-" : String.format("%1$.2f", distance) + " Km";
    }

    private double radians(double a) {
        return Math.PI * a / 180.0;
    }
}
