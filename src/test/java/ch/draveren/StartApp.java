/*
 * Starts InsurerServer on its default port and data directory, then builds the launcher activity
 * and advances the main looper so the splash hands over to the tabs. It then prints the tab
 * labels, the home title and the newest tip title, polling until the tip arrives. The server is
 * stopped in finally, so a failing step does not leave its port bound for the next run.
 */
package ch.draveren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.InsurerServer;

/**
 * The README's start example: starts the server stand-in and the app, lets the splash pass and
 * prints what the screen shows. Run alone with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        InsurerServer server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
        try {
            Draveren app = Robolectric.buildActivity(Draveren.class).setup().get();
            // The main looper only runs posted work when told to; idling it for five virtual
            // seconds runs the splash's delayed switch to the tabs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TabWidget tabs = (TabWidget) app.findViewById(android.R.id.tabs);
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++)
                labels.append(i > 0 ? " | " : "").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
            System.out.println("Tabs: " + labels);
            System.out.println("Home: " + ((TextView) app.findViewById(R.id.title)).getText());
            // The tip comes from a background load, so this polls up to 50 times at 100 ms, about
            // five real seconds. Each round idles the main looper so a posted result gets
            // delivered; if none arrives, an empty title is printed.
            for (int i = 0; i < 50 && ((TextView) app.findViewById(R.id.tip_title)).getText().length() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Newest tip: " + ((TextView) app.findViewById(R.id.tip_title)).getText());
        } finally {
            server.stop();
        }
    }
}
