/*
 * Shows a landing screen with one button. The button opens Active4LifeCategoriesFragment through
 * the activity's tab manager, under the tag "active4life_categories".
 */
package ch.draveren.fragment.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class Active4LifeFragment extends BaseFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.active4life, container, false);
    Button active4lifeBtn = (Button) v.findViewById(R.id.active4lifeBtn);
    // A null bundle is passed, so the categories screen gets no arguments for its loader.
    active4lifeBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((Draveren)getActivity()).tabManager.navigateTo(Active4LifeCategoriesFragment.class, "active4life_categories", null);
      }
    });
    return v;
  }
}
