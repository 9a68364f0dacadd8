/*
 * Gives each test class one HTTP server, on the default port and with the default data directory,
 * started before all tests and stopped after them. Each test also gets a freshly set-up Draveren
 * activity. Tests drive Robolectric's main looper by hand: idle runs queued work, and waitFor
 * polls while background loaders run on real threads. current and view read the fragment on top of
 * the tab manager's back stack.
 */
package ch.draveren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.InsurerServer;

/**
 * Base of the app's tests: the server stand-in runs on the port the app's URLs name, and each
 * test starts Draveren as the launcher does and lets the splash pass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static InsurerServer server;
    protected Draveren app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(Draveren.class).setup().get();
        // Advances the looper's clock by five seconds, so work posted with a delay of up to that
        // runs before the test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Runs what is queued on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background tasks run (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The condition is checked after each idle, so results that background threads have
            // just posted are applied before the check.
            idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The fragment on top of the tab manager's back stack. */
    protected Fragment current() {
        return app.tabManager.backStack.peek().fragment;
    }

    protected <T extends View> T view(int id) {
        // Throws NullPointerException when the top fragment has no view yet, which is why callers
        // wait for getView() first.
        return current().getView().findViewById(id);
    }

    /** Touches tab number index as a user does. */
    protected void touchTab(int index) {
        View tab = ((TabWidget) app.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at the same time and place counts as a tap, so the tab's own touch
        // handling selects it.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }
}
