/*
 * Checks the home screen: the eight-page image carousel with its title and dots, the newest health
 * tip with read more, the social buttons and the Info screen with mail and call. Carousel pages
 * and dots are recognised by the drawable resource their ImageView was created from. Time is moved
 * on with the main looper's clock, so the carousel timer and the page scroll run without real
 * waiting. One test stops the shared server to start the app offline and always starts a new one
 * on the default port afterwards.
 */
package ch.draveren.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.db.HealthTipsDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.fragment.HomeFragment;
import ch.draveren.fragment.InfoFragment;
import ch.draveren.fragment.advantage.Active4LifeFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.health.AppointmentFragment;
import ch.draveren.fragment.health.HealthCentersFragment;
import ch.draveren.fragment.health.HealthtipsFragment;
import ch.draveren.fragment.health.Sante24Fragment;
import ch.draveren.fragment.health.TipPreviewFragment;
import ch.draveren.fragment.service.CompetitionFragment;
import ch.draveren.fragment.service.CustomerServiceFragment;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.InsurerServer;

/** Home and Info. */
public class HomeTest extends Screens {

    /**
     * A dot counts as lit only when its drawable was created from scroll_active; any other
     * drawable gives false.
     */
    private boolean dotActive(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId() == R.drawable.scroll_active;
    }

    /** The pager page showing the given image. */
    private View page(int drawable) {
        // Searches the pager's child views, so the test does not depend on page positions; a
        // drawable not among the children ends the test with AssertionError.
        ViewPager pager = view(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            if (shadowOf(page.getDrawable()).getCreatedFromResId() == drawable)
                return page;
        }
        throw new AssertionError("no page");
    }

    @Test
    public void eachCarouselPageOpensItsScreen() {
        // images[i] and screens[i] pair up: each carousel image must open the fragment at the same
        // index.
        int[] images = { R.drawable.home1, R.drawable.home2, R.drawable.home3, R.drawable.home4, R.drawable.home5,
                R.drawable.home6, R.drawable.home7, R.drawable.home8 };
        Class<?>[] screens = { CompetitionFragment.class, HealthtipsFragment.class, DraverenAdvantageFragment.class,
                Active4LifeFragment.class, CustomerServiceFragment.class, HealthCentersFragment.class,
                Sante24Fragment.class, AppointmentFragment.class };
        for (int i = 0; i < images.length; i++) {
            page(images[i]).performClick();
            assertEquals(screens[i], current().getClass());
            // settle lets the screen change finish before going back, and back must return to
            // HomeFragment each time so the next image is clicked on the home screen.
            settle();
            app.onBackPressed();
            settle();
            assertTrue(current() instanceof HomeFragment);
        }
    }

    @Test
    public void carouselAdvancesByItselfMovesTheDotsAndWraps() throws Exception {
        ViewPager pager = view(R.id.pager);
        // Positions 1 to 8 map to dots s1 to s8: position 1 is the Competition page and 8 the
        // appointment page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Competition", text(R.id.title));
        assertTrue(dotActive(R.id.s1));
        // The timer turns the page every 8 s; the dot of the first page goes out.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(app.getString(R.string.Health_tips), text(R.id.title));
        assertTrue(dotActive(R.id.s2));
        assertFalse(dotActive(R.id.s1));

        // A jump without animation to position 8 must update the title and move the lit dot from
        // s2 to s8.
        pager.setCurrentItem(8, false);
        assertEquals(app.getString(R.string.Arrange_doctors_appointment), text(R.id.title));
        assertTrue(dotActive(R.id.s8));
        assertFalse(dotActive(R.id.s2));
        // The page after the last is a copy of the first: once settled the pager is on page 1.
        pager.setCurrentItem(9, true);
        // Twenty steps of 100 ms advance the clock 2 s; computeScroll is called by hand because
        // nothing draws the view here, and it is what moves the scroller until the smooth scroll
        // ends.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Competition", text(R.id.title));
        assertTrue(dotActive(R.id.s1));
        assertFalse(dotActive(R.id.s8));
    }

    @Test
    public void newestTipWithReadMore() throws Exception {
        waitFor(() -> text(R.id.tip_title).length() > 0);
        assertEquals("Stretch after running", text(R.id.tip_title));
        // With a tip present the read-more block is VISIBLE; the offline test expects INVISIBLE
        // instead.
        assertEquals(View.VISIBLE, view(R.id.read_more_container).getVisibility());
        click(R.id.read_more);
        assertTrue(current() instanceof TipPreviewFragment);
        // Read more hands the preview the same newest tip, id 104.
        assertEquals("104", ((HealthTip) current().getArguments().getSerializable("tip")).getId());
    }

    @Test
    public void noTipOfflineStopsTheSpinner() throws Exception {
        // Lets the first start finish before its stored tips are deleted.
        waitFor(() -> text(R.id.tip_title).length() > 0);
        // A start with no stored tip and no server: the loader finds no tip.
        new HealthTipsDAO(app).deleteAll();
        // Without the server the new start gets no answers; finally starts a new server on the
        // default port so the following tests find one.
        server.stop();
        try {
            app = Robolectric.buildActivity(Draveren.class).setup().get();
            // Five seconds of looper time let the failed load run its course; then the spinner
            // must be GONE and the read-more block INVISIBLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> view(R.id.loading).getVisibility() == View.GONE);
            assertEquals(View.INVISIBLE, view(R.id.read_more_container).getVisibility());
        } finally {
            server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
        }
    }

    @Test
    public void socialButtonsOpenTheirPages() {
        // buttons[i] must start an ACTION_VIEW intent whose data is urls[i].
        int[] buttons = { R.id.fbBtn, R.id.xingBtn, R.id.liBtn };
        String[] urls = { "http://www.facebook.com/example-org", "https://www.xing.com/companies/exampleorganisation",
                "http://www.linkedin.com/company/example-organisation" };
        for (int i = 0; i < 3; i++) {
            view(buttons[i]).performClick();
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }

    @Test
    public void infoScreenShowsItsPageAndMailsAndCalls() {
        click(R.id.infoBtn);
        assertTrue(current() instanceof InfoFragment);
        // The Info screen loads the English asset page.
        assertEquals("file:///android_asset/html/info_en.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());

        click(R.id.sendBtn);
        // The send button's intent is wrapped in a chooser; chosen() unwraps it.
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.callBtn);
        // Calling asks for confirmation first; the positive button then starts ACTION_CALL with
        // the tel: URI.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0041555010100", call.getDataString());
    }
}
