/*
 * Shows a bottom sheet for editing an existing BroadWorks Anywhere location or creating a new one,
 * depending on the public `edit` flag and `location` model, which are read when the view is
 * created. In edit mode, each switch or checkbox tap and each Enter key in a text field writes the
 * whole `location` to BroadWorks at once, and the button asks for confirmation and then deletes
 * it. In new mode, the same inputs only update `location` until the button sends it with
 * `newAnywhereLocation`. While a request is pending, `setClickability(false)` disables every
 * input, and the request's callback re-enables them. A non-null message from a callback is shown
 * in the status label. Any dismissal, including one after a successful save or delete, notifies
 * `mDoneCallback`.
 */
package com.dalrivio.ccbw3.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.AnywhereLocation;
import com.dalrivio.ccbw3.R;

/**
 * The {@code EditAnywhereLocation} class is for Anywhere Locations.
 * This class allows editing existing BroadWorks Anywhere Locations and allows new ones to be created.
 * A BroadWorks Anywhere Location represents a phone number that can be setup to receive forwarded calls and ring.
 * It is in the form of a BottomSheetDialogFragment.
 *
 * get notification that the edit anywhere location is done by setting mDoneCallback
 */
public class EditAnywhereLocation extends BottomSheetDialogFragment implements View.OnKeyListener {

    public static final String TAG = "ccbw3." + EditAnywhereLocation.class.getSimpleName();

    /**
     * True when an existing location is being edited. It sets the header, the button's label and
     * colour, and whether changes are written to BroadWorks immediately or held until the save
     * button is pressed.
     */
    public boolean edit;

    private TextView header;
    private TextView status_label;   // used for displaying error messages

    private SwitchCompat active;
    private EditText number;
    private EditText description;
    private CheckBox broadworksCallControl;
    private CheckBox useDiversionInhibitor;
    private CheckBox answerConfirmationRequired = null;
    private AppCompatButton savedelete_button = null;

    AlertDialog mDeleteDialog = null;          // the delete confirmation dialog

    /**
     * Model that the controls are filled from and written back into. If it is still null when the
     * view is created, a fresh `AnywhereLocation` is used, so a new location starts from that
     * class's defaults.
     */
    public AnywhereLocation location;

    public interface EditAnywhereLocationCallback {
        void editAnywhereLocationIsDone();
    }

    /**
     * Invoked from `onDismiss`, so it fires on every close of the sheet, not only after a
     * successful save or delete.
     */
    public EditAnywhereLocationCallback mDoneCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG,"onCreateView()");
        View view;
        view = inflater.inflate(R.layout.edit_anywhere_location, container, false);

        header = view.findViewById(R.id.settings_anywhere_edit_location_header);
        // The layout's header text serves edit mode, so it is replaced only when a new location is
        // being created.
        if (! edit) {
            header.setText(R.string.settings_anywhere_new_location_header);
        }
        if (location == null) {
            location = new AnywhereLocation();
        }

        status_label = view.findViewById(R.id.status_label);
        // Hidden until `show_status` receives a message.
        status_label.setVisibility(View.GONE);

        active = view.findViewById(R.id.settings_anywhere_location_active_switch);
        number = view.findViewById(R.id.settings_anywhere_location_number);
        description = view.findViewById(R.id.settings_anywhere_location_description);
        broadworksCallControl = view.findViewById(R.id.settings_anywhere_location_broadworksCallControl);
        useDiversionInhibitor = view.findViewById(R.id.settings_anywhere_location_useDiversionInhibitor);
        answerConfirmationRequired = view.findViewById(R.id.settings_anywhere_location_answerConfirmationRequired);
        savedelete_button = view.findViewById(R.id.settings_anywhere_delete_location);

        // One button serves both modes: in edit mode it is a red delete button, and for a new
        // location it is a green save button. `savedelete_clicked` branches on the same flag.
        if (edit) {
            savedelete_button.setText(R.string.settings_anywhere_delete_location);
            savedelete_button.setBackgroundResource(R.drawable.rounded_corners);
            savedelete_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        } else {
            savedelete_button.setText(R.string.settings_anywhere_save_new_location);
            savedelete_button.setBackgroundResource(R.drawable.rounded_corners);
            savedelete_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
        }
        active.setChecked(false);
        active.setChecked(location.active);
        // The text fields get both the key listener (Enter commits the field) and the shared text
        // watcher (typing clears any error).
        description.setText(location.description);
        description.setOnKeyListener(this);
        description.addTextChangedListener(editor_textwatcher);
        number.setText(location.phoneNumber);
        number.addTextChangedListener(editor_textwatcher);
        number.setOnKeyListener(this);
        broadworksCallControl.setChecked(location.broadworksCallControl);
        useDiversionInhibitor.setChecked(location.useDiversionInhibitor);
        answerConfirmationRequired.setChecked(location.answerConfirmationRequired);

        // All four toggles share one listener, which tells them apart by view type and id.
        broadworksCallControl.setOnClickListener(setting_clicked);
        useDiversionInhibitor.setOnClickListener(setting_clicked);
        answerConfirmationRequired.setOnClickListener(setting_clicked);
        active.setOnClickListener(setting_clicked);
        savedelete_button.setOnClickListener(savedelete_clicked);

        // Once the dialog is shown, the bottom sheet is forced to the expanded state so the whole
        // form is visible instead of the sheet's collapsed height.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottom_dialog = (BottomSheetDialog) dialog;
                Log.d(TAG, "onShow()");
                View bottomSheet =
                bottom_dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);//explicitly set  design_bottom_sheet
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return view;
    }
    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        Log.d(TAG, "onDismiss())");
        // Runs after the base dismissal, so the caller is told only once the sheet is closing.
        if (mDoneCallback != null) {
            mDoneCallback.editAnywhereLocationIsDone();
        }
    }

    public View.OnClickListener savedelete_clicked = new View.OnClickListener() {
        /**
         * Called when the Save or Delete button is clicked.
         */
        @Override
        public void onClick(final View v) {
            AppCompatButton button = (AppCompatButton) v;
            Log.d(TAG, "savedelete_clicked()" + button.getText() + ", edit: " + edit);
            // Clears any error left from an earlier attempt before the new action starts.
            show_status(null);
            if (edit) {
                showConfirmDeleteDialog();
            } else {
                // Text is copied from the fields here because, in new mode, it is otherwise stored
                // only when Enter is pressed. Text typed without pressing Enter is still saved.
                location.description = description.getText().toString();
                location.phoneNumber = number.getText().toString();
                // An empty number, for example a blank field giving "", sends no request and shows
                // the "number needed" error instead.
                if (location.phoneNumber != null && location.phoneNumber.length()>0) {
                    // Disables the button and fields while the create request is in flight, so a
                    // second tap can't send it again.
                    setClickability(false);
                    BroadWorks.getInstance(getContext()).newAnywhereLocation(location, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String message) {
                            setClickability(true);
                            // A non-null message is the error text to show and leaves the sheet
                            // open for correction. Null means success, and the sheet is dismissed,
                            // which fires `mDoneCallback`.
                            if (message != null) {
                                // an error occurred
                                show_status(message);
                            } else {
                                dismiss();
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "savedelete_clicked()" + button.getText() + ", edit: " + edit + ", location.phoneNumber is empty");
                    show_status(getString(R.string.error_anywhere_number_needed));
                }
            }
        }
    };

    public View.OnClickListener setting_clicked = new View.OnClickListener() {
        /**
         * Called when a setting of the switch or checkboxes is clicked
         */
        @Override
        public void onClick(final View v) {
            // Any toggle clears the previous error.
            show_status(null);
            if (v instanceof android.widget.CheckBox) {
                CheckBox theCheckBox = (CheckBox) v;
                Log.d(TAG, "setting_clicked() - " + theCheckBox.getText() + " - " + theCheckBox.isChecked());
                // The checkbox's id decides which boolean on `location` takes its new checked
                // state.
                if (v.getId() == R.id.settings_anywhere_location_broadworksCallControl) {
                    location.broadworksCallControl = theCheckBox.isChecked();
                } else if (v.getId() == R.id.settings_anywhere_location_useDiversionInhibitor) {
                    location.useDiversionInhibitor = theCheckBox.isChecked();
                } else if (v.getId() == R.id.settings_anywhere_location_answerConfirmationRequired) {
                    location.answerConfirmationRequired = theCheckBox.isChecked();
                } else {
                    Log.d(TAG, "setting_clicked() - unknown setting: " + v.getId() + " - " + theCheckBox.getText() + " - " + theCheckBox.isChecked());
                }
            } else if (v instanceof SwitchCompat) {
                SwitchCompat theSwitch = (SwitchCompat) v;
                if (v.getId() == R.id.settings_anywhere_location_active_switch) {
                    location.active = theSwitch.isChecked();
                    Log.d(TAG, "setting_clicked() - location.active: " + theSwitch.isChecked());

                }
            } else if (v instanceof AppCompatButton) {
                AppCompatButton button = (AppCompatButton) v;
                if (v.getId() == R.id.settings_anywhere_delete_location) {
                    Log.d(TAG, "setting_clicked() - save/delete pressed: " + button.getText());
                }
            }
            // In edit mode, every toggle writes the whole location to BroadWorks right away. On an
            // error, the message is shown and the Anywhere settings are fetched again. Inputs stay
            // disabled until that fetch finishes, not just until the write fails.
            if (edit) {
                setClickability(false);
                BroadWorks.getInstance(getContext()).writeAnywhereLocation(location, true, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String message) {
                        if (message != null && message.length()>0) {
                            // an error occurred
                            show_status(message);
                            // refresh the settings
                            BroadWorks.getInstance(getContext()).getSettingsFor("BroadWorks Anywhere", new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String message) {
                                    setClickability(true);
                                }
                            });
                        } else {
                            setClickability(true);
                        }
                    }
                });
            } else {
                // For a new location, the change lives only in `location` until the save button
                // sends it.
                Log.d(TAG, "setting_clicked() - new location - nothing saved yet");

            }
        }
    };
    /**
     * Shared by both text fields. Only `onTextChanged` does anything.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // this clears the error message as soon as the user starts typing in the field
            show_status(null);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds and shows a confirmation dialog and keeps it in `mDeleteDialog` so both button
     * handlers can dismiss it and clear the reference. The field is assigned before `show()`, so
     * it is set whenever a button handler runs.
     */
    void showConfirmDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_anywhere_location_delete_title);
        builder.setMessage(R.string.settings_anywhere_location_message);
        // Add the buttons
        builder.setPositiveButton(R.string.settings_anywhere_location_delete_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "showConfirmDeleteDialog(), confirm selected ");
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                mDeleteDialog = null;

                // Same pattern as saving: inputs are disabled while the delete is pending. A null
                // message means it succeeded and closes the sheet, and a non-null message is shown
                // as the error.
                setClickability(false);
                BroadWorks.getInstance(getContext()).deleteLocation(location, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String message) {
                        setClickability(true);
                        if (message != null) {
                            // an error occurred
                            show_status(message);
                        } else {
                            dismiss();
                        }
                    }
                });
            }
        });
        // Cancelling only closes the confirmation and leaves the location and the sheet untouched.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                mDeleteDialog = null;
                Log.d(TAG, "showTransferNowDialog(), cancel selected ");
            }
        });

        mDeleteDialog = builder.create();
        mDeleteDialog.show();
    }
    /**
     * The only error display in the sheet. A non-null message shows the label with that text, and
     * null hides it. Taps, key edits and typing call it with null to clear stale errors.
     */
    void show_status(String message ) {
        if (message != null ) {
            status_label.setText(message);
            status_label.setVisibility(View.VISIBLE);
        } else {
            status_label.setVisibility(View.GONE);
        }
    }
    /**
     * Enables or disables all seven inputs together. Each BroadWorks request calls it with false
     * first and with true from its callback.
     */
    void setClickability (boolean click) {
        this.answerConfirmationRequired.setEnabled(click);
        this.useDiversionInhibitor.setEnabled(click);
        this.broadworksCallControl.setEnabled(click);
        this.active.setEnabled(click);
        this.number.setEnabled(click);
        this.description.setEnabled(click);
        this.savedelete_button.setEnabled(click);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
        // Only the key-down half of Enter is handled, so one press commits the field once rather
        // than again on key-up.
        if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // store the edited field in the location
                    EditText anyEdit = (EditText) view;
                    if (R.id.settings_anywhere_location_description == anyEdit.getId()) {
                        location.description = anyEdit.getText().toString();
                    } else if (R.id.settings_anywhere_location_number == anyEdit.getId()) {
                        location.phoneNumber = anyEdit.getText().toString();
                    }
                    Log.d(TAG, "onKey(), keyCode: Done, " + anyEdit.getHint() + ": " + anyEdit.getText());
                    Log.d(TAG, "onKey(), " + location.toString());
                    // As with the toggles, edit mode writes the location right away and refreshes
                    // the settings after an error. A new location only keeps the text until saved.
                    if (edit) {
                        setClickability(false);
                        BroadWorks.getInstance(getContext()).writeAnywhereLocation(location, true, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String message) {
                                if (message != null && message.length()>0) {
                                    // an error occurred
                                    show_status(message);
                                    // refresh the settings
                                    BroadWorks.getInstance(getContext()).getSettingsFor("BroadWorks Anywhere", new BroadWorks.DoneCallback() {
                                        @Override
                                        public void done(String message) {
                                            setClickability(true);
                                        }
                                    });
                                } else {
                                    setClickability(true);
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "setting_clicked() - new location - nothing saved yet");
                    }
                    // The keyboard is hidden after Enter in both modes, so the rest of the sheet
                    // becomes visible.
                    hideSoftKeyBoard();
            }
            // Returning false leaves the key event unconsumed, so the EditText still gets its
            // normal Enter handling.
            return false;
        }
        return false;
    }
    /**
     * Hides the soft keyboard by using the window token of the activity's focused view. It does
     * nothing when the input method is not accepting text or no view has focus.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText() && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    0
            );
        } else {
            Log.d(TAG, "hideSoftKeyBoard(), nothing to hide");
        }
    }

}
