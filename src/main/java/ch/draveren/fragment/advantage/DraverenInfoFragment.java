/*
 * Shows a looping image gallery whose title, text and indicator dot follow the current page, and
 * advances it every eight seconds. Copy pages at both ends let the page-change listener and the
 * handler's change step jump silently to the real twin. A Timer thread posts to a Handler, which
 * moves the pager on the UI thread. Touching the pager or destroying the view cancels the timer.
 */
package ch.draveren.fragment.advantage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.GalleryAdapter;
import ch.draveren.fragment.service.GetConsultationFragment;

import java.util.Timer;
import java.util.TimerTask;

public class DraverenInfoFragment extends BaseFragment {
	private GalleryAdapter adapter;
	private ViewPager pager;
	TextView title;
	TextView text;
	Button consultBtn;
	
	/**
	 * Nine entries, with the real pages at 1..7; index 0 repeats i7 and index 8 repeats i1. The
	 * titles, texts and scroll arrays below follow the same layout and are indexed by pager
	 * position, so the copy pages show the same title, text and dot as their twins.
	 */
	private int[] ids = new int[] { R.drawable.i7, R.drawable.i1, R.drawable.i2, R.drawable.i3, R.drawable.i4, R.drawable.i5, R.drawable.i6, R.drawable.i7, R.drawable.i1 };
	private int[] titles = new int[] { R.string.Attractive_premiums, R.string.Comprehensive_security, R.string.Prevention_and_fitness, 
			R.string.BestMed, R.string.Care_Management, R.string.sante24, 
			R.string.Health_centres, R.string.Attractive_premiums, R.string.Comprehensive_security
	};
	private int[] texts = new int[] { R.string.i7, R.string.i1, R.string.i2, R.string.i3, R.string.i4, R.string.i5, R.string.i6, 
			R.string.i7, R.string.i1
	};
	private int[] scroll = new int[] { R.id.s7, R.id.s1, R.id.s2, R.id.s3,
			R.id.s4, R.id.s5, R.id.s6, R.id.s7, R.id.s1
	};
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.draveren_info, container, false);
		
		title = (TextView) view.findViewById(R.id.title);
		text = (TextView) view.findViewById(R.id.text);
		title.setText(titles[1]);
		text.setText(texts[1]);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		final int screenWidth = display.getWidth();
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(ids[0]);
		final int height = bd.getBitmap().getHeight();
		final int width = bd.getBitmap().getWidth();

		adapter = new GalleryAdapter(ids, getActivity(), null);
		pager = (ViewPager) view.findViewById(R.id.pager);
		
		ViewGroup.LayoutParams params = pager.getLayoutParams();
        // The pager height comes only from the bitmap of ids[0], plus 40 px.
        params.height = height+40;
		pager.setLayoutParams(params);
		
		// A limit of 8 keeps every one of the nine pages attached, whichever page is current.
		pager.setOffscreenPageLimit(ids.length - 1);
		pager.setAdapter(adapter);
		// The result is negative when the bitmap is narrower than the screen. With a 480 px screen
		// and a 300 px bitmap it is -(480 - 300) + 10 = -170, which pulls the neighbouring pages
		// into view.
		final int margin = ((screenWidth-width) * -1) + 10;// + 10px - разрыв между элементами
		pager.setPageMargin(margin);
		// page 0 is a copy of the last real page, so start at the first real one
		pager.setCurrentItem(1);

		final Drawable active = getResources().getDrawable(R.drawable.scroll_active);
		final Drawable inactive = getResources().getDrawable(R.drawable.scroll_inactive);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 1 to match setCurrentItem(1), so the first selection turns off the correct
			// dot.
			private int lastPosition = 1;
			public void onPageSelected(int position) {
				title.setText(titles[position]);
				text.setText(texts[position]);
				if (getView() != null) {
					ImageView prevScrollImg = (ImageView) getView().findViewById(scroll[lastPosition]);
					prevScrollImg.setImageDrawable(inactive);
					ImageView scrollImg = (ImageView) getView().findViewById(scroll[position]);
					scrollImg.setImageDrawable(active);
				}
				lastPosition = position;
			}
			public void onPageScrolled(int arg0, float arg1, int paramInt2) { }
			public void onPageScrollStateChanged(int state) {
				// Once scrolling stops on a copy page, this jumps without animation to its real
				// twin: from 0 to lastReal, or from 8 to 1. lastReal is the count minus two.
				if(state == ViewPager.SCROLL_STATE_IDLE) {
					int curr = pager.getCurrentItem();
					int lastReal = pager.getAdapter().getCount() - 2;
					if (curr == 0) {
						pager.setCurrentItem(lastReal, false);
					} else if (curr > lastReal) {
						pager.setCurrentItem(1, false);
					}
				}
			}
		});
		
		pager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch stops auto-advance for the rest of this view's life, because a
				// cancelled Timer cannot be scheduled again. Returning false lets the pager still
				// handle the swipe.
				timer.cancel();
				return false;
			}
		});

		consultBtn = (Button) view.findViewById(R.id.consultBtn);
		consultBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(GetConsultationFragment.class, "consultation", null);
			}
		});
		
		// Created in onCreateView, so handleMessage runs on the UI thread even though the Timer
		// sends from its own thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1: change(); break;
				}
				super.handleMessage(msg);
			}
			
			// Moves one page forward with animation, for example from 7 to 8; the idle listener
			// then swaps page 8 for page 1.
			private void change() {
				int curr = pager.getCurrentItem();
				int lastReal = pager.getAdapter().getCount() - 2;
				if (curr == 0) {
					pager.setCurrentItem(lastReal, true);
				} else if (curr > lastReal) {
					pager.setCurrentItem(1, true);
				} else {
					pager.setCurrentItem(curr + 1, true);
				}
			}
		};
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 8000, 8000);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Stops the timer so no further ticks try to move a pager whose view is gone.
		timer.cancel();
		super.onDestroyView();
	}
}
