/*
 * Shows the full web page of the HealthTip passed as "tip", with a progress bar until the page
 * finishes loading. Links starting with "http" open in another app through a VIEW intent instead
 * of inside the WebView.
 */
package ch.draveren.fragment.health;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.domain.HealthTip;

public class TipDetailsFragment extends BaseFragment {
	private WebView webView;
	private ProgressBar loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tip_details, container, false);
		// Requires an arguments bundle holding a HealthTip under "tip".
		HealthTip tip = (HealthTip) getArguments().getSerializable("tip");

		TextView title = (TextView) view.findViewById(R.id.tipTitle);
		title.setText(title.getText() + ": " + tip.getTitle());

		loading = (ProgressBar) view.findViewById(R.id.loading);

		webView = (WebView) view.findViewById(R.id.tip_details_view);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		// The address is the host string resource followed by the tip's page URL.
		webView.loadUrl(getActivity().getResources().getString(R.string.draveren_host)
				+ tip.getPageUrl());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Once the page finishes loading, the progress bar is removed and the WebView is
				// shown in its place.
				loading.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading http and https links itself; other
				// schemes return false and load in place.
				if (url != null && url.startsWith("http")) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else {
					return false;
				}
			}
		});

		return view;
	}
}
