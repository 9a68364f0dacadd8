package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.draveren.fragment.HomeFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.health.FirstAidFragment;
import ch.draveren.fragment.health.HealthFragment;
import ch.draveren.fragment.profile.MyProfileFragment;

import org.junit.Test;

/** J2: tabs, Back and the Home buttons. */
public class NavigationTest extends AppTest {

    @Test
    public void tabResetsTheStackAndBackStepsBack() {
        touchTab(0);
        assertTrue(current() instanceof HealthFragment);
        app.tabManager.navigateTo(FirstAidFragment.class, "first_aid", null);
        assertEquals(3, app.tabManager.backStack.size());

        // Another tab resets the stack to Home and that tab.
        touchTab(3);
        assertEquals(2, app.tabManager.backStack.size());
        assertTrue(current() instanceof MyProfileFragment);

        app.onBackPressed();
        assertTrue(current() instanceof HomeFragment);
        assertEquals(1, app.tabManager.backStack.size());
    }

    @Test
    public void homeButtonOfAMenuGoesBack() {
        touchTab(1);
        assertTrue(current() instanceof DraverenAdvantageFragment);
        view(R.id.homeBtn).performClick();
        assertTrue(current() instanceof HomeFragment);
    }
}
