/*
 * Builds the health-tips menu: four fixed rows, each a map with a title and an image, are shown in
 * a list through MenuAdapter. Tapping a row asks the host activity's tabManager to open
 * HealthtipsListFragment with a category argument (none for the first row) and a distinct tag for
 * each row. Pressing Enter or the D-pad center in the search field hides the keyboard and, when
 * the text is not empty, opens the same list fragment with search arguments instead. Every
 * navigation casts getActivity() to Draveren, so the fragment must be hosted by that activity.
 */
package ch.draveren.fragment.health;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for Health Tips Menu
 *
 */
public class HealthtipsFragment extends BaseFragment {

    /*
     * (non-Javadoc)
     * @seeandroid.support.v4.app.Fragment#onCreateView(android.view.
     * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.healthtips, container, false);

        Resources res = getResources();

        // Put menu items to list
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        // Each row is a map with the same two keys, "title" for the localized text and "img" for
        // the drawable.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", res.getString(R.string.Show_All));
        item.put("img", res.getDrawable(R.drawable.tipp1));
        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("title", res.getString(R.string.Active_Tips));
        item2.put("img", res.getDrawable(R.drawable.tipp2));
        HashMap<String, Object> item3 = new HashMap<String, Object>();
        item3.put("title", res.getString(R.string.Family_Tips));
        item3.put("img", res.getDrawable(R.drawable.tipp3));
        HashMap<String, Object> item4 = new HashMap<String, Object>();
        item4.put("title", res.getString(R.string.Business_Tips));
        item4.put("img", res.getDrawable(R.drawable.tipp4));

        // The order of these add calls fixes the list positions 0 to 3 that the click switch below
        // relies on, so reordering rows means reordering the cases too.
        data.add(item);
        data.add(item2);
        data.add(item3);
        data.add(item4);

        ListView healthTipsListView = (ListView) view.findViewById(R.id.healthTipsMenuView);
        MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
        healthTipsListView.setAdapter(adapter);

        healthTipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A fresh Bundle is made for each click, and case 0 leaves it empty, so "Show All"
                // opens the list with no category argument.
                Bundle args = new Bundle();

                // Only positions 0 to 3 exist; any other position matches no case and nothing
                // happens.
                switch (position) {
                    case 0:
                        ((Draveren) getActivity()).tabManager.navigateTo(HealthtipsListFragment.class, "healthtipslist_all", args);
                        break;
                    case 1:
                        // The category values are fixed English words, separate from the localized
                        // titles shown in the rows.
                        args.putString("category", "Active");
                        ((Draveren) getActivity()).tabManager.navigateTo(HealthtipsListFragment.class, "healthtipslist_active", args);
                        break;

                    case 2:
                        args.putString("category", "Family");
                        ((Draveren) getActivity()).tabManager.navigateTo(HealthtipsListFragment.class, "healthtipslist_family", args);
                        break;
                    case 3:
                        args.putString("category", "Business");
                        ((Draveren) getActivity()).tabManager.navigateTo(HealthtipsListFragment.class, "healthtipslist_business", args);
                        break;
                }
            }
        });

        // Setup Search Tips
        final EditText searchTips = (EditText) view.findViewById(R.id.searchTips);

        searchTips.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down is handled, so the matching key-up falls through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The soft keyboard is hidden through the field's window token before
                            // the search starts.
                            InputMethodManager imm = (InputMethodManager) ((Draveren) getActivity())
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchTips.getWindowToken(), 0);

                            searchTips(searchTips.getText().toString());
                            // Returning true consumes the key, so the EditText does not also
                            // handle Enter itself.
                            return true;
                        default:
                            break;
                    }
                }

                // Other keys and all key-up events return false, so ordinary typing still reaches
                // the EditText.
                return false;
            }
        });

        return view;
    }

    /**
     * An empty query does nothing, so Enter on a blank field only hides the keyboard; otherwise
     * the list opens with search set to true and the raw query text, without any category.
     */
    private void searchTips(final String query) {

        if (query.length() > 0) {
            Bundle args = new Bundle();
            args.putBoolean("search", true);
            args.putString("query", query);

            ((Draveren) getActivity()).tabManager.navigateTo(HealthtipsListFragment.class, "healthtipslist_search", args);
        }
    }

}
