/*
 * Drives the account sign-in form. It inflates the layout and fills the username, password and
 * hostname fields from Preferences. update_buttons switches the form between an editable Sign In
 * state and a locked Sign Out state. The action button either signs out, clearing the signed-in
 * flag and disconnecting XSIEvents, or checks the trimmed fields and calls BroadWorks getServices,
 * marking the user signed in and leaving the screen on success. onPause hands control to
 * MainActivity.login when signed in and otherwise saves what was typed. On Android O and later an
 * autofill callback is registered in onCreateView and removed in onDestroyView.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

public class FragmentAccount extends Fragment {
    private static final String TAG = "ccbw3."+FragmentAccount.class.getSimpleName();
    EditText usernameEditor = null;
    EditText passwordEditor = null;
    EditText hostnameEditor = null;
    Button account_forgot_credentials_button = null;
    Button account_action_button = null;
    Button account_serviceprovider_button = null;
    CheckBox accept_insecure_ssl_checkbox = null;
    TableRow accept_insecure_ssl_row = null;
    TableRow account_reset_password_row = null;
    TableRow account_serviceprovider_row = null;
    TextView account_reset_password_button = null;
    Button account_reset_password_label = null;
    TextView account_status_textview = null;
    Context mContext = null;

    /**
     * Set only on Android O and later; onResume and onDestroyView check the same SDK level before
     * touching it.
     */
    AutofillManager mAFM;
    AutofillManager.AutofillCallback mAutofillCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_account, container, false);
        Log.d(TAG, "onCreateView(), getId(): "+fragView.getId());

        // The service provider button gets the shared click listener, but its id has no case in
        // onClick, so a click only clears the status text and logs.
        Button btn = fragView.findViewById(R.id.account_serviceprovider_button);
        if (btn != null) {
            btn.setOnClickListener(mButtonOnClickListener);
        }

        account_status_textview = fragView.findViewById(R.id.account_status_textview);
        if (account_status_textview != null) {
            account_status_textview.setText("");
        }

        TextView copyrightnotice = fragView.findViewById(R.id.account_copyright_notice);
        if (copyrightnotice != null) {
            copyrightnotice.setText(Preferences.getInstance().getAppName());
        }

        account_serviceprovider_row = fragView.findViewById(R.id.account_serviceprovider_row);
        if (account_serviceprovider_row != null) {
            // Hidden at creation, and nothing in this class makes it visible again.
            account_serviceprovider_row.setVisibility(View.GONE);
        }

        account_forgot_credentials_button = fragView.findViewById(R.id.account_forgot_credentials_button);
        account_action_button = fragView.findViewById(R.id.account_action_button);
        account_serviceprovider_button = fragView.findViewById(R.id.account_serviceprovider_button);
        account_reset_password_row = fragView.findViewById(R.id.account_reset_password_row);
        account_reset_password_button = fragView.findViewById(R.id.account_reset_password_button);
        accept_insecure_ssl_checkbox = fragView.findViewById(R.id.accept_insecure_ssl_checkbox);

        // These two buttons, the three editors and the reset-password row are used without null
        // checks here and in update_buttons, so the layout must contain them.
        account_action_button.setOnClickListener(mButtonOnClickListener);
        account_forgot_credentials_button.setOnClickListener(mButtonOnClickListener);

        usernameEditor = fragView.findViewById(R.id.account_username);
        passwordEditor = fragView.findViewById(R.id.account_password);
        hostnameEditor = fragView.findViewById(R.id.account_hostname);

        // Autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getContext() can be used here because onCreateView runs while the fragment is
            // attached.
            mAFM = getContext().getSystemService(AutofillManager.class);
            mAutofillCallback = new AutofillManager.AutofillCallback() {
                @Override
                public void onAutofillEvent(@NonNull View view, int event) {
                    // The callback only logs the autofill events and does not change the form.
                    super.onAutofillEvent(view, event);
                    switch (event) {
                        case AutofillManager.AutofillCallback.EVENT_INPUT_SHOWN:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_SHOWN, viewid: "+view.getId());
                            break;
                        case AutofillManager.AutofillCallback.EVENT_INPUT_HIDDEN:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_HIDDEN, viewid: "+view.getId());
                            break;
                        case AutofillManager.AutofillCallback.EVENT_INPUT_UNAVAILABLE:
                            Log.d(TAG, "onAutofillEvent(), EVENT_INPUT_UNAVAILABLE, viewid: "+view.getId());
                            break;
                        default:
                            Log.d(TAG, "onAutofillEvent(), event: "+event+", viewid: "+view.getId());
                            break;

                    }
                }
            };
            // Each onCreateView registers a fresh callback, and onDestroyView unregisters it, so
            // callbacks do not pile up when the view is recreated.
            mAFM.registerCallback(mAutofillCallback);
        } else {
            mAutofillCallback = null;
        }

        // Called last because update_buttons dereferences the editors and buttons found above.
        update_buttons();

        return fragView;
    }

    /**
     * Reacts only to user toggles, because update_buttons detaches this listener while it loads
     * the stored value into the checkbox.
     */
    private CompoundButton.OnCheckedChangeListener checkbox_changed = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "checkbox_changed.onCheckedChanged(), isChecked: "+isChecked);
                // The setting is saved at once, unlike the text fields, which are saved on a
                // sign-in attempt or in onPause.
                Preferences.getInstance().setAllowInvalidCertificates(isChecked);
                if (account_status_textview != null) {
                    account_status_textview.setText("");
                }
            }
    };

    /**
     * Any edit to the three fields clears the status line, so an error from an earlier sign-in
     * attempt disappears once the user starts correcting the input.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (account_status_textview != null) {
                account_status_textview.setText("");
            }
            account_status_textview.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Brings the form in line with Preferences. It is called when the view is created and again
     * after sign-out, so each step must be safe to repeat.
     */
    private void update_buttons() {
        // Temporarily stop the listener to avoid looping
        usernameEditor.removeTextChangedListener(editor_textwatcher);
        passwordEditor.removeTextChangedListener(editor_textwatcher);
        hostnameEditor.removeTextChangedListener(editor_textwatcher);

        if (accept_insecure_ssl_checkbox != null) {
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(null);
            accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
        }

        // Stored values fill a field only when it is empty, so text already in a field is kept
        // when update_buttons runs again after sign-out.
        if (usernameEditor.getText() == null || usernameEditor.getText().length() == 0) {
            usernameEditor.setText(Preferences.getInstance().getUsername());
        }

        if (passwordEditor.getText() == null || passwordEditor.getText().length() == 0) {
            passwordEditor.setText(Preferences.getInstance().getPassword());
        }

        if (hostnameEditor.getText() == null || hostnameEditor.getText().length() == 0) {
            hostnameEditor.setText(Preferences.getInstance().getHostname());
        }

        // View depends on if we are signed in or not
        if (Preferences.getInstance(mContext).isSignedIn()) {
            // We are already signed in, change Sign In to Sign Out
            account_action_button.setText(R.string.account_signout);
            // The Sign In branch does not set these two views back to visible, so they stay hidden
            // for the rest of this view's life after a sign-out.
            account_reset_password_row.setVisibility(View.GONE);
            account_forgot_credentials_button.setVisibility(View.GONE);

            // Disable the entire form
            if (account_serviceprovider_button != null) {
                account_serviceprovider_button.setEnabled(false);
            }

            if (accept_insecure_ssl_checkbox != null) {
                accept_insecure_ssl_checkbox.setEnabled(false);
            }

            // In this state the editors have no TextWatcher, since it was removed above and only
            // the Sign In branch attaches it again.
            usernameEditor.setEnabled(false);
            passwordEditor.setEnabled(false);
            hostnameEditor.setEnabled(false);
        } else {
            // We are not currently signed in. Show Sign In.
            account_action_button.setText(R.string.account_signin);

            if (account_serviceprovider_button != null) {
                account_serviceprovider_button.setEnabled(true);
            }

            if (accept_insecure_ssl_checkbox != null) {
                accept_insecure_ssl_checkbox.setEnabled(true);
            }
            // Because the watcher was removed at the top, each call attaches it exactly once, in
            // this branch.
            usernameEditor.setEnabled(true);
            passwordEditor.setEnabled(true);
            hostnameEditor.setEnabled(true);

            // When the "other" provider is chosen, the stored default domain is cleared.
            if (Preferences.getInstance(getContext()).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
                Preferences.getInstance().setDefaultDomain(null);
            }

            // The form is editable, so start the listeners

            usernameEditor.addTextChangedListener(editor_textwatcher);
            passwordEditor.addTextChangedListener(editor_textwatcher);
            hostnameEditor.addTextChangedListener(editor_textwatcher);
        }

        if (account_serviceprovider_button != null) {
            // Fills the current provider name into the format string resource for the button
            // label.
            account_serviceprovider_button.setText(String.format(getString(R.string.account_serviceprovider), Preferences.getInstance(getContext()).getServiceProvider()));
        }

        // Only when isCCBW holds: the hostname editor is shown for the "other" provider and hidden
        // for a listed one. Otherwise its visibility is left as the layout set it.
        if (Preferences.getInstance(getContext()).isCCBW()) {
            if (Preferences.getInstance(getContext()).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
                hostnameEditor.setVisibility(View.VISIBLE);
            } else {
                hostnameEditor.setVisibility(View.GONE);
                // The hidden field is reset to the stored hostname, which replaces any typed text.
                // When signed out the TextWatcher is already attached here, so this also clears
                // the status text.
                hostnameEditor.setText(Preferences.getInstance().getHostname());
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // mAFM is non-null here because onCreateView set it under the same SDK check.
            mAFM.unregisterCallback(mAutofillCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView() is available here because onCreateView returned a view before onStart.
        Log.d(TAG, "onStart(), getView().getId(): "+getView().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(), getView().getId(): "+getView().getId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tells the autofill service that the root view was entered, so it can offer
            // suggestions for the form fields on resume.
            mAFM.notifyViewEntered(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // A successful sign-in sets the flag before calling onBackPressed, so if that takes the
        // fragment off screen, this branch runs and login follows.
        if (Preferences.getInstance(getContext()).isSignedIn()) {
            ((MainActivity)getActivity()).getSupportActionBar().show();
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Signed in: hand back to the main activity
            ((MainActivity)getActivity()).login();
        } else {
            // Not signed in: keep what was entered in the form
            String username = usernameEditor.getEditableText().toString().trim();
            // Values are trimmed before saving, so " alice " is stored as "alice".
            String password = passwordEditor.getEditableText().toString().trim();
            String hostname = hostnameEditor.getEditableText().toString().trim();
            Preferences.getInstance().setUsername(username);
            Preferences.getInstance().setPassword(password);
            Preferences.getInstance().setHostname(hostname);
        }
    }

    /**
     * One listener serves all buttons that share it and branches on the view id.
     */
    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (account_status_textview != null) {
                // Every click first clears the previous status message.
                account_status_textview.setText("");
            }

            // Determine which button was clicked
            switch (view.getId()) {
                case R.id.account_action_button:
                    Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button");
                    // Signing out needs no input check: the flag is cleared, the events channel is
                    // disconnected and the form is unlocked.
                    if (Preferences.getInstance(getContext()).isSignedIn()) {
                        // Sign out: the channel ends and the form is ready for a new sign-in.
                        Preferences.getInstance(getContext()).setSignedIn(false);
                        XSIEvents.getInstance(getContext()).disconnect();
                        // Redraws the form in its Sign In state and attaches the TextWatcher
                        // again.
                        update_buttons();
                        break;
                    }

                    // Input is stored before it is checked, so a rejected attempt still keeps what
                    // was typed.
                    String username = usernameEditor.getEditableText().toString().trim();
                    String password = passwordEditor.getEditableText().toString().trim();
                    String hostname = hostnameEditor.getEditableText().toString().trim();
                    Preferences.getInstance().setUsername(username);
                    Preferences.getInstance().setPassword(password);
                    Preferences.getInstance().setHostname(hostname);

                    // Sanity check the fields
                    if (username.length() == 0) {
                        // Checks run in the order username, password, hostname, connectivity, and
                        // only the first failure is shown. With both username and password blank,
                        // only the username message appears.
                        Snackbar.make(view, R.string.account_username_empty, Snackbar.LENGTH_LONG).show();
                        Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - "+getString(R.string.account_username_empty));
                    } else if (password.length() == 0) {
                        Snackbar.make(view, R.string.account_password_empty, Snackbar.LENGTH_LONG).show();
                        Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - "+getString(R.string.account_password_empty));
                    } else if (hostname.length() == 0) {
                        Snackbar.make(view, R.string.account_hostname_empty, Snackbar.LENGTH_LONG).show();
                        Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - "+getString(R.string.account_hostname_empty));
                    } else if (!((MainActivity) getActivity()).isOnline()) {
                        Snackbar.make(view, R.string.error_no_internet, Snackbar.LENGTH_LONG).show();
                        Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button - "+getString(R.string.error_no_internet));
                    } else {
                        // Disabled while the request is in flight so extra taps cannot start a
                        // second getServices. Only the error callback enables it again, because
                        // success leaves the screen.
                        account_action_button.setEnabled(false);

                        Log.d(TAG, "mButtonOnClickListener.onClick(), account_action_button, signing in");

                        // getServices serves as the credential check: any success response counts
                        // as a sign-in, and the response text is not read.
                        BroadWorks.getInstance(getContext()).getServices(new BroadWorks.Callback() {
                            @Override
                            public void onSuccessResponse(String response) {
                                Log.d(TAG, "getServices.onSuccessResponse()");
                                Preferences.getInstance(getContext()).setSignedIn(true);
                                // The response can arrive after the fragment is detached; then
                                // getActivity() is null and navigation is skipped.
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                Log.d(TAG, "login().onErrorResponse(), error: " + error);
                                if (account_status_textview != null) {
                                    // The error text is shown as received, and the next edit or
                                    // button click clears it.
                                    account_status_textview.setText(error);
                                }
                                account_action_button.setEnabled(true);
                            }
                        });
                    }
                    break;

                default:
                    // Reached by the service provider button, whose id has no case above.
                    Log.d(TAG, "mButtonOnClickListener.onClick() id: "+view.getId());
                    break;
            }
        }
    };
}
