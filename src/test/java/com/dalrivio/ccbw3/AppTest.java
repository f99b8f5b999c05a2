package com.dalrivio.ccbw3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.OCI.OCISession;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;
import com.dalrivio.ccbw3.BroadWorks.XSIRequest;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Base of the tests: the stand-in server of this JVM, back at its data file's state, and the app
 * with none of its singletons from an earlier test. The app is driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOST = "http://127.0.0.1";
    static final String USER = "alice@example.com";
    static final String PASSWORD = "alice-pw";

    static StandIn standIn;
    MainActivity main;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandIn.shared();
    }

    @Before
    public void freshState() throws Exception {
        standIn.reset();
        forgetSingletons();
    }

    @After
    public void stopApp() throws Exception {
        forgetSingletons();
    }

    /**
     * Stops whatever can still deliver (event channel, OCI session, request queue, database)
     * before the instances are nulled, so nothing from this test answers into the next one.
     */
    private static void forgetSingletons() throws Exception {
        XSIEvents events = (XSIEvents) instance(XSIEvents.class);
        if (events != null) events.disconnect();
        OCISession oci = (OCISession) instance(OCISession.class);
        if (oci != null) oci.disconnect();
        CCBWRequestQueue queue = (CCBWRequestQueue) instance(CCBWRequestQueue.class);
        if (queue != null) queue.getRequestQueue().stop();
        CCBWDatabase database = (CCBWDatabase) instance(CCBWDatabase.class);
        if (database != null) database.close();
        // Each class here must declare a static field named mInstance: getDeclaredField throws
        // otherwise and every test fails in setup, and set(null, null) works only on a static
        // field.
        for (Class<?> c : new Class<?>[]{XSIEvents.class, CCBWRequestQueue.class, CCBWDatabase.class, Preferences.class,
                BroadWorks.class, XSIRequest.class, CCBWUtil.class, CCBWUsageReporter.class, OCISession.class}) {
            Field field = c.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static Object instance(Class<?> c) throws Exception {
        Field field = c.getDeclaredField("mInstance");
        field.setAccessible(true);
        return field.get(null);
    }

    /** Lets the app's threads deliver to the main thread until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // One deadline of 15 s for the whole wait, not per pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper runs what the app's threads posted to it, which the condition
            // may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so a condition met on the last pass
            // still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app finish what it is doing: waits until the stand-in has had no request for 300 ms. */
    static void untilQuiet() {
        // count[0] is the request count last seen, count[1] when it last changed; -1 makes the
        // first pass always record. For example, if 12 requests are seen from t=1000 and none
        // follow, the wait ends after t=1300.
        long[] count = {-1, 0};
        waitFor("a quiet moment", () -> {
            if (standIn.requests().size() != count[0]) {
                count[0] = standIn.requests().size();
                count[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - count[1] > 300;
        });
    }

    /** Starts the launcher as the system does. */
    MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** The account screen that MainActivity started for a result. */
    AccountActivity accountScreen() {
        // This takes the intent off the shadow's list, so a second call returns the next one
        // started, or null.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AccountActivity.class, next.intent).setup().get();
    }

    /** The text of the Snackbar shown in this activity, or null. */
    static String snackbar(android.app.Activity activity) {
        return lastSnackbar(activity.getWindow().getDecorView());
    }

    /** The newest Snackbar is added last, while an older one may still be leaving. */
    private static String lastSnackbar(View view) {
        // In depth-first order a later match replaces an earlier one, so the result is the last
        // snackbar text in the tree.
        String last = view.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String found = lastSnackbar(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) last = found;
        }
        return last;
    }

    /** Clicks the item with this title in the popup menu on the screen (AppCompat popups have no shadow). */
    static void choosePopupItem(String title) {
        try {
            // A popup is a window of its own, not under the activity's decor view, so every root
            // view known to WindowManagerGlobal is searched.
            Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
            views.setAccessible(true);
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (Object root : (java.util.List<?>) views.get(global)) {
                android.widget.ListView list = find((View) root, android.widget.ListView.class);
                // Only the first ListView of each window is looked at; items are matched by
                // String.valueOf of the adapter item.
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                        list.performItemClick(null, i, list.getAdapter().getItemId(i));
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached only when no window held an item with this title.
        throw new AssertionError("no popup item " + title);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Types the credentials on the account screen, signs in and hands the result back to MainActivity. */
    AccountActivity signIn(AccountActivity account, String user, String password, String host) {
        View root = account.getWindow().getDecorView();
        type(root, R.id.account_username, user);
        type(root, R.id.account_password, password);
        type(root, R.id.account_hostname, host);
        root.findViewById(R.id.account_action_button).performClick();
        return account;
    }

    /** Launches the app signed out, signs in as alice and waits for the main pages. */
    MainActivity signedIn() {
        launch();
        return signedIn(signIn(accountScreen(), USER, PASSWORD, HOST));
    }

    /** Waits for the account screen to finish, hands its result to MainActivity and waits for the pages. */
    MainActivity signedIn(AccountActivity account) {
        waitFor("sign-in", account::isFinishing);
        // The result is handed over with the account screen's result code and no data intent.
        shadowOf(main).receiveResult(new Intent(main, AccountActivity.class), shadowOf(account).getResultCode(), null);
        waitFor("the main pages", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_page) != null);
        return main;
    }

    /** Selects the main tab with this title and waits for its page. */
    <T extends Fragment> T showPage(int title, Class<T> page) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are tagged with their title's string resource id, boxed as an Integer; every
            // tab with that tag is selected.
            if (Integer.valueOf(title).equals(tabs.getTabAt(i).getTag())) tabs.getTabAt(i).select();
        }
        waitFor("the page", () -> page.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_page)));
        return page.cast(main.getSupportFragmentManager().findFragmentById(R.id.main_page));
    }

    /** Lays a list out on a tall screen, without animations (as on a test device), and returns its rows, top to bottom. */
    static List<View> rows(RecyclerView list) {
        // Without an animator, removed rows do not linger as children during the checks.
        list.setItemAnimator(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The RecyclerView makes child views only for rows in view, so the 8000 px height lets
        // every row of a short list become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps an item of the options menu, as the shown page built it. */
    void clickMenuItem(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns false when the menu has no item with this id.
        assertTrue("no menu item " + id, shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
    }

    /** Pulls a list down to refresh it: the layout calls its listener when the pull passes its threshold. */
    static void pullToRefresh(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }
}
