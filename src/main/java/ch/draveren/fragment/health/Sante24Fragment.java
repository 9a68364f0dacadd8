/*
 * Shows a local HTML page chosen by language in a WebView, and inserts two quick actions at the
 * top of a list: a phone call and an entry that opens the contact form fragment.
 */
package ch.draveren.fragment.health;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class Sante24Fragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sante24, container, false);

		Resources res = getResources();

		String lang = Draveren.getLang();

		final WebView webView = (WebView) view
				.findViewById(R.id.sante24WebView);

		// The asset name ends in the language code, so lang "de" loads the page whose name ends in
		// "_de.html" from the assets html folder.
		webView.loadUrl("file:///android_asset/html/draveren_" + lang + ".html");

		LinearLayout sante24QuickActions = (LinearLayout) view
				.findViewById(R.id.sante24QuickActions);

		OnClickListener callListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				makeCall("0041444048686", "+41 44 404 86 86");
			}
		};

		// Indexes 0, 1 and 2 put the call item, a separator and the message item in that order
		// ahead of any existing children.
		sante24QuickActions.addView(getListItemView(sante24QuickActions,
				res.getString(R.string.Call_sante24),
				res.getDrawable(R.drawable.call), callListener), 0);

		sante24QuickActions.addView(getLine(), 1);

		OnClickListener sendMessageListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(
						Sante24FormFragment.class, "sante24form", null);
			}
		};

		sante24QuickActions.addView(getListItemView(sante24QuickActions,
				res.getString(R.string.Send_message_to_sante24),
				res.getDrawable(R.drawable.write), sendMessageListener), 2);
		
		return view;
	}

}
