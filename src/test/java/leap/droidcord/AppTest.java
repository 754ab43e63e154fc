package leap.droidcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import chatservice.ChatService;

/**
 * Starts the chat-service stand-in on free ports and drives the app as a user does. The screens are
 * TabActivities: Robolectric's own shadows of TabActivity and TabHost never set the tab host up, so
 * these shadows leave the platform's real code to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabActivity.class, AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {
    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected ChatService service;

    @Before
    public void startService() throws Exception {
        service = ChatService.start("127.0.0.1", 0, 0, new File("stubs/service/seed.json"));
    }

    @After
    public void stopService() {
        MainActivity.s = null;
        service.stop();
    }

    /** What LoginActivity saves, pointed at the stand-in. */
    protected void signIn(String token, int gatewayPort) {
        String http = "http://127.0.0.1:" + service.apiPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", token).putString("api", http + "/api/v9")
                .putString("gateway", "ws://127.0.0.1:" + gatewayPort).putString("cdn", http).commit();
    }

    /** The launcher, signed in as ana, once its lists are loaded. */
    protected MainActivity home() {
        signIn("token-ana", service.gatewayPort());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.s.guilds.size() > 0);
        return home;
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent peekStarted(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper's clock run on by the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }
}
