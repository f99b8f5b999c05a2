/*
 * Drives the contacts page through Robolectric on a tall screen, since names() reads only the rows
 * the list has laid out. It then checks tabs, rows and the request log in standIn.requests().
 * Helpers get the page fragment from R.id.main_page, read each row's shown name from its collapsed
 * or expanded label, find rows by name and open them. until() wraps waitFor so that each check
 * also advances the main looper. Tests change the data through standIn's Directory module and
 * settings, the app database via DirectoryDetailsDao, Preferences, and a local ContentProvider
 * that serves device contacts. They compare counts of exact request strings through count().
 */
package com.dalrivio.ccbw3;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Directory;

/** The contacts page: directory tabs, refresh, search, device contacts, presence, favourites, dialling, privacy. */
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsTest extends AppTest {
    static final String BOB = "bob@example.com";
    /**
     * contacts(COMPANY) waits until the shown names' toString equals this exact text, so order,
     * commas and spaces all matter.
     */
    static final String COMPANY = "[Alice Archer, Bob Baker, Sales, Support, Carol Carter, Sales Line]";
    /**
     * A user id is appended to this, so count(SUBSCRIBE + id) counts the subscription requests for
     * that user.
     */
    static final String SUBSCRIBE = "POST /com.broadsoft.xsi-events/v2.0/user/";
    /**
     * Call requests from USER; the dialled digits are appended.
     */
    static final String DIAL = "POST /v2.0/user/alice@example.com/calls/new?address=";

    /** Signs in and waits for the company directory, the tab the page opens on without favourites. */
    void contacts(String names) {
        signedIn();
        until("the directory", () -> names().toString().equals(names));
    }

    /** Like waitFor, and lets the list's animations run their course. */
    static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Advances the main looper by 500 ms before each check, so posted animations and
            // delayed UI work finish between polls.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    View page() {
        // Throws NullPointerException while R.id.main_page holds no fragment, as happens briefly
        // after switching the main tabs; such tests guard with page() != null.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_page).getView();
    }

    /** The names of the rows shown, as the user reads them. */
    List<String> names() {
        RecyclerView list = page().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are read, not the whole adapter, so a row
        // scrolled out of view is missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) names.add(name(list.getChildAt(i)));
        return names;
    }

    static String name(View row) {
        // An expanded row shows its name in a different TextView from a collapsed one, so the
        // visible label is picked by the expanded view's visibility.
        boolean expanded = row.findViewById(R.id.contacts_fragment_row_expanded_view).getVisibility() == View.VISIBLE;
        return text(row, expanded ? R.id.contact_fragment_row_name_when_expanded : R.id.contact_fragment_row_name_when_collapsed);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shown(View view, int id) {
        return view.findViewById(id).isShown();
    }

    View row(String name) {
        RecyclerView list = page().findViewById(R.id.list);
        // Returns the first row whose shown name matches; the error lists what was shown, to
        // explain a failed wait.
        for (int i = 0; i < list.getChildCount(); i++) if (name(list.getChildAt(i)).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name + " in " + names());
    }

    /** Taps a collapsed row open. */
    View expand(String name) {
        // The row is looked up again after the wait because the list can bind that name to another
        // child meanwhile, as the search test shows.
        row(name).findViewById(R.id.contacts_fragment_row_clickable_view_when_collapsed).performClick();
        until(name + " expanded", () -> shown(row(name), R.id.contacts_fragment_row_expanded_view));
        return row(name);
    }

    List<String> tabs() {
        TabLayout tabs = page().findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /**
     * indexOf gives -1 for an unknown title and getTabAt(-1) returns null, so a wrong title fails
     * with NullPointerException.
     */
    void tab(String title) {
        ((TabLayout) page().findViewById(R.id.tablayout)).getTabAt(tabs().indexOf(title)).select();
    }

    String emptyText() {
        // Null while the data view is shown, so a comparison with an expected message holds only
        // once the list is empty and its message appears.
        return page().findViewById(R.id.data_view).getVisibility() == View.GONE ? text(page(), R.id.empty_view) : null;
    }

    /** Types into the search field of the action bar. */
    void search(String query) {
        // The SearchView sits in the action bar under the decor view and appears only once the
        // menu is built, so it is awaited first. setQuery without submit filters as typing would.
        until("the search field", () -> find(main.getWindow().getDecorView(), SearchView.class) != null);
        find(main.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
    }

    static int count(String request) {
        // Counts exact matches only, so a request with other parameters or in another order is not
        // counted.
        return Collections.frequency(standIn.requests(), request);
    }

    @Test
    public void theTabsShowEachSourceFromTheDatabaseAndTheEmptyOnesTheirMessage() {
        contacts(COMPANY);
        assertEquals(asList("Favorites", "Company", "Phone", "Personal", "Group", "All"), tabs());
        tab("Favorites");
        until("the favourites", () -> "No favorites yet".equals(emptyText()));
        tab("Personal");
        // The personal list arrives over several requests, so all three entries appear only once
        // every part is read.
        until("the personal list, all pages", () -> names().equals(asList("Dentist", "Garage", "Plumber")));
        tab("Group");
        until("the group list", () -> names().equals(asList("Canteen", "Reception")));
        tab("All");
        // All shows every source in one ordering, with personal and group names placed among the
        // company's.
        until("everything", () -> names().equals(asList("Alice Archer", "Bob Baker", "Sales", "Support", "Canteen", "Carol Carter", "Dentist",
                "Garage", "Sales Line", "Plumber", "Reception")));

        // Without the personal and group lists in the preferences, the page has no tabs for them.
        Preferences.getInstance().setIncludePersonalContacts(false);
        Preferences.getInstance().setIncludeCommonContacts(false);
        TabLayout pages = main.findViewById(R.id.main_tabs);
        // Moving to another main tab and back builds a new contacts page, which reads the
        // preferences again.
        pages.getTabAt(1).select();
        pages.getTabAt(0).select();
        until("a new contacts page", () -> page() != null && tabs().size() == 4);
        assertEquals(asList("Favorites", "Company", "Phone", "All"), tabs());
    }

    @Test
    public void refreshFetchesTheDirectoryPageByPageFromTheMenuAndByPullingDown() throws Exception {
        contacts(COMPANY);
        // Added on the server side only; the list does not change until a refresh.
        standIn.module(Directory.class).addEntry("erin@example.com", "Erin", "Evans", "4570001005", "1005");
        shadowOf(main).clickMenuItem(R.id.topbar_action_refresh);
        until("the new entry", () -> names().contains("Erin Evans"));
        assertEquals("[Alice Archer, Bob Baker, Sales, Support, Carol Carter, Erin Evans, Sales Line]", names().toString());
        // The directory is fetched two entries per request by start index: six entries give starts
        // 1, 3 and 5 at sign-in. With the seventh entry the refresh asks 1, 3, 5 and 7, so the
        // expected counts are 2, 2, 2 and 1.
        String page = "GET /v2.0/user/alice@example.com/directories/Enterprise?start=%d&userId=*@example.com*/i";
        assertEquals(asList(2, 2, 2, 1), asList(count(String.format(page, 1)), count(String.format(page, 3)), count(String.format(page, 5)), count(String.format(page, 7))));
        SwipeRefreshLayout swipe = page().findViewById(R.id.swipe_container);
        // The spinner stops after the last request, so the pull below begins from a finished
        // refresh.
        until("the spinner to stop", () -> !swipe.isRefreshing());

        standIn.module(Directory.class).addEntry("frank@example.com", "Frank", "Foster", "4570001006", "1006");
        pullToRefresh(swipe);
        until("the entry after pulling down", () -> names().contains("Frank Foster"));
    }

    @Test
    public void searchNarrowsTheListByNameAndNumber() {
        contacts(COMPANY);
        search("bob");
        until("bob", () -> names().equals(asList("Bob Baker")));
        // The contact at 1002 has no mobile number, so his row hides the mobile view.
        assertFalse(shown(row("Bob Baker"), R.id.contact_fragment_row_mobile_view));
        // The one row left opens on its own; the row bob was shown in now shows carol, with her mobile.
        search("4520001003");
        until("carol by her mobile", () -> names().equals(asList("Carol Carter")));
        assertTrue(shown(row("Carol Carter"), R.id.contact_fragment_row_mobile_view));
        assertEquals("4520001003", text(row("Carol Carter"), R.id.contact_fragment_row_mobile_label));
        // An empty query brings back the full company list in its original order.
        search("");
        until("everyone again", () -> names().toString().equals(COMPANY));
        tab("All");
        search("dentist");
        until("a personal entry by name", () -> names().equals(asList("Dentist")));
        // In All, search also matches number digits; this query matches all three personal
        // entries.
        search("4533");
        until("personal entries by number", () -> names().equals(asList("Dentist", "Garage", "Plumber")));
    }

    @Test
    public void theDatabaseRunsWhereClausesAndFindsAUserIdInAnyCase() {
        contacts(COMPANY);
        DirectoryDetailsDao dao = CCBWDatabase.getInstance(main).detailsDao();
        // AV_filter_enterprise is WHERE-clause text the dao runs as given; its six rows are the
        // six names in COMPANY.
        assertEquals(6, dao.filterUsersAsList(DirectoryDetails.AV_filter_enterprise).size());
        // Extra conditions are joined to the same clause text with AND.
        LiveData<List<DirectoryDetails>> carol = dao.filterUsersAsLiveData(DirectoryDetails.AV_filter_enterprise + " AND (searchdata like '%carter%')");
        // The dao's LiveData is filled only while it has an active observer, so an empty one is
        // attached before getValue() is polled.
        carol.observeForever(rows -> { });
        until("carol's row", () -> carol.getValue() != null && carol.getValue().size() == 1 && "Carol Carter".equals(carol.getValue().get(0).displayName));
        // The lookup ignores the case of the user id, so the mixed-case id still finds the
        // lowercase entry, and the same holds for getHookStatus below.
        assertEquals("Bob Baker", dao.getDisplayName("Bob@Example.com"));
        until("bob's hook status", () -> "On-Hook".equals(dao.getHookStatus(BOB)));
        assertEquals("On-Hook", dao.getHookStatus("BOB@example.com"));
    }

    /** The phone's address book. */
    public static class DeviceContacts extends ContentProvider {
        // contact id, name, name last first, kind, value, phone type
        static final Object[][] DATA = {
                {1L, "Bob Builder", "Builder, Bob", Phone.CONTENT_ITEM_TYPE, "4522223333", Phone.TYPE_MOBILE},
                {1L, "Bob Builder", "Builder, Bob", Phone.CONTENT_ITEM_TYPE, "4533334444", Phone.TYPE_HOME},
                {2L, "Mum", "Mum", Email.CONTENT_ITEM_TYPE, "mum@home.example", 0}};

        /**
         * Serves DATA for any uri and filters only for Phone.CONTENT_URI. There it keeps phone
         * rows whose selection is exactly "contact_id = " followed by the row's id. For example, a
         * Phone query with "contact_id = 1" yields contact 1's two numbers, while any other uri
         * yields all three rows, including the email one.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : DATA) {
                if (uri.equals(Phone.CONTENT_URI) && !(row[3].equals(Phone.CONTENT_ITEM_TYPE) && selection.equals("contact_id = " + row[0]))) continue;
                List<String> columns = asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, Phone.TYPE);
                Object[] values = new Object[projection.length];
                // Each projection name is found among the six column names, and its index picks
                // the DATA value. For example, a projection of DISPLAY_NAME and DATA1 takes row[1]
                // and row[4]; names not in the list come back null.
                for (int i = 0; i < projection.length; i++) values[i] = columns.contains(projection[i]) ? row[columns.indexOf(projection[i])] : null;
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // The provider needs no setup; the write methods below and getType return null or 0
            // and change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void thePhoneTabAsksForThePermissionAndThenShowsTheDeviceContacts() {
        // Registered under the contacts authority before sign-in, so the app's queries on device
        // contacts reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        contacts(COMPANY);
        tab("Phone");
        View button = page().findViewById(R.id.contact_permission_button);
        until("the permission button", () -> button.isShown());
        assertEquals("Access to the phone's contacts is not allowed", emptyText());
        button.performClick();
        // Robolectric records the permission request without answering it. The test grants the
        // permission on the application's shadow and calls onRequestPermissionsResult itself with
        // the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.READ_CONTACTS), asList(request.requestedPermissions));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // One row per contact, so the email-only contact is listed too.
        until("the device contacts", () -> names().equals(asList("Bob Builder", "Mum")));
        assertFalse(button.isShown());

        // Found by name, the one contact opens with a row per number; only the mobile one offers SMS.
        search("bob");
        until("bob builder", () -> names().equals(asList("Bob Builder")));
        ViewGroup numbers = row("Bob Builder").findViewById(R.id.contact_fragment_row_details_container);
        assertEquals(2, numbers.getChildCount());
        assertEquals("4522223333", text(numbers.getChildAt(0), R.id.contact_fragment_row_mobile_number));
        // Only the TYPE_MOBILE number shows an SMS button.
        assertTrue(shown(numbers.getChildAt(0), R.id.contact_fragment_row_sms_button));
        assertFalse(shown(numbers.getChildAt(1), R.id.contact_fragment_row_sms_button));
        // The company's bob, shown in the same row, has his own numbers and none of the device's.
        tab("Company");
        until("bob baker", () -> names().equals(asList("Bob Baker")));
        // No number children here shows that the number rows added for the device contact are
        // removed when the row is reused.
        assertEquals(0, ((ViewGroup) row("Bob Baker").findViewById(R.id.contact_fragment_row_details_container)).getChildCount());
        assertTrue(shown(row("Bob Baker"), R.id.contact_fragment_row_number_view));
        assertEquals("4570001002", text(row("Bob Baker"), R.id.contact_fragment_row_number_label));
    }

    /**
     * Reads the presence label of a row, which can be hidden while the row is collapsed.
     */
    String presence(String name) {
        return text(row(name), R.id.contact_fragment_row_presence_label);
    }

    @Test
    public void anExpandedContactShowsNumbersAndPresenceAsTheServerChangesIt() {
        contacts(COMPANY);
        View bob = expand("Bob Baker");
        assertEquals("4570001002", text(bob, R.id.contact_fragment_row_number_label));
        assertEquals("1002", text(bob, R.id.contact_fragment_row_extension_label));
        assertFalse(shown(bob, R.id.contact_fragment_row_mobile_view));
        assertFalse(shown(bob, R.id.contact_fragment_row_department));
        // Hook status On-Hook reads as Not on a call.
        until("bob's hook status", () -> presence("Bob Baker").equals("Not on a call"));

        standIn.module(Directory.class).setHookStatus(BOB, "Off-Hook");
        until("bob on a call", () -> presence("Bob Baker").equals("On a call"));
        standIn.setSetting(BOB, "Do Not Disturb", "active", "true");
        // Do Not Disturb takes over the label while it is active; turning it off shows the hook
        // status again.
        until("bob's do not disturb", () -> presence("Bob Baker").equals("Do Not Disturb"));
        standIn.setSetting(BOB, "Do Not Disturb", "active", "false");
        until("bob's do not disturb off", () -> presence("Bob Baker").equals("On a call"));
        standIn.setSetting(BOB, "Personal Assistant", "presence", "Meeting");
        // A personal assistant presence takes over the label as well.
        until("bob's presence", () -> presence("Bob Baker").equals("Meeting"));

        // Opening carol closes bob.
        View carol = expand("Carol Carter");
        assertEquals("Support", text(carol, R.id.contact_fragment_row_department));
        assertEquals("4520001003", text(carol, R.id.contact_fragment_row_mobile_label));
        assertEquals("Not on a call", presence("Carol Carter"));
        assertFalse(shown(row("Bob Baker"), R.id.contacts_fragment_row_expanded_view));
    }

    @Test
    public void aDoNotDisturbEventForAUserWithoutADirectoryRowStillReachesTheApp() {
        // Directory privacy keeps alice out of the directory, so there is no row of her own.
        standIn.setSetting(USER, "Privacy", "isEnableDirectoryPrivacy", "true");
        contacts("[Bob Baker, Sales, Support, Carol Carter, Sales Line]");
        // The reminder is enabled before Do Not Disturb turns on, so the change raises exactly one
        // notification.
        Preferences.getInstance().setShowDNDReminder(true);
        standIn.setSetting(USER, "Do Not Disturb", "active", "true");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        until("the do-not-disturb reminder", () -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() {
        contacts(COMPANY);
        expand("Bob Baker").findViewById(R.id.contact_fragment_row_favorite_button).performClick();
        tab("Favorites");
        until("bob as a favourite", () -> names().equals(asList("Bob Baker")));
        assertTrue(Preferences.getInstance().isFavorite(BOB));
        // A reload of the directory keeps him, and the page now opens on the favourites.
        shadowOf(main).clickMenuItem(R.id.topbar_action_refresh);
        // The reload is done when start=3 has been asked twice, once at sign-in and once now.
        until("the reload", () -> count("GET /v2.0/user/alice@example.com/directories/Enterprise?start=3&userId=*@example.com*/i") == 2);
        TabLayout pages = main.findViewById(R.id.main_tabs);
        pages.getTabAt(1).select();
        pages.getTabAt(0).select();
        until("the favourites page", () -> page() != null && names().equals(asList("Bob Baker")));
        // Tab position 0 is Favorites.
        assertEquals(0, ((TabLayout) page().findViewById(R.id.tablayout)).getSelectedTabPosition());

        // A second press of the star removes the favourite.
        row("Bob Baker").findViewById(R.id.contact_fragment_row_favorite_button).performClick();
        until("no favourites", () -> "No favorites yet".equals(emptyText()));
        assertFalse(Preferences.getInstance().isFavorite(BOB));
    }

    @Test
    public void aFavouriteBelongsToTheAccountThatChoseIt() {
        contacts(COMPANY);
        expand("Carol Carter").findViewById(R.id.contact_fragment_row_favorite_button).performClick();
        // Alice signs out and Bob signs in, in the same run of the app.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_account));
        AccountActivity account = accountScreen();
        account.findViewById(R.id.account_action_button).performClick();
        // Signs in with the BOB constant and its password on the same HOST, with no new activity.
        signedIn(signIn(account, BOB, "bob-pw", HOST));
        // Start=5 asked once means the new account's first directory load has gone out; untilQuiet
        // lets it finish before the favourites are read.
        until("bob's directory", () -> count("GET /v2.0/user/bob@example.com/directories/Enterprise?start=5&userId=*@example.com*/i") == 1);
        untilQuiet();
        tab("Favorites");
        until("no favourites", () -> "No favorites yet".equals(emptyText()));
        // isFavorite answers for the signed-in account, so the earlier account's favourite is not
        // found.
        assertFalse(Preferences.getInstance().isFavorite("carol@example.com"));
    }

    @Test
    public void aContactsNumbersDialSmsAndCopy() {
        contacts(COMPANY);
        View carol = expand("Carol Carter");
        carol.findViewById(R.id.contact_fragment_row_number_view).performClick();
        carol.findViewById(R.id.contact_fragment_row_extension_view).performClick();
        carol.findViewById(R.id.contact_fragment_row_mobile_view).performClick();
        // Each number view calls its own number; the wait ends when the three request counts add
        // up to three.
        until("the calls", () -> count(DIAL + "4570001003") + count(DIAL + "1003") + count(DIAL + "4520001003") == 3);

        carol.findViewById(R.id.contact_fragment_row_sms_button).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:4520001003", sms.getDataString());

        carol.findViewById(R.id.contact_fragment_row_more_button).performClick();
        // Copy puts the plain number on the clipboard, as its first item.
        choosePopupItem("Copy 4570001003");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4570001003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void allowingAUserToSeeMyPhoneStatusIsKeptByTheServer() {
        contacts(COMPANY);
        View bob = expand("Bob Baker");
        bob.findViewById(R.id.contact_fragment_row_more_button).performClick();
        choosePopupItem("Allow to see my phone status");
        // The choice is stored on the server, in USER's Privacy document as a userId element.
        until("the server's allow list", () -> standIn.document(USER, "Privacy").contains("<userId>bob@example.com</userId>"));
        until("the badge", () -> shown(row("Bob Baker"), R.id.contact_fragment_row_privacy_label));

        // What the app reads next has bob in it.
        Object read = BroadWorks.getInstance(main).mPrivacy;
        BroadWorks.getInstance(main).getSettingsFor("Privacy", null);
        until("the privacy settings", () -> BroadWorks.getInstance(main).mPrivacy != read);
        // With the re-read settings the menu now offers to stop allowing.
        row("Bob Baker").findViewById(R.id.contact_fragment_row_more_button).performClick();
        choosePopupItem("Stop allowing to see my phone status");
        until("bob off the server's list", () -> !standIn.document(USER, "Privacy").contains("bob@example.com"));
        until("no badge", () -> !shown(row("Bob Baker"), R.id.contact_fragment_row_privacy_label));
    }

    @Test
    public void subscribeAllAndReconnectRenewPresenceOnANewChannel() {
        contacts(COMPANY);
        // At least three subscription requests for BOB at sign-in; the later checks compare with
        // the counts taken below, so the exact total at sign-in does not matter.
        until("bob's subscriptions", () -> count(SUBSCRIBE + BOB) >= 3);
        // The company rows are off screen while the Phone tab is shown.
        tab("Phone");
        int bob = count(SUBSCRIBE + BOB), carol = count(SUBSCRIBE + "carol@example.com");
        // The channel request; a second one means the reconnect opened a new channel.
        String channel = "POST /com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel";
        int alice = count(SUBSCRIBE + USER);
        shadowOf(main).clickMenuItem(R.id.topbar_action_reconnect);
        // The new channel has alice's own subscriptions and those of the contacts subscribed before.
        until("a new channel with alice's and bob's subscriptions", () -> count(channel) == 2 && count(SUBSCRIBE + USER) >= alice + 3
                && count(SUBSCRIBE + BOB) == bob + 3);

        shadowOf(main).clickMenuItem(R.id.topbar_action_subscribe);
        // Both counts must end exactly three above their starting points; the equality for BOB
        // also shows subscribe-all sent no more requests for him after the reconnect.
        until("everyone subscribed", () -> count(SUBSCRIBE + BOB) == bob + 3 && count(SUBSCRIBE + "carol@example.com") == carol + 3);
        until("bob's hook status", () -> "On-Hook".equals(XSIEvents.getInstance(main).mHookStatus.get(BOB)));
        tab("Company");
        standIn.module(Directory.class).setHookStatus(BOB, "Off-Hook");
        until("bob on a call", () -> names().size() == 6 && presence("Bob Baker").equals("On a call"));
        // The hook status change caused no further subscription requests.
        assertEquals(bob + 3, count(SUBSCRIBE + BOB));
    }

    @Test
    public void aContactNotOnTheScreenKeepsItsPresenceWhenTheChannelRenewsItself() {
        // A short channel expiry makes the app renew the channel during the test.
        standIn.setChannelExpires(11);
        contacts(COMPANY);
        until("bob's subscription", () -> count(SUBSCRIBE + BOB) >= 1);
        tab("Phone");
        // The next channel lasts; the app has subscribed on it again when the stand-in is quiet.
        standIn.setChannelExpires(60);
        String channel = "POST /com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel";
        int channels = count(channel);
        // The renewal shows as one more channel request than were counted before.
        until("a renewed channel", () -> count(channel) > channels);
        untilQuiet();
        standIn.module(Directory.class).setHookStatus(BOB, "Off-Hook");
        // Checked in the database rather than on screen, because the Phone tab keeps the company
        // rows out of view while the status must still arrive.
        waitFor("bob on a call", () -> "Off-Hook".equals(CCBWDatabase.getInstance(main).detailsDao().getHookStatus(BOB)));
    }

    @Test
    public void theKeypadItemOpensAndClosesTheKeypadInPlaceOfTheActionBar() {
        contacts(COMPANY);
        shadowOf(main).clickMenuItem(R.id.topbar_action_keypad);
        // One menu item opens and closes the sheet; the action bar is hidden while the sheet is
        // expanded and comes back once it is hidden.
        until("the keypad", () -> main.keypad_sheet_Behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertFalse(main.getSupportActionBar().isShowing());
        shadowOf(main).clickMenuItem(R.id.topbar_action_keypad);
        until("no keypad", () -> main.keypad_sheet_Behavior.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertTrue(main.getSupportActionBar().isShowing());
    }
}
