/*
 * Builds a fixed screen from the conditions layout and fills its title and body from string
 * resources. Nothing is loaded or stored, so the view comes out the same each time the fragment
 * creates it.
 */
package ch.draveren.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;

/**
 * Shows the conditions of use, the same text as the dialog on first start.
 */
public class ConditionsFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conditions, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.Conditions_for_use);
		((TextView) view.findViewById(R.id.text)).setText(R.string.conditions_text);
		return view;
	}
}
