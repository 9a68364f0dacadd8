/*
 * Inflates asset_page and loads its WebView from a bundled HTML file chosen by language each time
 * the view is created.
 */
package ch.draveren.fragment.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

/**
 * Shows the nutrition page for the current language from assets.
 */
public class NutritionFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.asset_page, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		// The file name follows the language: a getLang() of de loads html/nutrition_de.html, so
		// each supported language needs its own file.
		webView.loadUrl("file:///android_asset/html/nutrition_" + Draveren.getLang() + ".html");
		return view;
	}
}
