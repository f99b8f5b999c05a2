/*
 * Lets the user enter sign-in details (username, password, host name and two URL prefixes), keep
 * them in Preferences, and sign in or out. onCreate looks up the views, sends their clicks to one
 * shared listener and calls update_buttons, which fills the fields and locks or unlocks them based
 * on the signed-in flag held in Preferences. Each handler that changes that flag or mShowAdvanced
 * calls update_buttons again. Signing in saves the fields, checks them, then starts a getServices
 * request; only its success callback sets the signed-in flag and finishes the activity with
 * RESULT_OK. While signed out, onPause saves the typed credentials, and the provider popup fills
 * the host and prefix fields from the list that CCBWUsageReporter holds in mServiceProvider.
 */
package com.dalrivio.ccbw3;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

public class AccountActivity extends AppCompatActivity {
    private static final String TAG = "ccbw3." + AccountActivity.class.getSimpleName();
    /**
     * Set only on API level 26 (O) and later; on older devices mAFM stays null and
     * mAutofillCallback is set to null.
     */
    AutofillManager mAFM;
    AutofillManager.AutofillCallback mAutofillCallback;

    EditText usernameEditor = null;
    EditText passwordEditor = null;
    EditText hostnameEditor = null;
    EditText xsiactions_prefix_editor = null;
    EditText xsievents_prefix_editor = null;
    TextView xsiactions_url = null;
    TextView xsievents_url = null;
    Button account_forgot_credentials_button = null;
    Button account_action_button = null;

    Button account_serviceprovider_button = null;
    Button account_sp_list_button = null;
    CheckBox accept_insecure_ssl_checkbox = null;
    TableRow account_reset_password_row = null;
    TableRow account_serviceprovider_row = null;
    TableRow account_prefix_row = null;
    TableRow account_advanced_button_row = null;
    TextView account_reset_password_button = null;
    Button account_reset_password_label = null;
    TextView account_status_textview = null;
    TextView account_advanced_button = null;
    /**
     * Holds the activity itself so the anonymous listeners below can pass a Context to
     * Preferences, XSIEvents and the BroadWorks class.
     */
    Context mContext = null;
    /**
     * Read by update_buttons to choose the advanced button label and whether the prefix row is
     * shown; flipped by the advanced button.
     */
    boolean mShowAdvanced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");

        // Later lookups such as account_advanced_button_row, account_action_button and the editors
        // are used without null checks, so the layout must contain those ids or onCreate throws
        // NullPointerException.
        setContentView(R.layout.fragment_account);

        // tmp refers to the same view that is stored later in account_serviceprovider_button;
        // onClick has no branch for its id, so a click on it only clears the status text and logs
        // the id.
        Button tmp = findViewById(R.id.account_serviceprovider_button);
        if (tmp != null) {
            tmp.setOnClickListener(mButtonOnClickListener);
        }
        account_status_textview = findViewById(R.id.account_status_textview);
        if (account_status_textview != null) {
            account_status_textview.setText("");
        }
        accept_insecure_ssl_checkbox = findViewById(R.id.accept_insecure_ssl_checkbox);
        account_sp_list_button = findViewById(R.id.account_sp_list_button);
        if (account_sp_list_button != null) {
            account_sp_list_button.setOnClickListener(mButtonOnClickListener);
        }
        account_advanced_button = findViewById(R.id.account_advanced_button);
        // The hide label set just below is replaced by update_buttons at the end of onCreate,
        // which shows the show-advanced label because this flag starts as false.
        mShowAdvanced = false;
        if (account_advanced_button != null) {
            account_advanced_button.setText(R.string.account_hide_advanced);
            account_advanced_button.setOnClickListener(mButtonOnClickListener);
        }
        account_advanced_button_row = findViewById(R.id.account_advanced_button_row);
        account_advanced_button_row.setOnClickListener(mButtonOnClickListener);
        account_prefix_row = findViewById(R.id.account_prefix_row);
        if (account_prefix_row != null) {
            account_prefix_row.setVisibility(View.GONE);
        }
        xsiactions_prefix_editor = findViewById(R.id.xsiactions_prefix_prefix);
        xsievents_prefix_editor = findViewById(R.id.xsievents_prefix_editor);
        xsiactions_url = findViewById(R.id.xsiactions_url);
        xsievents_url = findViewById(R.id.xsievents_url);
        TextView copyright = findViewById(R.id.account_copyright_notice);
        if (copyright != null) {
            copyright.setText(Preferences.getInstance(this).getAppName());
        }
        account_serviceprovider_row = findViewById(R.id.account_serviceprovider_row);
        if (account_serviceprovider_row != null) {
            account_serviceprovider_row.setVisibility(View.GONE);
        }
        account_forgot_credentials_button = findViewById(R.id.account_forgot_credentials_button);
        account_action_button = findViewById(R.id.account_action_button);
        account_serviceprovider_button = findViewById(R.id.account_serviceprovider_button);
        account_reset_password_row = findViewById(R.id.account_reset_password_row);
        account_reset_password_button = findViewById(R.id.account_reset_password_button);
        account_action_button.setOnClickListener(mButtonOnClickListener);
        account_forgot_credentials_button.setOnClickListener(mButtonOnClickListener);
        usernameEditor = findViewById(R.id.account_username);
        passwordEditor = findViewById(R.id.account_password);
        hostnameEditor = findViewById(R.id.account_hostname);

        // Autofill is not available before API 26. The callback only logs each autofill event for
        // the view it reports.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mAFM = getSystemService(AutofillManager.class);
            mAutofillCallback =  new AutofillManager.AutofillCallback() {
                @Override
                public void onAutofillEvent(View view, int event) {
                    super.onAutofillEvent(view, event);

                    switch (event) {
                        case EVENT_INPUT_HIDDEN:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_HIDDEN, viewid: " + view.getId());
                            break;
                        case EVENT_INPUT_SHOWN:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_SHOWN, viewid: " + view.getId());
                            break;
                        case EVENT_INPUT_UNAVAILABLE:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_UNAVAILABLE, viewid: " + view.getId());
                            break;
                        default:
                            Log.d(TAG, "onAutofillEvent(), event: " + event + ", viewid: " + view.getId());
                    }
                }
            };
            mAFM.registerCallback(mAutofillCallback);
        }
        else {
            mAutofillCallback = null;
        }

        // Runs before any text watcher is attached, so filling the editors from Preferences here
        // does not clear the status or trigger a host name suggestion.
        update_buttons();

        // Requests the provider list that show_serviceProviders later reads from mServiceProvider.
        CCBWUsageReporter.getInstance(this).getServiceProviders();
    }

    // update the buttons (sign in out etc), depending on the status of the user signed in aspects of the app
    // the usernameEditor, passwordEditor and hostnameEditor are enabled depending on the signed_in status.
    private void update_buttons() {
        // The watchers are detached before the setText calls below so those programmatic changes
        // do not fire them. Removing first also keeps repeated calls from stacking duplicate
        // watchers when the signed-out branch adds them again.
        usernameEditor.removeTextChangedListener(username_textwatcher);
        passwordEditor.removeTextChangedListener(editor_textwatcher);
        hostnameEditor.removeTextChangedListener(editor_textwatcher);
        xsievents_prefix_editor.removeTextChangedListener(editor_textwatcher);
        xsiactions_prefix_editor.removeTextChangedListener(editor_textwatcher);

        if (account_advanced_button != null) {
            account_advanced_button.setText(mShowAdvanced ? R.string.account_hide_advanced : R.string.account_show_advanced);
        }
        if (mShowAdvanced) {
            account_prefix_row.setVisibility(View.VISIBLE);
        } else {
            account_prefix_row.setVisibility(View.GONE);
        }

        account_advanced_button_row = findViewById(R.id.account_advanced_button_row);
        account_advanced_button_row.setOnClickListener(mButtonOnClickListener);
        if (accept_insecure_ssl_checkbox != null) {
            // The listener is detached while the box is synced from Preferences. Otherwise
            // setChecked would call checkbox_changed and write the same value back.
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(null);
            accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
        }
        // Only empty fields are filled from Preferences, so text the user has typed survives when
        // update_buttons runs again, for example after toggling the advanced section.
        if ((usernameEditor.getText() == null) || usernameEditor.getText().length() == 0) {
            usernameEditor.setText(Preferences.getInstance().getUsername());
        }

        if ((passwordEditor.getText() == null) || (passwordEditor.getText().length() == 0)) {
            passwordEditor.setText(Preferences.getInstance().getPassword());
        }

        if ((hostnameEditor.getText() == null) || (hostnameEditor.getText().length() == 0)) {
            hostnameEditor.setText(Preferences.getInstance().getHostname());
        }

        if ((xsiactions_prefix_editor.getText() == null) || (xsiactions_prefix_editor.getText().length() == 0)) {
            xsiactions_prefix_editor.setText(Preferences.getInstance().xsi_actions_prefix());
        }

        if ((xsievents_prefix_editor.getText() == null) || (xsievents_prefix_editor.getText().length() == 0)) {
            xsievents_prefix_editor.setText(Preferences.getInstance().xsi_events_prefix());
        }

        // The labels join host name and prefix directly. Sign-in stores the host name with a
        // trailing slash, so a host name of "host/" and a prefix of "xsi" give "host/xsi". Both
        // labels are hidden just below either way.
        if (Preferences.getInstance().getHostname().length() > 0) {
            xsievents_url.setText(Preferences.getInstance().getHostname() + Preferences.getInstance().xsi_events_prefix());
            xsiactions_url.setText(Preferences.getInstance().getHostname() + Preferences.getInstance().xsi_actions_prefix());
        }

        xsievents_url.setVisibility(View.GONE);
        xsiactions_url.setVisibility(View.GONE);

        // Signed in: every input is disabled and the action button becomes sign-out. Signed out:
        // inputs are enabled and the text watchers are attached again.
        if (Preferences.getInstance(mContext).isSignedIn()) {
            account_action_button.setText(R.string.account_signout);
            account_reset_password_row.setVisibility(View.GONE);
            account_forgot_credentials_button.setVisibility(View.GONE);
            if (account_serviceprovider_button != null) account_serviceprovider_button.setEnabled(false);
            if (accept_insecure_ssl_checkbox != null) accept_insecure_ssl_checkbox.setEnabled(false);
            usernameEditor.setEnabled(false);
            passwordEditor.setEnabled(false);
            hostnameEditor.setEnabled(false);
            xsiactions_prefix_editor.setEnabled(false);
            xsievents_prefix_editor.setEnabled(false);
        } else {
            account_action_button.setText(R.string.account_signin);
            if (account_serviceprovider_button != null) account_serviceprovider_button.setEnabled(true);
            if (accept_insecure_ssl_checkbox != null) accept_insecure_ssl_checkbox.setEnabled(true);

            usernameEditor.setEnabled(true);
            passwordEditor.setEnabled(true);
            hostnameEditor.setEnabled(true);
            xsiactions_prefix_editor.setEnabled(true);
            xsievents_prefix_editor.setEnabled(true);

            // Choosing the "other" provider entry clears the default domain by setting it to null.
            if (Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
                Preferences.getInstance().setDefaultDomain(null);
            }

            usernameEditor.addTextChangedListener(username_textwatcher);
            passwordEditor.addTextChangedListener(editor_textwatcher);
            hostnameEditor.addTextChangedListener(editor_textwatcher);
            xsiactions_prefix_editor.addTextChangedListener(editor_textwatcher);
            xsievents_prefix_editor.addTextChangedListener(editor_textwatcher);
        }
        if (account_serviceprovider_button != null)
            account_serviceprovider_button.setText(String.format(getString(R.string.account_serviceprovider), Preferences.getInstance(this).getServiceProvider()));
        // In the isCCBW mode the host name field is shown only for the "other" provider. For a
        // listed provider it is hidden and reset to the stored host name, so it cannot be edited
        // by hand.
        if (Preferences.getInstance(this).isCCBW()) {
            if (Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
                hostnameEditor.setVisibility(View.VISIBLE);
            } else {
                hostnameEditor.setVisibility(View.GONE);
                hostnameEditor.setText(Preferences.getInstance().getHostname());
            }
        }

    }

    /**
     * Attached only while signed out. Any edit clears the status text, so a message from a failed
     * sign-in disappears once the user changes a field.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (account_status_textview != null) {
                account_status_textview.setText("");
            }
            account_status_textview.setText("");
        }
    };

    private TextWatcher username_textwatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // Each username keystroke clears the status and may suggest a host name.
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            Log.d(TAG, "onTextChanged, charSequence: " + charSequence);
            if (account_status_textview != null) {
                account_status_textview.setText("");
            }
            account_status_textview.setText("");
            String tmp = hostnameEditor.getEditableText().toString().trim();

            // The suggestion is only made while the host name field is empty. Once a non-null
            // suggestion fills it, later keystrokes leave it alone: typing "a" could fill the
            // host, and typing "ab" then changes nothing.
            if (tmp.isEmpty()) {
                // if hostname is empty, then add the hostname automatically
                tmp = Preferences.getInstance(mContext).suggestHostname(charSequence.toString());
                if (tmp != null) {
                    hostnameEditor.setText(tmp);
                }
            }
        }
    };

    /**
     * The choice is written to Preferences as soon as the box changes, not when the user signs in.
     * update_buttons disables the box while signed in.
     */
    private CompoundButton.OnCheckedChangeListener checkbox_changed = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "checkbox_changed.onCheckedChanged(), isChecked: " + isChecked);
            Preferences.getInstance().setAllowInvalidCertificates(isChecked);

            if (account_status_textview != null) {
                account_status_textview.setText("");
            }
        }
    };

    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (account_status_textview != null) {
                account_status_textview.setText("");
            }
            // Dispatches on the clicked view's id. All of the activity's clickable views share
            // this one listener.
            if (view.getId() == R.id.account_action_button) {
                Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button");
                if (Preferences.getInstance(mContext).isSignedIn()) {
                    // Sign out: the channel ends and the screen is ready for a new sign-in.
                    Preferences.getInstance(mContext).setSignedIn(false);
                    XSIEvents.getInstance(mContext).disconnect();
                    update_buttons();
                    return;
                }
                // All five values are trimmed, so a field that holds only spaces counts as empty
                // in the checks below.
                String username = usernameEditor.getEditableText().toString().trim();
                String password = passwordEditor.getEditableText().toString().trim();
                String hostname = hostnameEditor.getEditableText().toString().trim();
                String xsievents_prefix = xsievents_prefix_editor.getEditableText().toString().trim();
                String xsiactions_prefix = xsiactions_prefix_editor.getEditableText().toString().trim();

                // A trailing slash is enforced, so "host" is stored as "host/" and the prefix can
                // be appended directly. Because this happens before the empty check, an empty
                // hostname becomes "/", which is what that check looks for.
                if (!hostname.endsWith("/")) {
                    hostname = hostname + "/";
                }

                // The values are stored before they are checked, so a rejected attempt still saves
                // what was typed, including empty fields.
                Preferences.getInstance().setUsername(username);
                Preferences.getInstance().setPassword(password);
                Preferences.getInstance().setHostname(hostname);
                Preferences.getInstance().set_xsi_actions_prefix(xsiactions_prefix);
                Preferences.getInstance().set_xsi_events_prefix(xsievents_prefix);
                // The checks run in order: username, password, host name, then network. The first
                // failure shows a snackbar and no request is sent.
                if (username.length() == 0) {
                    // username is required
                    Snackbar.make(view, R.string.account_username_empty, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - " + getString(R.string.account_username_empty));
                } else if (password.length() == 0) {
                    // password is required
                    Snackbar.make(view, R.string.account_password_empty, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - " + getString(R.string.account_password_empty));
                } else if (hostname.equals("/")) {
                    // hostname is required
                    Snackbar.make(view, R.string.account_hostname_empty, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - " + getString(R.string.account_hostname_empty));
                } else if (!isOnline()) {
                    Snackbar.make(view, R.string.error_no_internet, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - " + getString(R.string.error_no_internet));
                } else {
                    // The button stays disabled while the request runs, which blocks a second
                    // sign-in. It is enabled again only by the error callback, because the success
                    // callback finishes the activity.
                    account_action_button.setEnabled(false);
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button, signing in");
                    BroadWorks.getInstance(mContext).getServices(new BroadWorks.Callback() {
                        @Override
                        public void onSuccessResponse(String msg) {
                            Log.d(TAG, "getServices.onSuccessResponse()");

                            // This is the only place the signed-in flag becomes true. Setting
                            // RESULT_OK before finish() passes the success back to the caller.
                            Preferences.getInstance(mContext).setSignedIn(true);
                            setResult(Activity.RESULT_OK);
                            AccountActivity.this.finish();
                        }

                        @Override
                        public void onErrorResponse(String msg) {
                            Log.d(TAG, "login().onErrorResponse(), error: " + msg);
                            if (account_status_textview != null) {
                                // The server's error text is shown in the status line.
                                // editor_textwatcher clears it again on the next edit.
                                account_status_textview.setText(msg);
                            }
                            account_action_button.setEnabled(true);
                        }
                    });
                }
            } else if (view.getId() == R.id.account_advanced_button) {
                // Flipping the flag and calling update_buttons shows or hides the prefix row and
                // swaps the button label.
                mShowAdvanced = !mShowAdvanced;
                Log.d(TAG, "mButtonOnClickListener.onClick(), account_advanced_button, mShowAdvanced is now " + mShowAdvanced);
                update_buttons();

            } else if (view.getId() == R.id.account_sp_list_button) {
                Log.d(TAG, "mButtonOnClickListener.onClick(), account_sp_list_button");
                show_serviceProviders();
            } else {
                Log.d(TAG, "mButtonOnClickListener.onClick() id: " + view.getId());
            }
        }
    };

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null. Otherwise it returns whether that network is connected.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");
        // While signed out, typed credentials are kept across pauses. The prefixes are not saved
        // here, and the host name is stored without the trailing slash that sign-in adds.
        if (!Preferences.getInstance(this).isSignedIn()) {
            String username = usernameEditor.getEditableText().toString().trim();
            String password = passwordEditor.getEditableText().toString().trim();
            String hostname = hostnameEditor.getEditableText().toString().trim();

            Preferences.getInstance().setUsername(username);
            Preferences.getInstance().setPassword(password);
            Preferences.getInstance().setHostname(hostname);
        }
    }

    /**
     * Builds a popup anchored to the provider list button. Each provider becomes a menu item whose
     * group id is its index in mServiceProvider.
     */
    void show_serviceProviders() {

        Log.d(TAG, "show_serviceProviders(), mServiceProviders.size(): " + CCBWUsageReporter.getInstance(this).mServiceProvider.size());

        PopupMenu popup = new PopupMenu(this, account_sp_list_button);
        for (int i = 0; i < CCBWUsageReporter.getInstance(this).mServiceProvider.size(); i++) {
            CCBWUsageReporter.ServiceProvider sp = CCBWUsageReporter.getInstance(this).mServiceProvider.get(i);
            // The group id carries the list index back to the click handler. For example, the
            // third provider is added with group 2 and read back with get(2).
            popup.getMenu().add(i, 0, 0, sp.name);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final CCBWUsageReporter.ServiceProvider sp = CCBWUsageReporter.getInstance(mContext).mServiceProvider.get(item.getGroupId());
                Log.d(TAG, "show_serviceProviders.onMenuItemClick(),  name: " + sp.name + ", xsp_hostname: " + sp.xsp_hostname);

                // The chosen provider's host name and both prefixes replace the editor contents.
                // Because the signed-out watchers are attached, this also clears the status text.
                AccountActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hostnameEditor.setText(sp.xsp_hostname);
                        xsiactions_prefix_editor.setText(sp.xsiactions_prefix);
                        xsievents_prefix_editor.setText(sp.xsievents_prefix);
                    }
                });

                // Returning false tells PopupMenu that the click was not consumed here.
                return false;
            }
        });
        popup.show();
    }
}
