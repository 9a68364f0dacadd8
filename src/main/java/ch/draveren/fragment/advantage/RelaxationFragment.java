/*
 * Adds two text-only rows, courses on offer and therapists, with a line between them, to the top
 * of the relaxation layout's quick-action container. Each click navigates through the activity's
 * tabManager.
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

public class RelaxationFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.relaxation, container, false);
		final Resources res = getResources();
		
		LinearLayout quickActions = (LinearLayout) view.findViewById(R.id.relaxationQuickActions);
		// This getListItemView overload takes no Drawable, unlike the one FitnessFragment uses.
		// The indices 0, 1 and 2 place row, line, row ahead of any existing children.
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Courses_on_offer), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(CoursesFragment.class, "courses", null);
			}
		}), 0);
		quickActions.addView(getLine(), 1);
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Therapists), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(TherapistsFormFragment.class, "therapists", null);
			}
		}), 2);

		return view;
	}
}
