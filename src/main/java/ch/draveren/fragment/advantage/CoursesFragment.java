/*
 * Shows a course page from an HTML file bundled in the assets, chosen by the language that
 * Draveren.getLang() returns. Above the page, a quick-action row leads to TherapistsFormFragment.
 */
package ch.draveren.fragment.advantage;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class CoursesFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.courses, container, false);

		Resources res = getResources();
		WebView webView = (WebView) v.findViewById(R.id.webView);
		// The file name is built from the language code. If getLang() returns "xx", the page
		// loaded is html/kursangebote_xx.html from the app's assets.
		webView.loadUrl("file:///android_asset/html/kursangebote_" + Draveren.getLang() + ".html");

		LinearLayout quickActions = (LinearLayout) v.findViewById(R.id.quickActions);
		// Index 0 puts this row first in quickActions, ahead of any children the layout already
		// contains.
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Therapists), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((Draveren) getActivity()).tabManager.navigateTo(TherapistsFormFragment.class, "therapists", null);
			}
		}), 0);

		return v;
	}
}
