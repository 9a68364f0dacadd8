package ch.draveren.fragment.health;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class EmergencyABCDFragment extends BaseFragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
	        View view = inflater.inflate(R.layout.emergency_abcd, container, false);
	        WebView webView = (WebView)view.findViewById(R.id.abcdWebView);
	        // The page is picked by language code, so every language Draveren.getLang() can return
	        // needs its own notfallsABCD HTML asset.
	        webView.loadUrl("file:///android_asset/html/notfallsABCD_"+Draveren.getLang()+".html");
	        return view;
		
	}
 

}
