/*
 * Fills the fitness layout's quick-action container with three rows separated by lines: nutrition,
 * exercise and relaxation. Each row opens its fragment through the activity's tabManager.
 */
package ch.draveren.fragment.advantage;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class FitnessFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fitness, container, false);
		final Resources res = getResources();
		
		// Explicit indices 0 to 4 insert the three rows and two lines, alternating, at the top of
		// the container, ahead of any children it already declares in XML.
		LinearLayout fitnessQuickActions = (LinearLayout) view.findViewById(R.id.fitnessQuickActions);
		fitnessQuickActions.addView(getListItemView(fitnessQuickActions, res.getString(R.string.Nutrition), res.getDrawable(R.drawable.ernahrung), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(NutritionFragment.class, "nutrition", null);
			}
		}), 0);
		fitnessQuickActions.addView(getLine(), 1);
		fitnessQuickActions.addView(getListItemView(fitnessQuickActions, res.getString(R.string.Exercise), res.getDrawable(R.drawable.bewenung), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(ExerciseFragment.class, "exercise", null);
			}
		}), 2);
		fitnessQuickActions.addView(getLine(), 3);
		fitnessQuickActions.addView(getListItemView(fitnessQuickActions, res.getString(R.string.Relaxation), res.getDrawable(R.drawable.entspannung), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(RelaxationFragment.class, "relaxation", null);
			}
		}), 4);

		return view;
	}
}
