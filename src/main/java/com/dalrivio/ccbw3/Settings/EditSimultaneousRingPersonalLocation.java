/*
 * Bottom sheet that edits one simultaneous-ring location held in the BroadWorks singleton's
 * SimultaneousRingPersonal list, or builds a new one. The caller sets edit, index and
 * mDoneCallback before the sheet is shown. onCreateView then takes the list entry at index or
 * makes a fresh SimRingLocation, and wires up the number field, the answer-confirmation checkbox
 * and a single button that deletes in edit mode and saves in new mode. Each change is first
 * applied to the shared list, and then writeSettingsFor pushes the whole service. Controls are
 * disabled until the write callback reports back, and any error text it returns is shown in
 * status_label.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.SimultaneousRingPersonal;
import com.dalrivio.ccbw3.R;

import java.util.ArrayList;

/**
 * Implements OnKeyListener so that pressing Enter in the number field can commit the address.
 */
public class EditSimultaneousRingPersonalLocation extends BottomSheetDialogFragment implements View.OnKeyListener {
    public static final String TAG = "ccbw3." + EditSimultaneousRingPersonalLocation.class.getSimpleName();

    /**
     * When true, the sheet works on the existing entry at index and its button deletes it. When
     * false, it builds a new location and index is never read.
     */
    public boolean edit;
    public int index;

    private TextView header, status_label;
    private CheckBox answerConfirmationRequired = null;
    private EditText number;
    /**
     * In edit mode this is the same object as the list entry, so field assignments reach the
     * shared list at once. In new mode it stays detached until Save adds it.
     */
    private SimultaneousRingPersonal.SimRingLocation location;
    /**
     * Kept in a field so that both button handlers can dismiss the confirmation and drop the
     * reference.
     */
    AlertDialog mDeleteDialog = null;
    private AppCompatButton savedelete_button = null;

    public interface EditSimultaneousRingPersonalLocationCallback {
        public void editSimultaneousRingPersonalLocationDone();
    }

    /**
     * Invoked from onDismiss, so it fires on every close of the sheet, whether after a successful
     * write or a plain user dismissal.
     */
    public EditSimultaneousRingPersonalLocationCallback mDoneCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View returnView = inflater.inflate(R.layout.edit_simring_location, container, false);

        /* Header */
        header = returnView.findViewById(R.id.settings_srp_edit_location_header);
        if (!edit) header.setText(R.string.settings_srp_new_location_header);

        // Edit mode reads simRingLocations without a null check, so the caller must pass an index
        // valid for a non-null list. SimRingLocation is an inner class, hence the outer-instance
        // new syntax.
        if (edit) location = BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.get(index);
        else location = (BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal).new SimRingLocation();
        status_label = returnView.findViewById(R.id.status_label);
        status_label.setVisibility(View.GONE);
        number = returnView.findViewById(R.id.settings_srp_address);
        answerConfirmationRequired = returnView.findViewById(R.id.settings_srp_answerConfirmationRequired);
        savedelete_button = returnView.findViewById(R.id.settings_srp_delete_number);

        if (edit) {
            savedelete_button.setText(R.string.settings_srp_delete_number);
            savedelete_button.setBackgroundResource(R.drawable.rounded_corners);
            savedelete_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        } else {
            savedelete_button.setText(R.string.settings_srp_save_number);
            savedelete_button.setBackgroundResource(R.drawable.rounded_corners);
            savedelete_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
        }

        number.setText(location.address);
        // The watcher is attached after setText, so loading the stored address does not run it.
        number.addTextChangedListener(editor_textwatcher);
        number.setOnKeyListener(this);

        answerConfirmationRequired.setChecked(location.answerConfirmationRequired);
        answerConfirmationRequired.setOnClickListener(setting_clicked);

        savedelete_button.setOnClickListener(savedelete_clicked);

        /* Fully expand the bottom sheet once shown */
        getDialog().setOnShowListener((new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // BottomSheetDialogFragment builds its dialog as a BottomSheetDialog, so this cast
                // holds.
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                Log.d(TAG, "onShow()");

                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }));

        return returnView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "onDismiss())");
        if (mDoneCallback != null ) mDoneCallback.editSimultaneousRingPersonalLocationDone();
    }

    /**
     * Asks before deleting the entry at index. Only the positive button touches the list and the
     * server.
     */
    void showConfirmDeleteDialog() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_srp_location_delete_title);
        builder.setMessage(R.string.settings_srp_location_message);

        // Add the buttons
        builder.setPositiveButton(R.string.settings_srp_location_delete_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "showConfirmDeleteDialog(), confirm selected ");

                if (mDeleteDialog.isShowing()) mDeleteDialog.dismiss();
                mDeleteDialog = null;

                // Controls stay disabled until the write callback runs, so the button cannot start
                // a second delete while this one is pending.
                setClickability(false);
                // The entry is removed from the list before the write; if the write fails, the
                // status is shown and the entry is put back.
                BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.remove(index);
                BroadWorks.getInstance(getContext()).writeSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String status) {
                        setClickability(true);
                        // A non-null status is an error text, and null means success. Restoring
                        // puts the same object back at its old position: for [A,B,C] with index 1,
                        // remove gives [A,C] and add(1,B) gives [A,B,C] again.
                        if (status != null) {
                            BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.add(index, location);
                            show_status(status);
                        } else {
                            // Success closes the sheet, and onDismiss then notifies the caller.
                            dismiss();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the confirmation. The list and the server are left untouched.
                if (mDeleteDialog.isShowing()) mDeleteDialog.dismiss();
                mDeleteDialog = null;
                Log.d(TAG, "showTransferNowDialog(), cancel selected ");
            }
        });
        mDeleteDialog = builder.create();
        mDeleteDialog.show();
    }

    /**
     * One button with two meanings, chosen by edit: delete after confirmation, or validate and
     * save the new entry.
     */
    public View.OnClickListener savedelete_clicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AppCompatButton b = (AppCompatButton) v;
            Log.d(TAG, "savedelete_clicked()" + b.getText() + ", edit: " + edit);
            // Clears an error left over from an earlier attempt before a new one starts.
            show_status(null);
            if (edit) {
                showConfirmDeleteDialog();
            } else {

                // The typed number is saved whether or not Enter was pressed.
                location.address = number.getText().toString();
                // An empty field stops here, before any change to the list, so nothing is written.
                if (location.address == null || location.address.length() <= 0) {
                    Log.d(TAG, "savedelete_clicked()" + b.getText() + ", edit: " + edit + ", location.address is empty");
                    show_status(getString(R.string.error_anywhere_number_needed));
                    return;
                }

                setClickability(false);
                // The list can be null when the service holds no locations yet. Creating it here
                // lets the first entry be added.
                if (BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations == null)
                    BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations = new ArrayList<>();
                // The location is added before the write, and a failed write takes it out of the
                // list again, so pressing Save again adds it once.
                BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.add(location);
                BroadWorks.getInstance(getContext()).writeSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String status) {
                        setClickability(true);
                        if (status != null) {
                            // Removal is by object rather than by position, so the entry appended
                            // above is taken out wherever it sits.
                            BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.remove(location);
                            show_status(status);
                        } else {
                            dismiss();
                        }
                    }
                });
            }
        }
    };

    /**
     * Copies the checkbox state into location. In edit mode it writes at once; in new mode the
     * value waits for Save.
     */
    public View.OnClickListener setting_clicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            show_status(null);
            if (v instanceof CheckBox) {
                CheckBox c = (CheckBox) v;
                Log.d(TAG, "setting_clicked() - " + c.getText() + " - " + c.isChecked());
                if (v.getId() == R.id.settings_srp_answerConfirmationRequired) {
                    location.answerConfirmationRequired = c.isChecked();
                } else {
                    Log.d(TAG, "setting_clicked() - unknown setting: " + v.getId() + " - " + c.getText() + " - " + c.isChecked());
                }
            }

            if (edit) {
                setClickability(false);
                // Here location is the object taken from index, so set puts back the same
                // reference.
                BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.set(index, location);
                BroadWorks.getInstance(getContext()).writeSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String status) {
                        // Unlike the save and delete paths, failure here means a non-null,
                        // non-empty status. After showing it, getSettingsFor is called, and the
                        // controls stay disabled until that call's callback runs.
                        if (status != null && status.length() > 0) {
                            show_status(status);
                            BroadWorks.getInstance(getContext()).getSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String status) {
                                    setClickability(true);
                                }
                            });
                        } else {
                            setClickability(true);
                        }
                    }
                });
            }
            else {
                Log.d(TAG, "setting_clicked() - new location - nothing saved yet");
            }
        }
    };

    /**
     * A null argument hides the label. Any other string, even an empty one, is shown.
     */
    void show_status(String s) {
        if (s != null) {
            status_label.setText(s);
            status_label.setVisibility(View.VISIBLE);
        } else {
            status_label.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables all three inputs together, so nothing can be edited while a write is in
     * flight.
     */
    void setClickability(boolean enabled) {
        answerConfirmationRequired.setEnabled(enabled);
        number.setEnabled(enabled);
        savedelete_button.setEnabled(enabled);
    }

    /**
     * Its only job is to clear a shown error as soon as the user types.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            show_status(null);
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A key press produces both a down and an up event. Acting only on ACTION_DOWN runs the
        // write once per press.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            EditText et = (EditText) v;
            // The field text is always copied into location, even for a new entry. The save button
            // later reads the field again anyway.
            location.address = et.getText().toString();
            Log.d(TAG, "onKey(), keyCode: Done, " + et.getHint() + ": " + et.getText());
            Log.d(TAG, "onKey(), " + location.toString());

            hideSoftKeyBoard();
            // For an existing entry, Enter writes at once and handles errors the same way the
            // checkbox does.
            if (edit) {
                setClickability(false);
                BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.set(index, location);
                BroadWorks.getInstance(getContext()).writeSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String status) {
                        if (status != null && status.length() > 0) {
                            show_status(status);
                            BroadWorks.getInstance(getContext()).getSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String status) {
                                    setClickability(true);
                                }
                            });
                        } else {
                            setClickability(true);
                        }
                    }
                });
            }
            else {
                // For a new location, Enter only updates location. Nothing reaches the list or the
                // server until the button is pressed.
                Log.d(TAG, "setting_clicked() - new location - nothing saved yet");
            }
            hideSoftKeyBoard();
        }
        // Returning false lets the EditText go on handling the key as well.
        return false;
    }

    /**
     * Hides the keyboard only when input is active and the activity has a focused view with a
     * window token. Otherwise it just logs.
     */
    private void hideSoftKeyBoard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } else {
            Log.d(TAG, "hideSoftKeyBoard(), nothing to hide");
        }
    }
}
