/*
 * Lists the offers that OffersLoader returns for this fragment's arguments, sorted newest first on
 * arrival. Three toggle buttons work as a radio group that re-sorts the same list by title,
 * distance or date. Tapping a row opens Active4LifeDetailsFragment with that row's offer. An empty
 * result shows a dialog that goes back. When the "getLocation" preference is off, a toast appears
 * but the list is still shown.
 */
package ch.draveren.fragment.advantage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.OffersAdapter;
import ch.draveren.domain.Offer;
import ch.draveren.task.OffersLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Active4LifeListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Offer>>, View.OnClickListener
{
  private OffersAdapter adapter;

  private ToggleButton azBtn;
  private ToggleButton kmBtn;
  private ToggleButton catBtn;

  private ListView listView;

  /**
   * Set only in onLoadFinished and sorted in place by reloadList. The adapter and the item click
   * both index into this list, so a row position always matches the current sort.
   */
  private List<Offer> offers;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.offers_list, container, false);

    // Runs on every view creation. The adapters built later are given getMostRecentLocation().
    getLocation();

    azBtn = (ToggleButton) v.findViewById(R.id.az);
    kmBtn = (ToggleButton) v.findViewById(R.id.km);
    catBtn = (ToggleButton) v.findViewById(R.id.cat);

    azBtn.setOnClickListener(this);
    kmBtn.setOnClickListener(this);
    catBtn.setOnClickListener(this);

    listView = (ListView) v.findViewById(R.id.listView);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Loader id 0 is reused by initLoader if it already exists, so the list is not fetched again
    // when the fragment is recreated.
    getLoaderManager().initLoader(0, savedInstanceState, this);
  }

  @Override
  public Loader<List<Offer>> onCreateLoader(int id, Bundle args)
  {
    // These arguments are the ones set by whoever navigated here. From the categories screen that
    // is a "category", a "search"/"query" pair, or null for "show all".
    return new OffersLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager());
  }

  @Override
  public void onLoadFinished(Loader<List<Offer>> loader, List<Offer> data)
  {
    Resources res = getResources();
    if (data.size() == 0)
    {
      new AlertDialog.Builder((Draveren) getActivity()).setTitle(res.getString(R.string.app_name)).setMessage(res.getString(R.string.no_data)).setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          ((Draveren) getActivity()).tabManager.goBack();
        }
      }).show();
    }
    else
    {
      // The preference defaults to true, so the toast appears only when it has been explicitly set
      // to false.
      boolean getLocation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("getLocation", true);
      if (!getLocation)
      {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG);
        toast.show();
      }
      offers = data;

      // Multiplying by -1 reverses the order of getCreatedOn().compareTo, so the most recent offer
      // comes first.
      Collections.sort(offers, new Comparator<Offer>()
      {
        public int compare(Offer lhs, Offer rhs)
        {
          return lhs.getCreatedOn().compareTo(rhs.getCreatedOn()) * -1;
        }
      });

      // The last argument is true only for this first load; reloadList passes false.
      adapter = new OffersAdapter(getActivity(), offers, R.layout.offer_list_row, getMostRecentLocation(), true);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          Bundle b = new Bundle();
          // The offer is put in the bundle under "offer", the key Active4LifeDetailsFragment
          // reads.
          b.putSerializable("offer", offers.get(position));
          ((Draveren) getActivity()).tabManager.navigateTo(Active4LifeDetailsFragment.class, "offers_details", b);
        }
      });
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Offer>> loader)
  {

  }

  /**
   * Each toggle, when checked, clears the other two and re-sorts. If the user taps the button that
   * is already on, it has just turned itself off, so it is checked again and one sort always stays
   * selected. Calling setChecked in code does not trigger this listener, so clearing the other
   * buttons does not call back in here.
   */
  @Override
  public void onClick(View v)
  {
    // The ToggleButton has already flipped its own state before this runs. Tapping an unchecked
    // "km" gives on == true, which clears "az" and "cat" and sorts by distance.
    boolean on = ((ToggleButton) v).isChecked();
    switch (v.getId())
    {
      case R.id.az:
        if (on)
        {
          kmBtn.setChecked(false);
          catBtn.setChecked(false);
          reloadList("az");
        }
        else
        {
          ((ToggleButton) v).setChecked(true);
        }
        break;
      case R.id.km:
        if (on)
        {
          azBtn.setChecked(false);
          catBtn.setChecked(false);
          reloadList("km");
        }
        else
        {
          ((ToggleButton) v).setChecked(true);
        }
        break;
      case R.id.cat:
        if (on)
        {
          kmBtn.setChecked(false);
          azBtn.setChecked(false);
          reloadList("cat");
        }
        else
        {
          ((ToggleButton) v).setChecked(true);
        }
        break;
    }
  }

  /**
   * Does nothing until onLoadFinished has set offers. Sorts the shared list in place and then
   * rebuilds the adapter. "cat" uses the same newest-first date order as the first load.
   */
  private void reloadList(String type)
  {
    // Not one branch matches on a type other than "az", "km" or "cat". The adapter is then rebuilt
    // over the list in its current order.
    if (offers == null)
      return;
    if (type.equals("az"))
    {
      Collections.sort(offers, new Comparator<Offer>()
      {
        public int compare(Offer lhs, Offer rhs)
        {
          // String.compareTo is case-sensitive, so uppercase titles sort before lowercase ones:
          // "Zoo" comes before "apple".
          return lhs.getTitle().compareTo(rhs.getTitle());
        }
      });
    }
    if (type.equals("km"))
    {
      Collections.sort(offers, new Comparator<Offer>()
      {
        public int compare(Offer lhs, Offer rhs)
        {
          // Sorts in ascending order, so the nearest offer comes first.
          return lhs.getDistance().compareTo(rhs.getDistance());
        }
      });
    }
    if (type.equals("cat"))
    {
      Collections.sort(offers, new Comparator<Offer>()
      {
        public int compare(Offer lhs, Offer rhs)
        {
          return lhs.getCreatedOn().compareTo(rhs.getCreatedOn()) * -1;
        }
      });
    }

    // The old adapter is replaced rather than notified, so the ListView is rebound to the
    // re-sorted list.
    adapter = new OffersAdapter(getActivity(), offers, R.layout.offer_list_row, getMostRecentLocation(), false);
    listView.setAdapter(adapter);
  }
}
