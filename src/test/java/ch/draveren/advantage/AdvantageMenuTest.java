/*
 * Walks the advantage menus from the tab down: the four-row main menu, the language-dependent
 * asset pages, the info carousel with its page dots and wrap-around, the fitness, exercise and
 * relaxation quick actions, and the sports associations list. The helpers read a row's title, the
 * web view's last loaded URL and the resource behind an image, so each step asserts on what the
 * screen shows.
 */
package ch.draveren.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.R;
import ch.draveren.fragment.advantage.Active4LifeFragment;
import ch.draveren.fragment.advantage.CoursesFragment;
import ch.draveren.fragment.advantage.DanceFormFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.advantage.DraverenInfoFragment;
import ch.draveren.fragment.advantage.ExerciseFragment;
import ch.draveren.fragment.advantage.FitnessCentersFormFragment;
import ch.draveren.fragment.advantage.FitnessFragment;
import ch.draveren.fragment.advantage.NutritionFragment;
import ch.draveren.fragment.advantage.RelaxationFragment;
import ch.draveren.fragment.advantage.SportAssociationsFragment;
import ch.draveren.fragment.advantage.TherapistsFormFragment;
import ch.draveren.fragment.service.CompetitionFragment;
import ch.draveren.fragment.service.GetConsultationFragment;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;

/** The advantage menus, the asset pages, the info carousel and the sports list. */
public class AdvantageMenuTest extends AdvantageBase {

    private String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private String pageUrl() {
        return shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
    }

    private int shownRes(int imageId) {
        // Returns the resource id the image's drawable was created from, so page dots and images
        // compare as resource ids.
        return shadowOf(((ImageView) view(imageId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void advantageMenuOpensItsFourScreens() {
        touchTab(1);
        assertTrue(current() instanceof DraverenAdvantageFragment);
        ListView menu = view(R.id.advantagesListView);
        String[] titles = { "Competition", "DRAVEREN information", "Fitness and preventive care", "active4life offers" };
        Class<?>[] screens = { CompetitionFragment.class, DraverenInfoFragment.class, FitnessFragment.class, Active4LifeFragment.class };
        // Each round checks the row title, opens the row and goes back, so every round starts from
        // the menu.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], title(menu.getAdapter().getView(i, null, menu)));
            row(R.id.advantagesListView, i);
            assertEquals(screens[i], current().getClass());
            app.onBackPressed();
        }
    }

    @Test
    public void competitionShowsTheAssetPageOfTheLanguage() throws Exception {
        touchTab(1);
        row(R.id.advantagesListView, 0);
        // The asset page is picked by the default locale's language: "en" loads
        // competition_en.html.
        assertEquals("file:///android_asset/html/competition_en.html", pageUrl());
        Locale before = Locale.getDefault();
        try {
            // After switching to German and reopening the page, the _de file is loaded. The old
            // locale is restored in finally so later tests keep English.
            Locale.setDefault(Locale.GERMAN);
            app.onBackPressed();
            row(R.id.advantagesListView, 0);
            assertEquals("file:///android_asset/html/competition_de.html", pageUrl());
        } finally {
            Locale.setDefault(before);
        }
        // open throws when an asset is missing, so this proves all four language files exist.
        for (String lang : new String[] { "en", "de", "fr", "it" })
            app.getAssets().open("html/competition_" + lang + ".html").close();
    }

    @Test
    public void infoCarouselShowsTitleTextAndDotOfEachPageAndWraps() {
        touchTab(1);
        row(R.id.advantagesListView, 1);
        TextView title = view(R.id.title);
        TextView text = view(R.id.text);
        ViewPager pager = view(R.id.pager);
        assertEquals("Comprehensive security", title.getText().toString());
        assertEquals(app.getString(R.string.i1), text.getText().toString());

        // Pager item 2 shows the second page: title, text i2, and dot s2 active while s1 is off.
        pager.setCurrentItem(2, true);
        assertEquals("Prevention and fitness", title.getText().toString());
        assertEquals(app.getString(R.string.i2), text.getText().toString());
        assertEquals(R.drawable.scroll_active, shownRes(R.id.s2));
        assertEquals(R.drawable.scroll_inactive, shownRes(R.id.s1));

        // Past the last real page onto the copy of the first: once settled it jumps to page 1.
        pager.setCurrentItem(7, false);
        assertEquals("Attractive premiums", title.getText().toString());
        assertEquals(R.drawable.scroll_active, shownRes(R.id.s7));
        // Item 8 is the copy of the first page; once the scroll settles, the pager jumps to item
        // 1.
        pager.setCurrentItem(8, true);
        // Nothing draws here, so the scroll is stepped frame by frame until it settles.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Comprehensive security", title.getText().toString());
        assertEquals(R.drawable.scroll_active, shownRes(R.id.s1));
        assertEquals(R.drawable.scroll_inactive, shownRes(R.id.s7));

        // The consult button leads to the consultation screen.
        view(R.id.consultBtn).performClick();
        assertTrue(current() instanceof GetConsultationFragment);
    }

    @Test
    public void fitnessMenuOpensNutritionExerciseAndRelaxation() {
        touchTab(1);
        row(R.id.advantagesListView, 2);
        ViewGroup rows = view(R.id.fitnessQuickActions);
        assertEquals("Nutrition", title(rows.getChildAt(0)));
        // Quick-action rows sit at even indexes 0, 2 and 4: Nutrition, Exercise and Relaxation.
        quick(R.id.fitnessQuickActions, 0);
        assertTrue(current() instanceof NutritionFragment);
        assertEquals("file:///android_asset/html/nutrition_en.html", pageUrl());
        app.onBackPressed();
        quick(R.id.fitnessQuickActions, 2);
        assertTrue(current() instanceof ExerciseFragment);
        app.onBackPressed();
        quick(R.id.fitnessQuickActions, 4);
        assertTrue(current() instanceof RelaxationFragment);
    }

    @Test
    public void exerciseAndRelaxationMenusAndTheCoursesPage() throws Exception {
        openExercise();
        Class<?>[] screens = { CoursesFragment.class, FitnessCentersFormFragment.class, DanceFormFragment.class, SportAssociationsFragment.class };
        for (int i = 0; i < 4; i++) {
            // Exercise rows are at 0, 2, 4 and 6, matching the four screens in order.
            quick(R.id.exerciseQuickActions, 2 * i);
            assertEquals(screens[i], current().getClass());
            // Only the dance form fills spinners, canton and dance school, which are waited for
            // before going back.
            if (i == 2)
                waitForSpinners(R.id.canton, R.id.danceSchool);
            app.onBackPressed();
        }
        // A second back returns from the exercise menu to the fitness menu, whose child 4 is
        // Relaxation.
        app.onBackPressed();
        quick(R.id.fitnessQuickActions, 4);
        quick(R.id.relaxationQuickActions, 2);
        assertTrue(current() instanceof TherapistsFormFragment);
        waitForSpinners(R.id.canton, R.id.method);
        app.onBackPressed();

        // The courses page reached from relaxation has its own quick actions; the first of them
        // leads to the Therapists form.
        quick(R.id.relaxationQuickActions, 0);
        assertTrue(current() instanceof CoursesFragment);
        assertEquals("file:///android_asset/html/kursangebote_en.html", pageUrl());
        assertEquals("Therapists", title(((ViewGroup) view(R.id.quickActions)).getChildAt(0)));
        quick(R.id.quickActions, 0);
        assertTrue(current() instanceof TherapistsFormFragment);
    }

    @Test
    public void sportsAssociationsRowsShowTitleInfoLinkAndImage() {
        openExercise();
        quick(R.id.exerciseQuickActions, 6);
        ListView list = view(R.id.listView);
        // The list holds 9 sports associations.
        assertEquals(9, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Academic sports association", title(first));
        assertEquals(app.getString(R.string.sport1_info), ((TextView) first.findViewById(R.id.info)).getText().toString());
        TextView link = first.findViewById(R.id.link);
        assertEquals("http://www.asvz.ch", link.getText().toString());
        ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.asvz.ch", opened.getDataString());
        // Each row shows its own image: sport_asvz for the first row and sport_skiverband for the
        // third.
        assertEquals(R.drawable.sport_asvz, shadowOf(((ImageView) first.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("Swiss Ski", title(third));
        assertEquals(R.drawable.sport_skiverband, shadowOf(((ImageView) third.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }
}
