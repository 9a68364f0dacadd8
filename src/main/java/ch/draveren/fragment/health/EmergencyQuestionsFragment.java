package ch.draveren.fragment.health;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

public class EmergencyQuestionsFragment extends BaseFragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
	        View view = inflater.inflate(R.layout.emergency_questions, container, false);
	        String lang = Draveren.getLang();
	        WebView webView = (WebView)view.findViewById(R.id.questionsWebView);
	        // The page is picked by language code, so each language Draveren.getLang() can return
	        // needs its own notfalls7 HTML asset.
	        webView.loadUrl("file:///android_asset/html/notfalls7_"+lang+".html");
	        return view;
		
	}

}
