/*
 * Shows a single offer that arrives in the arguments under "offer". The offer's web page is loaded
 * into a JavaScript-enabled WebView, and the progress bar is swapped for the page once loading
 * finishes. Links inside the page are routed: mailto: goes to sendEmail, http(s) opens in an
 * external viewer, and anything else loads in the WebView itself. Four buttons act on the same
 * offer: save it to the pick list, email it, share it through FacebookUtil, or tweet it.
 */
package ch.draveren.fragment.advantage;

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
import android.widget.Toast;

import ch.draveren.BaseFragment;
import ch.draveren.FacebookUtil;
import ch.draveren.R;
import ch.draveren.db.PickListDAO;
import ch.draveren.domain.Offer;

public class Active4LifeDetailsFragment extends BaseFragment
{
  private Offer offer;
  private PickListDAO pickListDAO;
  private WebView webView;
  private ProgressBar loading;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.offer_details, container, false);

    // Precondition: the arguments hold an Offer under "offer", as Active4LifeListFragment's item
    // click puts it there.
    offer = (Offer) getArguments().getSerializable("offer");

    pickListDAO = new PickListDAO(getActivity());

    loading = (ProgressBar) v.findViewById(R.id.loading);

    webView = (WebView) v.findViewById(R.id.webView);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.getSettings().setJavaScriptEnabled(true);
    // The full address is the draveren_host string followed by the offer's page URL. The send,
    // share and tweet buttons build the same address.
    webView.loadUrl(getActivity().getResources().getString(R.string.draveren_host) + offer.getPageUrl());
    webView.setWebViewClient(new WebViewClient()
    {
      // Returning true tells the WebView not to load the URL itself. Any URL starting with "http"
      // also covers https. A URL that is null or has another scheme returns false, so the WebView
      // loads it.
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        boolean handled = true;
        if (url != null && url.startsWith("mailto:"))
        {
          // The scheme prefix is removed and surrounding spaces are trimmed, leaving the bare
          // recipient. Subject and body are passed empty.
          String email = url.replaceFirst("mailto:", "").trim();
          sendEmail(email, "", "");
        }
        else if (url != null && url.startsWith("http"))
        {
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else
        {
          handled = false;
        }
        return handled ;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        // Called when the page has loaded: the progress bar disappears and the WebView is shown in
        // its place.
        loading.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
      }
    });

    TextView saveBtn = (TextView) v.findViewById(R.id.saveBtn);
    saveBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Only the offer id is stored, tagged with the type "offer". Each press calls create
        // again.
        pickListDAO.create(offer.getId(), "offer");
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.offer_saved), Toast.LENGTH_LONG);
        toast.show();
      }
    });

    TextView sendBtn = (TextView) v.findViewById(R.id.sendBtn);
    sendBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A null recipient is passed. The body is the summary and text joined by a space, then
        // "<br>" and the absolute page address.
        sendEmail(null, offer.getTitle(), offer.getSummary() + " " + offer.getText() + "<br>" + getActivity().getResources().getString(R.string.draveren_host) + offer.getPageUrl());
      }
    });

    TextView shareBtn = (TextView) v.findViewById(R.id.shareBtn);
    shareBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String host = getActivity().getResources().getString(R.string.draveren_host);
        FacebookUtil.share(getActivity(), offer.getTitle(), offer.getText(), host + offer.getPageUrl(), offer.getImage());
      }
    });

    TextView tweetBtn = (TextView) v.findViewById(R.id.tweetBtn);
    tweetBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        tweet(offer.getTitle(), getActivity().getResources().getString(R.string.draveren_host) + offer.getPageUrl());
      }
    });

    return v;
  }
}
