/*
 * Shows a picked offer's web page in a WebView and offers send, share and tweet actions built from
 * that offer. The Offer arrives serialized under the "offer" argument, which PickListFragment
 * supplies. A progress bar stays in place until the page finishes loading, then the WebView is
 * shown. Each button handler reads the offer field and builds its text and page address when
 * clicked.
 */
package ch.draveren.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.FacebookUtil;
import ch.draveren.R;
import ch.draveren.domain.Offer;

public class PickedOfferFragment extends BaseFragment {

	private Offer offer;
	private ProgressBar loading;
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.picked_offer, container, false);

		offer = (Offer) getArguments().getSerializable("offer");

		loading = (ProgressBar) view.findViewById(R.id.loading);
		webView = (WebView) view.findViewById(R.id.webView);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page address is the draveren_host string followed by the offer's page path. Send, share
		// and tweet build the same address.
		webView.loadUrl(getActivity().getResources().getString(R.string.draveren_host) + offer.getPageUrl());
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Swaps the progress bar for the page once loading has finished.
				loading.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});

		// send
		TextView sendBtn = (TextView) view.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The mail body joins the summary, the text, a "<br>" break and the page address;
				// the first argument is passed as null.
				sendEmail(null, offer.getTitle(), offer.getSummary() + " " + offer.getText() + "<br>"
						+ getActivity().getResources().getString(R.string.draveren_host) + offer.getPageUrl());
			}
		});

		// share fb
		TextView shareBtn = (TextView) view.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String host = getActivity().getResources().getString(R.string.draveren_host);
				// Facebook gets only the offer text as the description, without the summary, plus
				// the page address and the image.
				FacebookUtil.share(getActivity(), offer.getTitle(), offer.getText(), host + offer.getPageUrl(),
						offer.getImage());
			}
		});

		// Tweet
		TextView tweetBtn = (TextView) view.findViewById(R.id.tweetBtn);
		tweetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tweet carries only the title and the page address.
				tweet(offer.getTitle(), getActivity().getResources().getString(R.string.draveren_host)
						+ offer.getPageUrl());
			}
		});

		return view;
	}

}
