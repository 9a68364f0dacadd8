/*
 * Checks that every BaseFragment subclass reports to the analytics tracker a string resource named
 * after its simple class name. The four tab menus are checked through the UI. Every other screen
 * is found by walking the compiled classes, then instantiated and started directly.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/** Every screen reports the string named after its class to analytics. */
public class ScreenTrackingTest extends AppTest {

    @Test
    public void everyScreenIsTrackedByTheStringNamedAfterIt() throws Exception {
        // The same list is cleared and read again later, so the check relies on it recording each
        // later view.
        List<String> tracked = EasyTracker.getTracker().getTrackedViews();
        // Shown as a user does: the four tab menus.
        tracked.clear();
        for (int i = 0; i < 4; i++)
            touchTab(i);
        assertEquals(List.of(app.getString(R.string.HealthFragment), app.getString(R.string.DraverenAdvantageFragment),
                app.getString(R.string.CustomerServiceFragment), app.getString(R.string.MyProfileFragment)), tracked);

        // Every screen class of the app: its string exists and is what it reports when started.
        Path classes = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("ch/draveren"))) {
            names = files.map(p -> classes.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.replace('/', '.').replace(".class", "")).collect(Collectors.toList());
        }
        // Setting mActivity by reflection lets onStart reach the activity without adding the
        // fragment through a fragment manager.
        Field activity = Fragment.class.getDeclaredField("mActivity");
        activity.setAccessible(true);
        int screens = 0;
        for (String name : names) {
            Class<?> type = Class.forName(name);
            if (!BaseFragment.class.isAssignableFrom(type) || type == BaseFragment.class)
                continue;
            screens++;
            // A screen without a string of its own name throws NoSuchFieldException here and fails
            // the test.
            int id = R.string.class.getField(type.getSimpleName()).getInt(null);
            BaseFragment screen = (BaseFragment) type.getDeclaredConstructor().newInstance();
            activity.set(screen, app);
            screen.onStart();
            // The class name is the failure message, so a mismatch names the screen.
            assertEquals(name, app.getString(id), tracked.get(tracked.size() - 1));
            assertTrue(app.getString(id).length() > 0);
        }
        // Guards against the walk finding almost nothing, for example when the classes directory
        // is missing.
        assertTrue(screens > 50);
    }
}
