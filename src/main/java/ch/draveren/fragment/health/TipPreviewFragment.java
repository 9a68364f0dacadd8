/*
 * Shows a preview of the HealthTip passed as "tip": its detail image, title, HTML summary and HTML
 * text, with actions to read more, save, email, share and tweet. Read-more opens the details
 * fragment with the same arguments. Save records the tip id through PickListDAO. The sharing
 * buttons combine the tip's HTML with the page address, built from the host resource and the tip's
 * page URL.
 */
package ch.draveren.fragment.health;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.draveren.BaseFragment;
import ch.draveren.FacebookUtil;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.db.PickListDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.helper.FileCache;

public class TipPreviewFragment extends BaseFragment {
	private HealthTip tip;
	private PickListDAO pickListDAO;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tip_preview, container, false);
		tip = (HealthTip) getArguments().getSerializable("tip");
		// The DAO is created per view and is used only by the save button.
		pickListDAO = new PickListDAO(getActivity());

		TextView title = (TextView) view.findViewById(R.id.tipTitle);
		title.setText(title.getText() + ": " + tip.getTitle());

		ImageView bigImage = (ImageView) view.findViewById(R.id.tip_image_big);
		// The shared file cache loads the detail image under the "tips" key, with no size
		// adjustment.
		Draveren.fileCache.displayImage(tip.getImageDetail(), "tips", bigImage,FileCache.AdjustType.NONE);

		TextView titlePreview = (TextView) view
				.findViewById(R.id.tip_preview_title);
		titlePreview.setText(tip.getTitle());

		WebView summary = (WebView) view.findViewById(R.id.tip_preview_summary);
		// No base URL and no history URL are given; the string is rendered as UTF-8 HTML.
		summary.loadDataWithBaseURL(null, tip.getSummary(), "text/html",
				"utf-8", null);

		WebView text = (WebView) view.findViewById(R.id.tip_preview_text);
		String txt = tip.getText();
		text.loadDataWithBaseURL(null, txt, "text/html", "utf-8", null);

		TextView readMore = (TextView) view.findViewById(R.id.tip_read);
		readMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(
						TipDetailsFragment.class, "healthtip_details",
						getArguments());
			}
		});

		TextView saveBtn = (TextView) view.findViewById(R.id.saveTipBtn);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the tip id with the type "tip", then confirms with a long toast.
				pickListDAO.create(tip.getId(), "tip");
				Toast toast = Toast.makeText(getActivity()
						.getApplicationContext(), getResources().getString(
						R.string.tip_saved), Toast.LENGTH_LONG);
				toast.show();
			}
		});

		TextView sendBtn = (TextView) view.findViewById(R.id.sendTipBtn);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The body is summary, a space, the text, a line break and the page address; the
				// attachment is the cached file for getImage, not the detail image shown above.
				sendEmail(null, tip.getTitle(), tip.getSummary() + " "
						+ tip.getText() + "<br>"
						+ getActivity().getResources().getString(R.string.draveren_host)
						+ tip.getPageUrl(), Draveren.fileCache.getFile(tip.getImage(), "tips"));
			}
		});

		TextView shareBtn = (TextView) view.findViewById(R.id.shareTipBtn);
		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String host = getActivity().getResources().getString(
						R.string.draveren_host);
				// Shares the title, the summary and text separated by two line breaks, the page
				// address and the image reference.
				FacebookUtil.share(getActivity(), tip.getTitle(),
						tip.getSummary() + "<br><br>" + tip.getText(), host
								+ tip.getPageUrl(), tip.getImage());
			}
		});

		TextView tweetBtn = (TextView) view.findViewById(R.id.tweetTipBtn);
		tweetBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tweet carries only the title and the page address, without any HTML content.
				tweet(tip.getTitle(),
						getActivity().getResources().getString(R.string.draveren_host)
								+ tip.getPageUrl());
			}
		});

		return view;
	}
}
