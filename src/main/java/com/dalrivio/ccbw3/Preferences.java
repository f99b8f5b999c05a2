/*
 * Keeps the app's settings in one SharedPreferences file named after the package, behind a
 * process-wide singleton created by getInstance(Context). Most getters read a key with a default,
 * and most setters commit a value or remove the key on null or empty input, so the getter falls
 * back to its default again. Account values are linked: getUsername completes a bare username with
 * the default domain, and getDefaultDomain derives or repairs that domain from the stored
 * username. Favorites are stored as JSON under a key that includes the completed username, and are
 * cached in memory until the username changes.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Preferences {

    private static final String TAG = "ccbw3." + Preferences.class.getSimpleName();
    public static final String kSignedIn = "kSignedIn";
    private static final String kAllowInvalidCertificates = "AllowInvalidCertificates";
    public static final String kAppName = "kAppName";

    public static final String kDomain = "kDomain";

    private static final String kIncludePersonalContacts = "IncludePersonalContacts";
    private static final String kIncludeCommonContacts = "IncludeCommonContacts";
    private static final String kIncludeVON = "kIncludeVON";

    public static final String kOCIHostname = "kOCIHostname";

    public static final String kDirectoryOwner = "kDirectoryOwner";
    public static final String kFavorites = "kFavorites";
    public static final String kSortOrder = "Sort order";
    public static final String kSortOrder_Firstname_first = "Firstname, LastName";
    public static final String kSortOrder_Lastname_first = "LastName, FirstName";

    public static final String kSynchronizeEnterpriseContacts = "Synchronize Enterprise Contacts";

    public static final String kPushNotification_token = "PushNotification_token";
    public static final String kRequestPushNotifications = "RequestPushNotifications";

    public static final String kXSIEventsPrefix = "kXSIEventsPrefix";
    public static final String kXSIActionsPrefix = "kXSIActionsPrefix";

    public static final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
    public static final String kXSIActionsPrefix_default = "/com.broadsoft.xsi-actions";

    public static final String kUsername = "kUsername";
    public static final String kPassword = "kPassword";
    public static final String kXSPHostname = "kXSPHostname";
    public static final String kXSPRedirectedToHostname = "kXSPRedirectedToHostname";

    public static final String kSelectedServiceProvider = "kSelectedServiceProvider";
    public static final String kSelectedServiceProvider_Other = "kSelectedServiceProvider_Other";
    public static final String kSpeakerMode = "SpeakerMode";
    public static final String kLastCalledNumber = "LastCalledNumber";

    private static final String kShowDNDReminder = "ShowDNDReminder";

    //***** private data structures

    private static Preferences mInstance = null;
    /**
     * Backing store for every value here, set once in the constructor; many methods use it without
     * a null check, so they need a constructed instance.
     */
    private SharedPreferences sp = null;
    /**
     * Application context rather than the caller's context, so the singleton does not keep an
     * Activity alive; it also supplies the resource defaults.
     */
    private Context mContext = null;
    /**
     * In-memory copy of the current user's favorites, mapping alias to the username they were
     * added under; null means it is reloaded on next use.
     */
    private Map<String, String> mFavorites = null;

    //***** construction and getInstance

    private Preferences(Context context) {

        mContext = context.getApplicationContext();
        if (sp == null) sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        // sp must be assigned before this runs, because loading builds its key through
        // getUsername, which reads sp.
        mFavorites = loadFavorites();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed in
     * later calls is ignored.
     */
    public static synchronized Preferences getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new Preferences(context);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static synchronized Preferences getInstance() {
        return mInstance;
    }

    //***** app name stuff

    public void setAppName(String appName) {
        // commit writes synchronously; its boolean result is ignored here and in the other
        // setters.
        sp.edit().putString(kAppName, appName).commit();
    }

    public String getAppName() {
        String res = null;
        if (sp != null)
            res = sp.getString(kAppName, mContext.getResources().getString(R.string.app_name_in_footer));
        return res;
    }

    /**
     * Decided only from the package name prefix; false when there is no context.
     */
    public boolean isCCBW() {
        if (mContext != null) {
            String package_name = mContext.getPackageName();
            if (package_name != null && package_name.startsWith("dk.example.broadworksassistant"))
                return true;
        }
        return false;
    }
    public boolean havePushNotificationSupport() {
        return false;
    }

    /**
     * Reports false without reading storage when the context or store is missing.
     */
    public boolean isSignedIn() {
        boolean res = false;
        if (mContext != null && mContext.getPackageName() != null && sp != null) {
            res = sp.getBoolean(kSignedIn, false);
        }
        return res;
    }

    public void setSignedIn(boolean signedIn) {
        if (mContext != null && mContext.getPackageName() != null && sp != null) {
            sp.edit().putBoolean(kSignedIn, signedIn).commit();
        }
        // Signing out clears any redirect target, so getRedirectedToHostname falls back to the
        // configured hostname in the next session.
        if (signedIn == false) {
            setRedirectedToHostname(null);
        }
    }



    /**
     * Maps a few known username domain suffixes to fixed XSI base URLs, checked in order with the
     * first match winning; returns null for a null, empty or unmatched username.
     */
    public String suggestHostname(String username) {
        if (username != null && username.length() > 0) {
            if (username.endsWith("vodafone.nl")) return "https://xsi-a.example";
            if (username.endsWith("hvoip.dk")) return "https://xsi-b.example";
            if (username.endsWith("qsc.de")) return "https://xsi-c.example";
            if (username.endsWith("tele2.nl")) return "https://xsi-d.example";
            if (username.endsWith("facilicom.dk")) return "https://xsi-e.example";
        }
        return null;
    }

    public String getServiceProvider() {
        String res = null;

        // Falls back to the resource string for the "other" provider when nothing is stored;
        // returns null only when there is no context.
        if (mContext != null && sp != null)
            res = sp.getString(kSelectedServiceProvider, mContext.getResources().getString(R.string.serviceprovider_list_other));
        else if (mContext != null)
            res = mContext.getResources().getString(R.string.serviceprovider_list_other);

        return res;
    }

    public void setServiceProvider(String service_provider) {
        if (sp != null) {
            sp.edit().putString(kSelectedServiceProvider, service_provider).commit();
        }
    }

    public String getSortOrder() {
        String res = kSortOrder_Lastname_first;
        if (sp != null) {
            res = sp.getString(kSortOrder, kSortOrder_Lastname_first);
        }

        return res;
    }

    public void setSortOrder(String sortOrder) {

        // Null or empty removes the key, so getSortOrder returns last name first again.
        if (sortOrder != null && sortOrder.length() > 0) {
            sp.edit().putString(kSortOrder, sortOrder).commit();
        } else {
            sp.edit().remove(kSortOrder).commit();
        }
    }

    public void setDefaultDomainFromUsername(String username) {
        String domain = null;

        if (username != null && username.contains("@")) {
            int index = username.indexOf("@");
            domain = username.substring(index);
        }

        setDefaultDomain(domain);
    }

    public void setDefaultDomain(String domain) {

        if (domain != null && !domain.isEmpty()) {
            String new_domain = domain;
            // Stored domains always start with '@', so "example.com" is saved as "@example.com".
            if (!new_domain.startsWith("@")) new_domain = "@" + new_domain;
            sp.edit().putString(kDomain, new_domain).commit();
        }
        else {
            sp.edit().remove(kDomain).commit();
        }
    }

    public String getDefaultDomain() {
        String res = sp.getString(kDomain, null);

        // Repairs the stored value as a side effect: a missing domain is derived from the stored
        // username, and a domain without '@' is rewritten with it.
        if (res == null || res.isEmpty()) {
            String username = sp.getString(kUsername, null);
            if (username != null && username.contains("@")) {
                setDefaultDomainFromUsername(username);
            }
        } else if (!res.startsWith("@")) {
            setDefaultDomain("@" + res);
        }

        // Reads the store again so the caller sees whatever the repair above wrote; the result is
        // still null if the stored username has no '@'.
        return sp.getString(kDomain, null);
    }

    public String getUsername() {
        String res = "";

        if (sp != null) {
            res = sp.getString(kUsername, "");
            String domain = getDefaultDomain();
            if (res != null && !res.isEmpty() && !res.contains("@") && domain != null && !domain.isEmpty()) {
                if (!domain.startsWith("@")) res += "@";
                res += domain;
            }
        } else {
            Log.v(TAG, "getUsername(), sp is null - that is no great!");
        }

        return res;
    }

    public String getMobileUsername() {
        return null;
    }

    public void setOCIHostname(String hostname) {

        if (hostname != null) {
            sp.edit().putString(kOCIHostname, hostname).commit();
        } else {
            sp.edit().remove(kOCIHostname).commit();
        }
        adjust_hostname();
    }

    public String getOCIHostname() {

        return sp.getString(kOCIHostname, "");
    }

    public String getPassword() {
        return sp.getString(kPassword, "");
    }

    public void setHostname(String hostname) {

        if (hostname != null) {
            sp.edit().putString(kXSPHostname, hostname).commit();
        } else {
            sp.edit().remove(kXSPHostname).commit();
        }
        adjust_hostname();
    }

    public void setUsername(String username) {

        if (username != null) {
            sp.edit().putString(kUsername, username).commit();
        } else {
            sp.edit().remove(kUsername).commit();
        }
        // The favorites are kept per username, so they are loaded again for this one.
        mFavorites = null;
        adjust_hostname();
    }

    public void setPassword(String password) {
        if (password != null) {
            sp.edit().putString(kPassword, password).commit();
        } else {
            sp.edit().remove(kPassword).commit();
        }
    }

    public String getHostname() {
        adjust_hostname();
        return sp.getString(kXSPHostname, "");
    }

    public void setRedirectedToHostname(String hostname) {

        if (hostname != null) {
            if (!hostname.toLowerCase().startsWith("http://") && !hostname.toLowerCase().startsWith("https://")) hostname = "https://" + hostname;
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), new hostname:" + hostname);
            sp.edit().putString(kXSPRedirectedToHostname, hostname).commit();
        } else {
            Log.v(TAG, "setRedirectedToXSIEventsHostname(), removing hostname");
            sp.edit().remove(kXSPRedirectedToHostname).commit();
        }
    }

    public String getRedirectedToHostname() {

        // Without a redirect this returns the configured hostname; getHostname runs on every call,
        // because Java evaluates the default argument before the lookup.
        return sp.getString(kXSPRedirectedToHostname, getHostname());
    }

    //***** directory stuff

    public void setDirectoryOwner(String owner) {

        if (owner != null && !owner.isEmpty()) {
            sp.edit().putString(kDirectoryOwner, owner).commit();
        } else {
            sp.edit().remove(kDirectoryOwner).commit();
        }
        Log.v(TAG, "setDirectoryOwner(), owner is now " + getDirectoryOwner());
    }

    public String getDirectoryOwner() {
        return sp.getString(kDirectoryOwner, null);
    }

    public void addFavorite(String alias) {

        // Loaded lazily, because setUsername drops the cache when the user changes.
        if (mFavorites == null) mFavorites = loadFavorites();
        // The value records the completed username at the time of adding; isFavorite only checks
        // that an entry is present.
        mFavorites.put(alias, getUsername());
        saveFavorites();
    }

    public void removeFavorite(String alias) {

        if (mFavorites == null) mFavorites = loadFavorites();
        mFavorites.remove(alias);
        saveFavorites();
    }

    public boolean isFavorite(String alias) {
        if (mFavorites == null) mFavorites = loadFavorites();
        return mFavorites.get(alias) != null;
    }

    private void saveFavorites() {

        if (sp != null) {
            // The whole map is serialized as one JSON object whose keys are aliases and whose
            // values are usernames.
            String favs_json_str = new JSONObject(mFavorites).toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(kFavorites).commit();
            // Favorites are stored per user under kFavorites followed by the username. Switching
            // users therefore shows a different set, and setUsername drops the in-memory map so it
            // is reloaded for the new user.
            editor.putString(kFavorites + getUsername(), favs_json_str);
            editor.commit();
        } else {
            Log.e(TAG, "saveFavorites(), sp is null - that is no great!");
        }
    }

    private Map<String, String> loadFavorites() {

        Map<String, String> res = new HashMap<>();

        try {
            if (sp == null) {
                Log.e(TAG, "loadFavorites(), sp is null - that is no great!");
                return res;
            }

            // A missing entry defaults to an empty JSON object, which gives an empty map.
            String favs_json_str = sp.getString(kFavorites + getUsername(), new JSONObject().toString());
            JSONObject favs_json = new JSONObject(favs_json_str);
            Iterator<String> keys = favs_json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The cast expects string values; a non-string value or malformed JSON ends the
                // loop in the catch, and the map keeps the entries read so far.
                res.put(key, (String) favs_json.get(key));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "loadFavorites(), Exception: " + e.getMessage());
        }

        return res;
    }

    public String xsi_actions_prefix() {

        // A stored prefix takes precedence; otherwise the prefix comes from the string resource.
        return sp.getString(kXSIActionsPrefix, mContext.getString(R.string.xsiactions_prefix));
    }

    public String xsi_events_prefix() {

        return sp.getString(kXSIEventsPrefix, mContext.getString(R.string.xsievents_prefix));
    }

    public void set_xsi_events_prefix(String xsi_events_prefix) {

        // Null or empty removes the override, so xsi_events_prefix returns the resource default
        // again.
        if (xsi_events_prefix != null && xsi_events_prefix.length() > 0) {
            sp.edit().putString(kXSIEventsPrefix, xsi_events_prefix).commit();
        } else {
            sp.edit().remove(kXSIEventsPrefix).commit();
        }
    }

    public void set_xsi_actions_prefix(String xsi_actions_prefix) {

        // Null or empty removes the override, so xsi_actions_prefix returns the resource default
        // again.
        if (xsi_actions_prefix != null && xsi_actions_prefix.length() > 0) {
            sp.edit().putString(kXSIActionsPrefix, xsi_actions_prefix).commit();
        } else {
            sp.edit().remove(kXSIActionsPrefix).commit();
        }
    }

    public String getDeviceTokenForPushNotifications() {
        return sp.getString(kPushNotification_token, null);
    }

    public boolean getUsePushNotifications() {
        return sp.getBoolean(kRequestPushNotifications, false);
    }

    public void setUsePushNotifications(boolean use_push) {
        sp.edit().putBoolean(kRequestPushNotifications, use_push).commit();
    }


    public void setDeviceTokenForPushNotifications(String device_token) {
        if (device_token != null && device_token.length() > 0) {
            sp.edit().putString(kPushNotification_token, device_token).commit();
        } else {
            sp.edit().remove(kPushNotification_token).commit();
        }
    }

    /**
     * The presence name itself is the preference key, so it shares the key space with the other
     * settings.
     */
    public void setDefaultDurationFor(String presence_name, int duration) {
        sp.edit().putInt(presence_name, duration).commit();
    }

    public int getDefaultDurationFor(String presence_name) {

        int res = 0;

        // A stored value wins even when it is 0; otherwise built-in defaults in milliseconds
        // apply: Lunch is 30 minutes (1,800,000), Gone for the Day is 12 hours (43,200,000),
        // Meeting is 2 hours (7,200,000), and any other name gives 0.
        if (sp.contains(presence_name)) {
            res = sp.getInt(presence_name, 0);
        } else {
            if (presence_name.equals("Lunch")) res = 1000 * 60 * 30;
            else if (presence_name.equals("Gone for the Day")) res = 1000 * 60 * 60 * 12;
            else if (presence_name.equals("Meeting")) res = 1000 * 60 * 60 * 2;
        }
        return res;
    }

    public boolean shouldIncludeVON() {
        // The contact sources count as included until a value has been stored.
        return sp.getBoolean(kIncludeVON, true);
    }

    public boolean shouldIncludePersonalContacts() {
        return sp.getBoolean(kIncludePersonalContacts, true);
    }

    public boolean shouldIncludeCommonContacts() {
        return sp.getBoolean(kIncludeCommonContacts, true);
    }

    public void setIncludePersonalContacts(boolean included) {
        sp.edit().putBoolean(kIncludePersonalContacts, included).commit();
    }

    public void setIncludeCommonContacts(boolean included) {
        sp.edit().putBoolean(kIncludeCommonContacts, included).commit();
    }

    public boolean synchronizeEnterpriseContacts() {
        return sp.getBoolean(kSynchronizeEnterpriseContacts, false);
    }

    public void setSynchronizeEnterpriseContacts(boolean include) {
        sp.edit().putBoolean(kSynchronizeEnterpriseContacts, include).commit();
    }

    public boolean getSpeakerMode() {
        return sp.getBoolean(kSpeakerMode, false);
    }

    // speaker/handset mode

    public void setSpeakerMode(boolean speaker_mode) {
        sp.edit().putBoolean(kSpeakerMode, speaker_mode).commit();
    }

    public boolean allowInvalidCertificates() {

        return sp.getBoolean(kAllowInvalidCertificates, false);
    }

    public void setAllowInvalidCertificates(boolean allow_invalid_certificates) {
        sp.edit().putBoolean(kAllowInvalidCertificates, allow_invalid_certificates).commit();
    }

    public String getLastCalledNumber(){
        // The fallback comes from the BroadWorks singleton and is fetched on every call, even when
        // a number is already stored.
        return sp.getString(kLastCalledNumber, BroadWorks.getInstance(mContext).getLastCalledNumber());
    }

    public void setLastCalledNumber(String number){
        // Null or empty removes the key, so the getter falls back to the BroadWorks value.
        if(number != null && number.length() >0) {
            sp.edit().putString(kLastCalledNumber, number).commit();
        } else {
            sp.edit().remove(kLastCalledNumber).commit();
        }

    }

    public boolean shouldOfferDNDReminder() {
        // The reminder is offered only when isCCBW matches the package name.
        return isCCBW();
    }

    public boolean showDNDReminder() {
        return sp.getBoolean(kShowDNDReminder, false);
    }

    public void setShowDNDReminder(boolean show_reminder) {
        sp.edit().putBoolean(kShowDNDReminder, show_reminder).commit();
    }

    //***** private methods

    void adjust_hostname() {
        // no hostname adjustment in this build
    }
}
