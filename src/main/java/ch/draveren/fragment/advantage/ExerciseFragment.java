/*
 * Builds the exercise menu by inserting four tappable entries, with separator lines between them,
 * into the exerciseQuickActions layout. Each entry asks the activity's tabManager to open its
 * screen with no arguments.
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

public class ExerciseFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exercise, container, false);

        Resources res = getResources();

        // Children are added at explicit indices 0 to 6, with entries at even positions and
        // separators at odd ones.
        LinearLayout quickActions = (LinearLayout) view.findViewById(R.id.exerciseQuickActions);

        // getListItemView and getLine are inherited from BaseFragment. Each listener casts the
        // activity to Draveren to reach tabManager.
        quickActions.addView(
                getListItemView(quickActions, res.getString(R.string.Courses_on_offer), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Draveren) ExerciseFragment.this.getActivity()).tabManager.navigateTo(CoursesFragment.class, "courses", null);
                    }
                }), 0);
        quickActions.addView(getLine(), 1);

        quickActions.addView(
                getListItemView(quickActions, res.getString(R.string.Fitness_centres), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Draveren) ExerciseFragment.this.getActivity()).tabManager.navigateTo(FitnessCentersFormFragment.class, "fitness_centers", null);
                    }
                }), 2);
        quickActions.addView(getLine(), 3);

        quickActions.addView(
                getListItemView(quickActions, res.getString(R.string.Dance_instructors), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Draveren) ExerciseFragment.this.getActivity()).tabManager.navigateTo(DanceFormFragment.class, "dance_form", null);
                    }
                }), 4);
        quickActions.addView(getLine(), 5);

        // The last entry has no separator after it, so the list ends at index 6.
        quickActions.addView(
                getListItemView(quickActions, res.getString(R.string.sports_associations), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Draveren) ExerciseFragment.this.getActivity()).tabManager.navigateTo(SportAssociationsFragment.class, "sport", null);
                    }
                }), 6);

        return view;
    }

}
