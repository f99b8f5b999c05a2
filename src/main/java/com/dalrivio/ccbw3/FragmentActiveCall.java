/*
 * Shows the user's current calls and lets them transfer, merge, hold or resume, hang up, record,
 * open a keypad or add a call. While the fragment is resumed, a timer on the UI thread rereads the
 * calls for the configured username from XSIEvents once per second. Each tick redraws one or two
 * call rows and decides again which buttons are enabled. When no calls remain, it cancels the
 * timer and pops the back stack. Every click goes through one shared listener, which either sends
 * a named command through BroadWorks with the call's user and call ids or opens a contact picker
 * fragment with a mode constant. The field active_call_index, set by tapping a row, picks the call
 * that hang-up (outside a conference) and record act on, and the row that is highlighted.
 */
package com.dalrivio.ccbw3;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Call;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentActiveCall extends Fragment {
    public static final String TAG = "ccbw3." + FragmentActiveCall.class.getSimpleName();

    /**
     * Drives updateCalls once per second. onResume creates it only when the field is null, and
     * onPause or an empty call list cancels and nulls it, so this fragment runs at most one such
     * timer at a time.
     */
    Timer mUpdateDurationsTimer = null;
    ProgressDialog mProgressDialog = null;
    /**
     * Replaced as a whole on every updateCalls; entries 0 and 1 feed the line1 and line2 rows. It
     * starts empty, so the setButtonAvailability call in onResume changes nothing before the first
     * timer tick fills it.
     */
    List<Call> mCalls = new ArrayList<>();

    /**
     * activecall_swap has two roles: it is hold or resume with one call and swap with two calls,
     * and setButtonAvailability changes its icon and label to match.
     */
    AppCompatButton activecall_transfer, activecall_keypad, activecall_add, activecall_merge, activecall_swap, activecall_record;
    ImageButton activecall_hangup;
    RelativeLayout line1, line2;
    ImageView activecall_icon, activecall_line1_icon, activecall_line2_icon;
    TextView activecall_name, activecall_line1_name, activecall_line2_name, activecall_duration, activecall_line1_duration, activecall_line2_duration, activecall_status;
    /**
     * line holds the single-call view and lines holds the two-row view; updateCalls makes one
     * visible and hides the other.
     */
    LinearLayout line, lines;

    /**
     * Either 0 or 1. It is reset to 0 in onCreateView and whenever only one call remains, so it
     * never points past the end of a one-call list for long.
     */
    int active_call_index;
    /**
     * These values go into the picker fragment's mode field just before that fragment replaces
     * this one.
     */
    public static int PickerModeAddCall = 1, PickerModeTransfer = 2, PickerModeBlindTransfer = 3, PickerModeKeypad = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView()");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.active_call, container, false);

        activecall_status = v.findViewById(R.id.activecall_status);

        lines = v.findViewById(R.id.lines);
        line = v.findViewById(R.id.line);
        line1 = v.findViewById(R.id.line1);
        line2 = v.findViewById(R.id.line2);

        activecall_icon = v.findViewById(R.id.activecall_icon);
        activecall_line1_icon = v.findViewById(R.id.activecall_line1_icon);
        activecall_line2_icon = v.findViewById(R.id.activecall_line2_icon);

        activecall_name = v.findViewById(R.id.activecall_name);
        activecall_line1_name = v.findViewById(R.id.activecall_line1_name);
        activecall_line2_name = v.findViewById(R.id.activecall_line2_name);

        activecall_duration = v.findViewById(R.id.activecall_duration);
        activecall_line1_duration = v.findViewById(R.id.activecall_line1_duration);
        activecall_line2_duration = v.findViewById(R.id.activecall_line2_duration);

        activecall_transfer = v.findViewById(R.id.activecall_transfer);
        activecall_keypad = v.findViewById(R.id.activecall_keypad);
        activecall_add = v.findViewById(R.id.activecall_add);
        activecall_merge = v.findViewById(R.id.activecall_merge);
        activecall_swap = v.findViewById(R.id.activecall_swap);
        activecall_hangup = v.findViewById(R.id.activecall_hangup);
        activecall_record = v.findViewById(R.id.activecall_record);

        // All nine clickable views share one listener, which branches on the clicked view's id.
        activecall_transfer.setOnClickListener(mButtonOnClickListener);
        activecall_keypad.setOnClickListener(mButtonOnClickListener);
        activecall_add.setOnClickListener(mButtonOnClickListener);
        activecall_merge.setOnClickListener(mButtonOnClickListener);
        activecall_swap.setOnClickListener(mButtonOnClickListener);
        activecall_hangup.setOnClickListener(mButtonOnClickListener);
        activecall_record.setOnClickListener(mButtonOnClickListener);
        line1.setOnClickListener(mButtonOnClickListener);
        line2.setOnClickListener(mButtonOnClickListener);

        active_call_index = 0;

        ((MainActivity)getActivity()).getSupportActionBar().hide();

        return v;
    }
    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // With exactly two calls it sends ConsultTransfer with call 0's user id and both call
            // ids. With any other count it opens the picker in blind-transfer mode so the user can
            // choose a destination.
            if (view.getId() == R.id.activecall_transfer) {
                Log.d(TAG, "button_click(), activecall_transfer");
                if ( mCalls.size() == 2 ) {
                    // The transfer result is only logged. The call list changes through the
                    // regular timer refresh.
                    BroadWorks.getInstance(getContext()).CallCommand("ConsultTransfer", mCalls.get(0).userId, mCalls.get(0).callId, mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), active_call_transfer, result: " + result);

                        }
                    });
                } else {
                    FragmentActiveCallContactPicker fragment = new FragmentActiveCallContactPicker();
                    fragment.mode = PickerModeBlindTransfer;
                    // The picker replaces the activecall_view container and goes on the back
                    // stack, so Back returns here. Being replaced runs onPause here, which stops
                    // the timer and shows the action bar again.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("").replace(R.id.activecall_view, fragment).commit();
                }
            } else if (view.getId() == R.id.activecall_add) {
                FragmentActiveCallContactPicker fragment = new FragmentActiveCallContactPicker();
                fragment.mode = PickerModeAddCall;
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("").replace(R.id.activecall_view, fragment).commit();
            } else if (view.getId() == R.id.activecall_keypad) {
                FragmentActiveCallContactPicker fragment = new FragmentActiveCallContactPicker();
                fragment.mode = PickerModeKeypad;
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("").replace(R.id.activecall_view, fragment).commit();
            } else if (view.getId() == R.id.activecall_merge) {
                Log.d(TAG, "button_click(), activecall_merge");
                // Merge needs at least two calls. The button is disabled right away to block
                // repeat taps, and the next setButtonAvailability, at most a second later, sets it
                // again. Because the plain setEnabled is used here, the icon tint stays unchanged.
                if ( mCalls.size() > 1) {
                    activecall_merge.setEnabled(false);
                    // Conference uses the first two calls' ids. A non-empty result is shown in a
                    // Snackbar on the fragment's root view.
                    BroadWorks.getInstance(getContext()).CallCommand("Conference", mCalls.get(0).userId, mCalls.get(0).callId, mCalls.get(1).callId, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), activecall_merge, result: " + result);
                            if ((result!=null) && (result.length()>0))
                                Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Snackbar.make(view, getString(R.string.active_call_two_call_needed_for_merge), Snackbar.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.line2 || view.getId() == R.id.line1) {
                // Row 2 selects index 1 and row 1 selects index 0. The buttons are then redrawn so
                // the highlight and the record button follow the chosen call.
                active_call_index = (view.getId()==R.id.line2)?1:0;
                setButtonAvailability();
            } else if (view.getId() == R.id.activecall_swap) {
                Log.d(TAG, "button_click(), activecall_swap, position: " + view.getTag());

                // Chooses the call to hold or resume. Call 0 is the default, but with two calls
                // call 1 wins if it is Held. Example: call 0 Active and call 1 Held picks call 1,
                // so Talk is sent to resume it; with both calls Active, call 0 gets Hold.
                Call call = mCalls.get(0);
                if ( mCalls.size()>1 )
                    if ( mCalls.get(1).state.equals("Held") )
                        call = mCalls.get(1);
                if ( call != null ) {
                    // Swap stays disabled while the request is pending. The callback turns it back
                    // on, and so does the timer's next setButtonAvailability.
                    setEnabled(activecall_swap, false);
                    // An Active call is put on hold; a Held call is resumed only below.
                    if (call.state.equals("Active")) {
                        BroadWorks.getInstance(getContext()).CallCommand("Hold", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                setEnabled(activecall_swap, true);
                                Log.d(TAG, "button_click(), activecall_swap, result:" + result);
                                // Results containing "State for call" are only logged; any other
                                // non-empty result is shown to the user.
                                if (result != null && result.length() > 0 && !result.contains("State for call") )
                                    Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    } else if (call.state.equals("Held")) {
                        // A Held call is resumed only when allowRetrieve is set. Otherwise an
                        // error is shown and swap stays disabled until the next refresh enables
                        // it.
                        if (call.allowRetrieve) {
                            BroadWorks.getInstance(getContext()).CallCommand("Talk", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String result) {
                                    setEnabled(activecall_swap, true);
                                    Log.d(TAG, "button_click(), activecall_swap, result:" + result);
                                    if (result != null && result.length() > 0 && !result.contains("State for call") )
                                        Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                                }
                            });
                        } else
                            Snackbar.make(view, getString(R.string.error_allowRetrieve_missing), Snackbar.LENGTH_LONG).show();
                    } else {
                        // For any state other than Active or Held, the message adds the state name
                        // as translated by CCBWUtil.
                        Snackbar.make(view, getString(R.string.error_cannot_hold_resume_call_in_state) + CCBWUtil.getInstance().translate(call.state), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.activecall_hangup) {
                Log.d(TAG, "button_click(), activecall_hangup, position: " + view.getTag() + ", mInConference: " + XSIEvents.getInstance(getContext()).mInConference);
                // In a conference, EndConference is sent with the first call's ids, whatever row
                // is selected.
                if ( XSIEvents.getInstance(getContext()).mInConference ) {
                    BroadWorks.getInstance(getContext()).CallCommand("EndConference", mCalls.get(0).userId, mCalls.get(0).callId, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "button_click(), activecall_hangup (end conference), result: " + result);
                            if ((result!=null) && (result.length()>0))
                                Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Outside a conference, only the selected call is released. The result is just
                    // logged, and the row vanishes when the timer's refresh no longer lists that
                    // call.
                    Call call = mCalls.get(active_call_index);
                    if ( call != null ) {
                        BroadWorks.getInstance(getContext()).CallCommand("Release", call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                Log.d(TAG, "button_click(), activecall_hangup, result:" + result);
                            }
                        });
                    } else {
                        Snackbar.make(view, "call is null", Snackbar.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.activecall_record) {
                // Recording acts on the selected call. One command is chosen from
                // allowedRecordingControls in priority order: stop, pause, resume, record.
                // Example: controls that offer both pause and stop lead to StopRecording.
                Call call = mCalls.get(active_call_index);
                if (call != null) {
                    Log.d(TAG, "button_click(), activecall_callrecording, position: " + active_call_index + ", " + call.allowedRecordingControls);
                    Log.d(TAG, "button_click(), activecall_callrecording, call.toString(): " + call.toString());
                    String command = null;
                    if (call.allowedRecordingControls != null) {
                        if (call.allowedRecordingControls.contains("stop")) {
                            command = "StopRecording";
                        } else if (call.allowedRecordingControls.contains("pause")) {
                            command = "PauseRecording";
                        } else if (call.allowedRecordingControls.contains("resume")) {
                            command = "ResumeRecording";
                        } else if (call.allowedRecordingControls.contains("record")) {
                            command = "Record";
                        } else if (call.allowedRecordingControls.contains("pause")) {
                            command = "PauseRecording";
                        }
                    }
                    // When the controls are null or match none of the words, nothing is sent and
                    // the click has no effect.
                    if (command != null) {
                        BroadWorks.getInstance(getContext()).CallCommand(command, call.userId, call.callId, null, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                Log.d(TAG, "button_click(), activecall_record, done");

                                if ((result!=null) && (result.length()>0))
                                    Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "button_click(), activecall_callrecording, position: " + view.getTag());
                }
            } else {
                Log.d(TAG, "button_click(), unhandled button...");

            }
        }
    };

    /**
     * Puts the drawable in the top compound slot, above the label, then sets the text and resets
     * the tag to 0. Callers pass mutate()d drawables so that tinting one button does not tint
     * other users of the same resource.
     */
    void setButton(AppCompatButton button, Drawable drawable, int text)
    {
        if (drawable != null)
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        else
            Log.d(TAG, "setButton(), drawable is null");
        button.setText(text);
        button.setTag(0);
    }

    /**
     * getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon that setButton
     * placed on top. Only that icon is tinted, with SRC_ATOP, and the drawables are set again so
     * the button redraws.
     */
    void setButtonColor(AppCompatButton button, int color)
    {
        Drawable[] drawables = button.getCompoundDrawables();
        if ( drawables != null )
            if ( drawables.length == 4 ) {
                drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
    }

    /**
     * Greys the top icon light grey when disabled and black when enabled, along with the enabled
     * flag, so the icon shows the state as well as the click handling. setButtonColor called
     * afterwards overrides this tint.
     */
    void setEnabled(AppCompatButton button, boolean enabled)
    {
        Drawable[] drawables = button.getCompoundDrawables();
        if ( drawables != null )
            if ( drawables.length == 4 ) {
                if ( enabled )
                    drawables[1].setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                else
                    drawables[1].setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
                button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        button.setEnabled(enabled);
    }

    /**
     * Refreshes exactly the way a timer tick does.
     */
    void callEventReceived() {
        Log.d(TAG, "callEventReceived()");

        updateCalls();
    }

    void updateCalls() {
        // setButtonAvailability runs before the null or empty check below because it does nothing
        // in that case itself.
        mCalls = XSIEvents.getInstance(getContext()).callsFor( Preferences.getInstance(getContext()).getUsername() );
        setButtonAvailability();

        if ( (mCalls!=null) && (mCalls.size()>0) ) {
            // setButtonAvailability has already made the status visible during a conference; here
            // its text is set.
            if ( XSIEvents.getInstance(getContext()).mInConference) {
                activecall_status.setText(R.string.active_call_in_conference);
                activecall_status.setVisibility(View.VISIBLE);
            }

            Call call;
            // more than one call
            if ( mCalls.size() > 1 ) {

                line.setVisibility(View.GONE);
                lines.setVisibility(View.VISIBLE);

                // line 1
                call = mCalls.get(0);
                update_line(call, activecall_line1_icon, activecall_line1_name, activecall_line1_duration);

                // line 2
                call = mCalls.get(1);
                update_line(call, activecall_line2_icon, activecall_line2_name, activecall_line2_duration);
            }
            // one call
            else {
                // Resetting the selection when the second call ends keeps hang-up and record from
                // reading mCalls.get(1) on a one-element list.
                active_call_index = 0;
                line.setVisibility(View.VISIBLE);
                lines.setVisibility(View.GONE);
                call = mCalls.get(0);
                update_line(call, activecall_icon,activecall_name,activecall_duration);
            }
        } else {
            // With no calls left, the timer is cancelled before the pop so no further ticks run
            // against this screen, and popping the back stack leaves the active-call view.
            if ( mUpdateDurationsTimer != null ) {
                mUpdateDurationsTimer.cancel();
                mUpdateDurationsTimer = null;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Fills one row from a call. Null views are skipped, so a caller may leave out any part of the
     * row.
     */
    void update_line(Call call, ImageView icon, TextView name, TextView duration) {
        if ( call != null ) {
            if ( icon != null )
            {
                // Shows the mobile icon when the call belongs to the mobile username and the
                // regular call icon otherwise.
                if ( call.userId.equals( Preferences.getInstance().getMobileUsername() ))
                    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mobile));
                else
                    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_call));
            }
            if ( name != null )
            {
                // Falls back to the remote address when there is no remote name. A Click-to-Dial
                // personality replaces the label with a fixed string. An ACD name is set last, so
                // it wins over that string; for example, an empty name, address 1001 and ACD Sales
                // show "1001\nvia Sales".
                String name_to_show = call.remoteParty_name;
                if ( name_to_show == null || name_to_show.length()==0 )
                    name_to_show = call.remoteParty_address;
                name.setText(name_to_show);
                if ( call.personality != null )
                    if ( call.personality.equals("Click-to-Dial") )
                        name.setText( R.string.call_personality_click_to_dial );
                if ( call.acdCallInfo_acdName != null )
                    name.setText(name_to_show + "\nvia " + call.acdCallInfo_acdName );
            }
            // For an Active call the elapsed time since startTime is recomputed on every
            // one-second tick, so the duration counts up live. Any other state shows the raw state
            // string instead, such as Held.
            if ( duration != null )
                duration.setText( call.state.equals("Active") ? CCBWUtil.getInstance(getContext()).calculateCallDurationFrom(call.startTime) : call.state );
        }
    }

    /**
     * Chooses one of three button layouts (conference, two calls, one call), then sets the record
     * button from the selected call. It does nothing when mCalls is null or empty.
     */
    void setButtonAvailability() {
        if ((mCalls != null) && (mCalls.size() > 0)) {
            // The status line is hidden by default and shown again only for a conference.
            activecall_status.setVisibility(View.INVISIBLE);


            // In a conference, transfer, keypad, add, merge and swap are disabled and the rows
            // can't be selected, which leaves hang-up and record as the usable actions. The
            // highlight is cleared.
            if (XSIEvents.getInstance(getContext()).mInConference)
            {
                activecall_status.setVisibility(View.VISIBLE);

                setEnabled(activecall_transfer, false);
                setEnabled(activecall_keypad, false);
                setEnabled(activecall_add, false);
                setEnabled(activecall_merge, false);
                setEnabled(activecall_swap, false);
                line1.setEnabled(false);
                line2.setEnabled(false);

                line1.setBackgroundColor(Color.TRANSPARENT);
                line2.setBackgroundColor(Color.TRANSPARENT);
            }
            else if (mCalls.size() > 1)
            {
                // With two calls, swap is labelled swap, merge is on, add and keypad are off, and
                // transfer becomes the consulted transfer.
                setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_swap).mutate(), R.string.activecall_swap);
                setEnabled(activecall_swap, true);
                setEnabled(activecall_merge, true);
                setEnabled(activecall_add, false);
                setEnabled(activecall_keypad, false);
                activecall_transfer.setText(R.string.activecall_consultedtransfer);

                line1.setEnabled(true);
                line2.setEnabled(true);

                // Light grey marks the selected row, the one hang-up and record will act on.
                if (active_call_index == 0) {
                    line1.setBackgroundColor(Color.LTGRAY);
                    line2.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    line1.setBackgroundColor(Color.TRANSPARENT);
                    line2.setBackgroundColor(Color.LTGRAY);
                }
            } else
            {
                // With one call, transfer is blind, merge is off, add and keypad are on, and swap
                // shows resume for a Held call and hold for any other state.
                activecall_transfer.setText(R.string.activecall_blindtransfer);
                setEnabled(activecall_transfer, true);
                setEnabled(activecall_merge, false);
                setEnabled(activecall_add, true);
                setEnabled(activecall_keypad, true);
                if ("Held".equals(mCalls.get(0).state)) {
                    setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_resume).mutate(), R.string.activecall_resume);
                } else {
                    setButton(activecall_swap, getResources().getDrawable(R.drawable.activecall_hold).mutate(), R.string.activecall_hold);
                }
                setEnabled(activecall_swap, true);
            }

            int index = active_call_index;
            Call activeCall = null;
            // The bounds check leaves activeCall null when the selection is past the end. Example:
            // index 1 with one call leaves it null, so the record button is hidden.
            if ((index + 1) <= mCalls.size())
                activeCall = mCalls.get(index);
            if (activeCall != null && activeCall.allowedRecordingControls != null) {
                activecall_record.setVisibility(View.VISIBLE);
                setEnabled(activecall_record, true);
                // The button turns red with the recording label only when the call is recorded and
                // its recordingState is Started. setButtonColor runs after setEnabled, so the red
                // replaces the black tint.
                if (activeCall.recorded && "Started".equals(activeCall.recordingState)) {
                    setButtonColor(activecall_record, Color.RED);

                    activecall_record.setText(R.string.activecall_recording);
                    activecall_record.setTextColor(Color.RED);
                } else {
                    setButtonColor(activecall_record, Color.BLACK);

                    activecall_record.setText(R.string.activecall_record);
                    activecall_record.setTextColor(Color.BLACK);
                }
            } else {
                setEnabled(activecall_record, false);
                activecall_record.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // Stops the once-per-second refresh while the fragment is not in front. onResume starts a
        // new timer.
        if ( mUpdateDurationsTimer != null ) {
            mUpdateDurationsTimer.cancel();
            mUpdateDurationsTimer = null;
        }

        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Brings the buttons up to date with whatever mCalls held before the pause. The timer's
        // first tick then reloads the list.
        setButtonAvailability();

        if ( mUpdateDurationsTimer == null ) {
            mUpdateDurationsTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so the view work is posted to
                    // the UI thread. A tick is skipped when the fragment is no longer attached to
                    // an activity.
                    if ( getActivity() != null )
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                            updateCalls();
                            }
                        });
                }
            };
            // A delay of 0 gives an immediate first refresh, and then one refresh every 1000 ms.
            mUpdateDurationsTimer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }
}
