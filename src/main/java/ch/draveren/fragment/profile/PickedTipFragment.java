/*
 * Shows a preview of a picked health tip, with read-more, send, share and tweet actions. The
 * HealthTip arrives serialized under the "tip" argument. onCreateView fills in the title, the
 * cached image, a summary with its markup stripped and a shortened HTML text, then wires each
 * button to read the tip field when clicked. removeTags turns the summary into plain text.
 */
package ch.draveren.fragment.profile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.FacebookUtil;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.HealthTip;
import ch.draveren.fragment.health.TipDetailsFragment;
import ch.draveren.helper.FileCache;

public class PickedTipFragment extends BaseFragment {

	private HealthTip tip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.picked_tip, container, false);

		tip = (HealthTip) getArguments().getSerializable("tip");

		// Title
		TextView title = (TextView) view.findViewById(R.id.tipTitle);
		// Appends to the label already in the layout; for example, a label "Tip" and a title
		// "Sleep well" give "Tip: Sleep well".
		title.setText(title.getText() + ": " + tip.getTitle());

		// Big image
		ImageView bigImage = (ImageView) view.findViewById(R.id.tip_image_big);
		Draveren.fileCache.displayImage(tip.getImageDetail(), "tips", bigImage, FileCache.AdjustType.NONE);

		// Details
		TextView titlePreview = (TextView) view.findViewById(R.id.tip_preview_title);
		titlePreview.setText(tip.getTitle());

		TextView summary = (TextView) view.findViewById(R.id.tip_preview_summary);
		summary.setText(removeTags(tip.getSummary()));

		TextView text = (TextView) view.findViewById(R.id.tip_preview_text);
		String txt = tip.getText();
		// Shortened before HTML parsing; for example, a 620-character text shows its first 500
		// characters followed by "...".
		if (tip.getText().length() > 500) {
			txt = tip.getText().substring(0, 500) + "...";
		}
		text.setText(Html.fromHtml(txt));

		// Read more
		TextView readMore = (TextView) view.findViewById(R.id.tip_read);
		// Read more passes on this fragment's own arguments, so TipDetailsFragment receives the
		// same "tip" entry.
		readMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(TipDetailsFragment.class, "healthtip_details",
						getArguments());
			}
		});

		// send
		TextView sendBtn = (TextView) view.findViewById(R.id.sendTipBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The mail body joins the summary, the full text, a "<br>" break and the page
				// address.
				sendEmail(null, tip.getTitle(), tip.getSummary() + " " + tip.getText() + "<br>"
						+ getActivity().getResources().getString(R.string.draveren_host) + tip.getPageUrl());
			}
		});

		// share fb
		TextView shareBtn = (TextView) view.findViewById(R.id.shareTipBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String host = getActivity().getResources().getString(R.string.draveren_host);
				// Unlike the offer screen, Facebook gets the summary and the full text joined by
				// two breaks.
				FacebookUtil.share(getActivity(), tip.getTitle(), tip.getSummary() + "<br><br>" + tip.getText(), host
						+ tip.getPageUrl(), tip.getImage());
			}
		});

		// Tweet
		TextView tweetBtn = (TextView) view.findViewById(R.id.tweetTipBtn);
		tweetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				tweet(tip.getTitle(), getActivity().getResources().getString(R.string.draveren_host) + tip.getPageUrl());

			}
		});

		return view;
	}

	/**
	 * Repeatedly cuts out the first "<" and the first ">" after it, both included, until no
	 * complete pair is left. For example, "a<b>c</b>" becomes "ac</b>" and then "ac". A "<" with
	 * no later ">" ends the loop and stays in place, as in "x < y".
	 */
	public String removeTags(String in) {
		int index = 0;
		while (index != -1) {
			index = in.indexOf("<");
			int index2 = in.indexOf(">", index);

			if (index != -1 && index2 != -1) {
				in = in.substring(0, index).concat(in.substring(index2 + 1, in.length()));
			} else {
				// No complete tag left
				break;
			}
		}

		return in;
	}

}
