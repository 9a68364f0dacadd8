/*
 * Builds the home screen: a looping image carousel whose pages open sections of the app, a teaser
 * for the newest health tip, a one-time conditions dialog and three social links. The arrays ids,
 * titles, scroll and listeners are all indexed by page position and must stay the same length. A
 * Timer advances the carousel every 8 seconds through a Handler on the main thread. Touching the
 * pager or destroying the view cancels that timer.
 */
package ch.draveren.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.GalleryAdapter;
import ch.draveren.domain.HealthTip;
import ch.draveren.fragment.advantage.Active4LifeFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.health.AppointmentFragment;
import ch.draveren.fragment.health.HealthCentersFragment;
import ch.draveren.fragment.health.HealthtipsFragment;
import ch.draveren.fragment.health.Sante24Fragment;
import ch.draveren.fragment.health.TipPreviewFragment;
import ch.draveren.fragment.service.CompetitionFragment;
import ch.draveren.fragment.service.CustomerServiceFragment;
import ch.draveren.task.HealthTipsLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment {

	private Timer timer;
	private GalleryAdapter adapter;
	private ViewPager pager;
	/**
	 * Ten pages, of which 1 to 8 are real. Index 0 repeats page 8 and index 9 repeats page 1, so
	 * the pager can wrap around.
	 */
	private int[] ids = { R.drawable.home8, R.drawable.home1, R.drawable.home2, R.drawable.home3, R.drawable.home4, R.drawable.home5, R.drawable.home6, R.drawable.home7,
			R.drawable.home8, R.drawable.home1 };
	/**
	 * Title shown for each position. Entries 0 and 8, and entries 1 and 9, match because they
	 * belong to the same page.
	 */
	private int[] titles = { R.string.Arrange_doctors_appointment, R.string.Competition, R.string.Health_tips, R.string.DRAVEREN_advantage, R.string.activelife,
			R.string.Customer_service, R.string.Health_centres, R.string.sante24, R.string.Arrange_doctors_appointment, R.string.Competition };
	/**
	 * View id of the indicator dot for each position. Copy pages share the dot of the page they
	 * repeat: s8 at 0 and 8, s1 at 1 and 9.
	 */
	private int[] scroll = { R.id.s8, R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5, R.id.s6, R.id.s7, R.id.s8, R.id.s1 };

	TextView title;

	private View.OnClickListener[] listeners;

	/**
	 * The array is sized from ids.length, so any new page needs matching entries in ids, titles,
	 * scroll and here. Entries 8 and 9 open the same screens as 0 and 1.
	 */
	private void createListeners() {
		listeners = new View.OnClickListener[ids.length];
		listeners[0] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(AppointmentFragment.class, "appointment", null);
			}
		};
		listeners[1] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(CompetitionFragment.class, "competition", null);
			}
		};
		listeners[2] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(HealthtipsFragment.class, "health_tips", null);
			}
		};
		listeners[3] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(DraverenAdvantageFragment.class, "advantage", null);
			}
		};
		listeners[4] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(Active4LifeFragment.class, "active4life", null);
			}
		};
		listeners[5] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(CustomerServiceFragment.class, "customer_service", null);
			}
		};
		listeners[6] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(HealthCentersFragment.class, "health_centres", null);
			}
		};
		listeners[7] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(Sante24Fragment.class, "sante24", null);
			}
		};
		listeners[8] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(AppointmentFragment.class, "appointment", null);
			}
		};
		listeners[9] = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren) getActivity()).tabManager.navigateTo(CompetitionFragment.class, "competition", null);
			}
		};
	}

	TextView tipTitle;

	/**
	 * Set by TipsLoader.onPostExecute and read later by the read-more click, which sends the
	 * newest tip on.
	 */
	private HealthTip currentTip;

	private ProgressBar loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home, container, false);

		// Must run before the GalleryAdapter is built below, since the adapter receives this
		// array.
		createListeners();

		tipTitle = (TextView) view.findViewById(R.id.tip_title);
		loading = (ProgressBar) view.findViewById(R.id.loading);
		// onPostExecute runs on the main thread, so it cannot run before this method returns. By
		// then tipTitle and loading, assigned above, are set.
		new TipsLoader().execute();

		title = (TextView) view.findViewById(R.id.title);
		// Starts on titles[1] because the pager opens on position 1, the first real page.
		title.setText(titles[1]);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();

		// Only the first image is measured. Its height sets the pager height and its width sets
		// the page margin.
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(ids[0]);
		int height = bd.getBitmap().getHeight();
		int width = bd.getBitmap().getWidth();

		adapter = new GalleryAdapter(ids, getActivity(), listeners);
		pager = (ViewPager) view.findViewById(R.id.pager);
		ViewGroup.LayoutParams params = pager.getLayoutParams();
		params.height = height;
		pager.setLayoutParams(params);
		// A limit of 9 keeps all ten pages alive, so wrap-around jumps never wait for a page to be
		// rebuilt.
		pager.setOffscreenPageLimit(ids.length - 1);
		pager.setAdapter(adapter);
		// Negative when the image is narrower than the screen. A 720 px screen and a 600 px image
		// give -110, so each page starts 110 px before the previous one ends.
		int margin = (screenWidth - width) * -1 + 10;
		pager.setPageMargin(margin);
		pager.setCurrentItem(1);

		final Drawable active = getResources().getDrawable(R.drawable.scroll_active);
		final Drawable inactive = getResources().getDrawable(R.drawable.scroll_inactive);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Starts at 1, the page shown first, so the first selection clears its dot.
			private int lastPosition = 1;

			@Override
			public void onPageSelected(int position) {

				title.setText(titles[position]);

				// The view is null once it has been destroyed, so the dots are only updated while
				// it exists. lastPosition is still advanced either way.
				if (getView() != null) {
					ImageView prevScrollImg = (ImageView) getView().findViewById(scroll[lastPosition]);
					prevScrollImg.setImageDrawable(inactive);

					ImageView scrollImg = (ImageView) getView().findViewById(scroll[position]);
					scrollImg.setImageDrawable(active);
				}
				lastPosition = position;
			}

			@Override
			public void onPageScrolled(int i, float v, int i2) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// first and last pages are copies of the opposite ends; jump to the real page for endless scrolling
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					int curr = pager.getCurrentItem();
					// With 10 pages lastReal is 8. When scrolling settles (idle),
					// position 0 jumps to 8 and position 9 jumps to 1, without animation so the
					// jump is not seen.
					int lastReal = pager.getAdapter().getCount() - 2;
					if (curr == 0) {
						pager.setCurrentItem(lastReal, false);
					} else if (curr > lastReal) {
						pager.setCurrentItem(1, false);
					}
				}
			}
		});

		// Any touch cancels the timer for good, since a cancelled Timer cannot be rescheduled.
		// Returning false lets the pager still handle the swipe.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				timer.cancel();
				return false;
			}
		});

		// The Handler is created on the main thread, so handleMessage runs there. The TimerTask
		// runs on the Timer's own thread, so it only posts message 1 and never touches views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					change();
					break;
				}
				super.handleMessage(msg);
			}

			// Normally moves one page forward with animation: from real page 8 it goes to copy
			// page 9, and the idle listener then jumps to page 1. The first two branches cover a
			// tick that comes while the pager still sits on a copy page.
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

		ImageView infoBtn = (ImageView) view.findViewById(R.id.infoBtn);
		infoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((Draveren) getActivity()).tabManager.navigateTo(InfoFragment.class, "info", null);
			}
		});

        // The flag is cleared as soon as the dialog is shown, not when OK
        // is pressed, so the dialog appears once.
        SharedPreferences settings = getActivity().getSharedPreferences("phone", Context.MODE_PRIVATE);
        // The default of true means a missing key counts as a first start.
        boolean firstStart = settings.getBoolean("firstStart", true);
        if (firstStart){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.Conditions_for_use))
                    .setMessage(getResources().getString(R.string.conditions_text))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setNeutralButton(getResources().getString(R.string.OK), null)
                    .show();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstStart", false);
            // commit writes synchronously on the main thread before the view is returned.
            editor.commit();
        }


		initSocialButtons(view);

		return view;
	}

	private void initSocialButtons(View view) {
		ImageView fbIcon = (ImageView) view.findViewById(R.id.fbBtn);
		fbIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate("http://www.facebook.com/example-org");
			}
		});

		ImageView xingIcon = (ImageView) view.findViewById(R.id.xingBtn);
		xingIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate("https://www.xing.com/companies/exampleorganisation");
			}
		});

		ImageView liIcon = (ImageView) view.findViewById(R.id.liBtn);
		liIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate("http://www.linkedin.com/company/example-organisation");
			}
		});

	}

	/**
	 * Opens the URL in whichever app handles ACTION_VIEW. If none does, startActivity throws
	 * ActivityNotFoundException.
	 */
	private void navigate(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

	}

	@Override
	public void onDestroyView() {
		// Stops further ticks so the handler does not move the pager of a view that is gone. A
		// second cancel after a touch has no effect.
		timer.cancel();
		super.onDestroyView();
	}

	/**
	 * Loads the health tips off the main thread and returns only the newest one, or null if there
	 * is none.
	 */
	private class TipsLoader extends AsyncTask<Void, Void, HealthTip> {
		@Override
		protected HealthTip doInBackground(Void... voids) {

			HealthTipsLoader loader = new HealthTipsLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager(), false);
			List<HealthTip> result = loader.loadInBackground();
			// Negating compareTo sorts newest first. A tip from May compared with one from March
			// gives a positive result, so May comes first. A tip with a null createdOn makes the
			// sort throw.
			Collections.sort(result, new Comparator<HealthTip>() {
				@Override
				public int compare(HealthTip healthTip, HealthTip healthTip2) {
					return healthTip.getCreatedOn().compareTo(healthTip2.getCreatedOn()) * -1;
				}
			});
			// An empty list gives null, which hides the read-more area.
			return result.size() > 0 ? result.get(0) : null;
		}

		@Override
		protected void onPostExecute(final HealthTip result) {
			// The task can finish after the view has been destroyed; in that case nothing is
			// updated.
			if (getView() != null) {
				RelativeLayout readMoreContainer = (RelativeLayout) getView().findViewById(R.id.read_more_container);
				TextView readMore = (TextView) getView().findViewById(R.id.read_more);
				loading.setVisibility(View.GONE);
				if (result != null) {
					readMoreContainer.setVisibility(View.VISIBLE);
					currentTip = result;
					tipTitle.setText(currentTip.getTitle());
					readMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							// The tip is passed to the preview screen as a Serializable under the
							// key "tip".
							bundle.putSerializable("tip", currentTip);
							((Draveren) getActivity()).tabManager.navigateTo(TipPreviewFragment.class, "healthtip_preview", bundle);
						}
					});
				} else {
					// INVISIBLE keeps the container's space in the layout, unlike GONE used for
					// the progress bar.
					readMoreContainer.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
