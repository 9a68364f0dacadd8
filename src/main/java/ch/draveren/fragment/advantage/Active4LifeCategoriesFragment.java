/*
 * Shows a menu of offer categories and a search field, and sends the user on to
 * Active4LifeListFragment. When the activity is created, the fragment starts loader 0 and takes a
 * dim wake lock, which is released when the results arrive. An empty result shows a dialog whose
 * button goes back. Otherwise the menu gets a "show all" row and then one row per distinct
 * non-empty category, with divider lines between rows. A category row passes its name under
 * "category". Pressing Enter in the search field sends the text under "query", with "search" set
 * to true.
 */
package ch.draveren.fragment.advantage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.Offer;
import ch.draveren.task.OffersLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Active4LifeCategoriesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Offer>>
{
  /**
   * Assigned in onCreateView and read by the key listener when a search is sent.
   */
  private EditText searchOffers;
  private PowerManager.WakeLock wakeLock;

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Loader id 0: initLoader reuses a loader that already exists under this id, so a recreated
    // fragment gets the earlier loader's results again instead of starting a new load.
    getLoaderManager().initLoader(0, savedInstanceState, this);
    // The dim-screen wake lock keeps the screen on while offers load. It is released in
    // onLoadFinished, or in onDestroy when the user leaves first.
    wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Active4LifeCategoriesFragment");
    wakeLock.acquire();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (wakeLock.isHeld())
      wakeLock.release();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.offer_categories, container, false);

    searchOffers = (EditText) v.findViewById(R.id.searchOffers);
    // Only the key-down event of Enter or D-pad centre is consumed. It hides the soft keyboard and
    // then runs the search. Every other key returns false, so ordinary typing still reaches the
    // field.
    searchOffers.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
          switch (keyCode)
          {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
              InputMethodManager imm = (InputMethodManager)((Draveren) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(searchOffers.getWindowToken(), 0);
              search(searchOffers.getText().toString());
              return true;
          }
        }
        return false;
      }
    });

    return v;
  }

  private void search(String query)
  {
    // An empty field does nothing beyond hiding the keyboard. There is no trimming, so a query of
    // only spaces has a length above zero and is still sent.
    if (query.length() > 0)
    {
      Bundle b = new Bundle();
      b.putBoolean("search", true);
      b.putString("query", query);
      ((Draveren) getActivity()).tabManager.navigateTo(Active4LifeListFragment.class, "offers_search", b);
    }
  }

  @Override
  public Loader<List<Offer>> onCreateLoader(int id, Bundle args)
  {
    // The args from initLoader are ignored, and the loader is built from this fragment's own
    // arguments. The application context outlives the activity, so the loader does not hold on to
    // it.
    return new OffersLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager());
  }

  @Override
  public void onLoadFinished(Loader<List<Offer>> loader, List<Offer> data)
  {
    // Pairs with the acquire in onActivityCreated. A retained loader may report twice after a
    // rotation, and the lock is released once.
    if (wakeLock.isHeld())
      wakeLock.release();

    Resources res = getResources();

    // With no offers no menu is built, and the dialog's single button leaves the screen through
    // the tab manager.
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
      fillMenu(data);
    }
  }

  private void fillMenu(List<Offer> data)
  {
    // Rows are appended to this container, so each call adds to whatever rows are already there.
    LinearLayout categories = (LinearLayout) getView().findViewById(R.id.categories);

    // The set drops duplicate and empty categories. Offers in categories "A", "B", "A" and "" give
    // two rows. Rows appear in HashSet iteration order, not in list or alphabetical order.
    Set<String> catSet = new HashSet<String>();

    for (Offer offer : data)
    {
      if (!TextUtils.isEmpty(offer.getCategory()))
      {
        catSet.add(offer.getCategory());
      }
    }

    // The "show all" row navigates with a null bundle, so no category is passed to the list.
    categories.addView(getListItemView(categories, getActivity().getResources().getString(R.string.show_all_offers), new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((Draveren) getActivity()).tabManager.navigateTo(Active4LifeListFragment.class, "active4life_list", null);
      }
    }));
    // This divider is always added. When there are no categories, it ends up as the last row.
    categories.addView(getLine());
    int index = 0;
    for (String categoryName: catSet)
    {
      // A final copy is needed so the anonymous click listener can capture the name.
      final String catName = categoryName;
      categories.addView(getListItemView(categories, categoryName, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Bundle b = new Bundle();
          b.putString("category", catName);
          ((Draveren) getActivity()).tabManager.navigateTo(Active4LifeListFragment.class, "active4life_list", b);
        }
      }));
      // A divider goes after every category except the last. With 3 categories, a divider follows
      // index 0 and index 1 but not index 2.
      if (index < catSet.size() - 1)
      {
        categories.addView(getLine());
      }
      index++;
    }
  }

  /**
   * The menu rows keep no reference to the loader's list, so there is nothing to drop here.
   */
  @Override
  public void onLoaderReset(Loader<List<Offer>> loader)
  {

  }
}
