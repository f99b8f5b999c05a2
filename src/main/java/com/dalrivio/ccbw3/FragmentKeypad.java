/*
 * Implements a phone dial pad as a fragment: digit, star and hash taps append to the public
 * mNumber string, delete removes its last character, and the call key places a call through
 * BroadWorks. onCreateView inflates the layout, routes the keys through setButtonOnClickListener
 * to the single shared keypad_click listener, and shows mNumber in keypad_number_label, which
 * keypad_click refreshes after every tap. Because mNumber is a field rather than view state, typed
 * digits survive the view being recreated while the fragment instance lives. A call press with
 * nothing typed fills in the last called number from Preferences instead of dialing.
 */
package com.dalrivio.ccbw3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;

public class FragmentKeypad extends Fragment {
    private final static String TAG = "ccbw3." + FragmentKeypad.class.getSimpleName();

    public FragmentKeypad() { }

    /**
     * Digits entered so far. It starts empty, is cleared after a call is placed, and may be
     * replaced by the stored last called number.
     */
    public String mNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        }
        else {
            Log.d(TAG, "onCreate()");
        }
        setHasOptionsMenu(true); // enable onCreateOptionsMenu() & onOptionsItemSelected()
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Removes any items already in the menu, so the keypad screen shows no options while this
        // fragment is active.
        if (menu != null) {
            menu.clear();
        }
    }

    /**
     * Kept from onCreateView so keypad_click can refresh the displayed number; it is null if the
     * layout lacks the view.
     */
    private TextView keypad_number_label;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_keypad, container, false);

        // Digit keys are wired through their frame ids, and keypad_click accepts either the frame
        // id or the inner button id for each digit.
        setButtonOnClickListener(view, R.id.keypad_one_button_frame);
        setButtonOnClickListener(view, R.id.keypad_two_button_frame);
        setButtonOnClickListener(view, R.id.keypad_three_button_frame);

        setButtonOnClickListener(view, R.id.keypad_four_button_frame);
        setButtonOnClickListener(view, R.id.keypad_five_button_frame);
        setButtonOnClickListener(view, R.id.keypad_six_button_frame);

        setButtonOnClickListener(view, R.id.keypad_seven_button_frame);
        setButtonOnClickListener(view, R.id.keypad_eight_button_frame);
        setButtonOnClickListener(view, R.id.keypad_nine_button_frame);

        // Star and hash are wired by their button ids rather than by frames.
        setButtonOnClickListener(view, R.id.keypad_star_button);
        setButtonOnClickListener(view, R.id.keypad_zero_button_frame);
        setButtonOnClickListener(view, R.id.keypad_hash_button);

        setButtonOnClickListener(view, R.id.keypad_call);
        setButtonOnClickListener(view, R.id.keypad_delete_button);

        // The cancel button and the top placeholder are hidden on this screen.
        ImageButton keypad_cancel_button = view.findViewById(R.id.keypad_cancel_button);
        if (keypad_cancel_button != null) {
            keypad_cancel_button.setVisibility(View.GONE);
        }

        keypad_number_label = view.findViewById(R.id.keypad_number_label);
        if (keypad_number_label != null) {
            // Restores the number typed before the view was recreated.
            keypad_number_label.setText(mNumber);
        }

        LinearLayout placeholder_top = view.findViewById(R.id.placeholder_top);
        if (placeholder_top != null) {
            placeholder_top.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * One listener serves all keys. It picks a branch by the clicked view's id, edits mNumber,
     * then always rewrites the label so the display and the field stay in step.
     */
    private View.OnClickListener keypad_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((view.getId() == R.id.keypad_one_button) || (view.getId() == R.id.keypad_one_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_one_button");
                mNumber += "1";
            }
            else if ((view.getId() == R.id.keypad_two_button) || (view.getId() == R.id.keypad_two_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_two_button");
                mNumber += "2";
            }
            else if ((view.getId() == R.id.keypad_three_button) || (view.getId() == R.id.keypad_three_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_three_button");
                mNumber += "3";
            }
            else if ((view.getId() == R.id.keypad_four_button) || (view.getId() == R.id.keypad_four_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_four_button");
                mNumber += "4";
            }
            else if ((view.getId() == R.id.keypad_five_button) || (view.getId() == R.id.keypad_five_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_five_button");
                mNumber += "5";
            }
            else if ((view.getId() == R.id.keypad_six_button) || (view.getId() == R.id.keypad_six_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_six_button");
                mNumber += "6";
            }
            else if ((view.getId() == R.id.keypad_seven_button) || (view.getId() == R.id.keypad_seven_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_seven_button");
                mNumber += "7";
            }
            else if ((view.getId() == R.id.keypad_eight_button) || (view.getId() == R.id.keypad_eight_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_eight_button");
                mNumber += "8";
            }
            else if ((view.getId() == R.id.keypad_nine_button) || (view.getId() == R.id.keypad_nine_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_nine_button");
                mNumber += "9";
            }
            else if ((view.getId() == R.id.keypad_zero_button) || (view.getId() == R.id.keypad_zero_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_zero_button || view.getId() == R.id.keypad_one_button_frame");
                mNumber += "0";
            }
            else if (view.getId() == R.id.keypad_star_button) {
                Log.d(TAG, "keypad_click(), keypad_star_button");
                mNumber += "*";
            }
            else if ((view.getId() == R.id.keypad_hash_button) || (view.getId() == R.id.keypad_one_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_hash_button");
                mNumber += "#";
            }
            else if ((view.getId() == R.id.keypad_delete_button) || (view.getId() == R.id.keypad_one_button_frame)) {
                Log.d(TAG, "keypad_click(), keypad_delete_button");
                // The length check keeps substring from throwing on an empty string; for example
                // "123" becomes "12" and "" stays "".
                if (mNumber.length() > 0) {
                    mNumber = mNumber.substring(0, mNumber.length()-1);
                }
            }
            else if (view.getId() == R.id.keypad_call) {
                Log.d(TAG, "keypad_click(), keypad_call");

                // A first press with nothing typed only loads the last called number for display;
                // pressing call again then dials it.
                if ((mNumber == null) || (mNumber.length() <= 0)) {
                    mNumber = Preferences.getInstance().getLastCalledNumber();
                }
                else {
                    Log.d(TAG, "keypad_click(), calling " + mNumber);
                    if (mNumber != null) {
                        // The result arrives through DoneCallback: a non-null error code is shown
                        // in a Snackbar, but only while the fragment still has a view.
                        BroadWorks broadWorks = BroadWorks.getInstance(getContext());
                        broadWorks.call(mNumber, null, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String errorCode) {
                                if (errorCode != null && getView() != null) {
                                    Snackbar.make(getView(), errorCode, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The number is saved and the field cleared right after starting the call,
                        // without waiting for the callback, so a failed call is still available
                        // for redial.
                        Preferences.getInstance().setLastCalledNumber(mNumber);
                        mNumber = "";
                    }
                }
            }
            else {
                // Ids not matched above leave mNumber unchanged, and only the label refresh below
                // runs.
                Log.d(TAG, "button_click(), unregistered button, id: " + view.getId() + ", tag: " + view.getTag());
            }

            if (keypad_number_label != null) {
                keypad_number_label.setText(mNumber);
            }
        }
    };

    /**
     * Attaches keypad_click to the view with the given id inside view. A view of any type other
     * than Button, ImageButton or FrameLayout is found but gets no listener, and a missing id is
     * only logged.
     */
    void setButtonOnClickListener(View view, int id) {
        if (view != null) {
            View button_view = view.findViewById(id);
            if (button_view != null) {
                if (button_view instanceof Button) {
                    ((Button)button_view).setOnClickListener(keypad_click);
                }
                else if (button_view instanceof ImageButton) {
                    ((ImageButton)button_view).setOnClickListener(keypad_click);
                }
                else if (button_view instanceof FrameLayout) {
                    ((FrameLayout)button_view).setOnClickListener(keypad_click);
                }
            }
            else {
                Log.e(TAG, "setButtonOnClickListener() - could not find id " + id);
            }
        }
    }
}
