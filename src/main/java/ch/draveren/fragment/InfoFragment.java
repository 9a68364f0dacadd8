/*
 * Shows an information page loaded from a bundled HTML asset chosen by the current language. It
 * also adds two buttons that start an email and a phone call through helpers inherited from
 * BaseFragment.
 */
package ch.draveren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class InfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info, container, false);
        WebView webView = (WebView)view.findViewById(R.id.webView);
        // The file name comes from Draveren.getLang(); "de" gives info_de.html. An asset file must
        // exist for every language value returned.
        webView.loadUrl("file:///android_asset/html/info_" + Draveren.getLang() + ".html");

        // Both buttons must exist in R.layout.info, or setting their listeners fails with a
        // NullPointerException.
        Button sendBtn = (Button) view.findViewById(R.id.sendBtn);
        Button callBtn = (Button) view.findViewById(R.id.callBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two empty strings are passed unchanged to the inherited sendEmail.
                sendEmail("contact@mail.example", "", "");
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is given twice, once without spaces and once with spacing and a plus
                // sign.
                makeCall("0041555010100", "+41 55 501 01 00");
            }
        });

        return view;
    }

}
