/*
 * Lists health centers in an order chosen at construction. The constructor stores a distance on
 * each center, measured from the given location with the haversine formula. It then sorts the
 * caller's list, by Ort text when there is no location or by distance otherwise, and copies the
 * sorted list into the array that getView reads by position. Each row shows name, street, Ort and
 * a formatted distance, or "-" when no location was given.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.draveren.R;
import ch.draveren.domain.HealthCenter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HealthCentersAdapter extends BaseAdapter {
    private Activity activity;
    private HealthCenter[] data;
    private int rowLayout;
    private static LayoutInflater inflater = null;
    /**
     * May be null. Both getDistance and getDistanceStr check it, and the constructor picks the
     * sort order from it.
     */
    private Location location;

    public HealthCentersAdapter(Activity a, List<HealthCenter> d, int rowLayout, Location location) {
        activity = a;
        this.rowLayout = rowLayout;
        this.location = location;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Distances are stored before sorting, because the distance comparator reads them back
        // from each center.
        for (HealthCenter hc : d) {
            hc.setDistance(getDistance(hc.getAddress().getLatitude(), hc.getAddress().getLongitude()));
        }

        // Without a location every distance is 0, so rows are ordered by Ort compared from its
        // fifth character on. Each Ort needs at least four characters, or substring throws.
        if (location == null) {
            Collections.sort(d, new Comparator<HealthCenter>() {
                public int compare(HealthCenter lhs, HealthCenter rhs) {
                    String lort = lhs.getAddress().getOrt().substring(4);
                    String rort = rhs.getAddress().getOrt().substring(4);
                    return lort.compareTo(rort);
                }
            });
        }
        // sort health centers by distance
        else {
            // Ascending distance, so the nearest center comes first. Collections.sort reorders the
            // caller's own list in place.
            Collections.sort(d, new Comparator<HealthCenter>() {
                public int compare(HealthCenter lhs, HealthCenter rhs) {
                    return lhs.getDistance().compareTo(rhs.getDistance());
                }
            });
        }

        // Built after sorting, so array positions follow the sorted order.
        data = d.toArray(new HealthCenter[d.size()]);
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

        HealthCenter item = data[position];
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView street = (TextView) vi.findViewById(R.id.street);
        TextView ort = (TextView) vi.findViewById(R.id.ort);
        TextView distance = (TextView) vi.findViewById(R.id.distance);

        title.setText(item.getName());
        street.setText(item.getAddress().getStrasse());
        ort.setText(item.getAddress().getOrt());
        // Shows "-" in every row when the adapter has no location.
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
        // Returning 0 for every center keeps all distances equal when there is no position to
        // measure from.
        if (location == null) {
            return 0;
        }

        double lat1, lon1;
        lat1 = location.getLatitude();
        lon1 = location.getLongitude();
        // Mean Earth radius, which makes the result come out in kilometres.
        double R = 6371; // km
        double dLat = radians(lat2 - lat1);
        double dLon = radians(lon2 - lon1);

        lat1 = radians(lat1);
        lat2 = radians(lat2);

        // Worked example: points one degree of latitude apart on the same meridian give dLat ≈
        // 0.017453, a ≈ 7.615e-5 and c ≈ 0.017453, so d ≈ 111.19 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1)
                * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return d;
    }

    private String getDistanceStr(double distance) {
        // Two decimals in the default locale's format, so 111.19 km becomes "111.19 Km", with a
        // comma separator in some locales.
        return location == null ? "-" : String.format("%1$.2f", distance) + " Km";
    }

    private double radians(double a) {
        return Math.PI * a / 180.0;
    }
}
