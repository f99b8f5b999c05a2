/*
 * Shows the user's voicemail list in a swipe-to-refresh list and plays, shares, calls back, marks
 * or deletes single messages. The list comes from the shared BroadWorks instance:
 * voicemailsUpdated() builds a fresh adapter from its message list whenever the view is created, a
 * refresh finishes, or an XSI voicemail broadcast arrives while the fragment is resumed. Exactly
 * one row can be expanded at a time; its position and message id are kept in the fragment so a new
 * adapter can check the selection is still valid. A single MediaPlayer, shared by the whole
 * fragment, plays the expanded message from a temp file, and a Handler loop drives the expanded
 * row's seek bar from it. Rows and their buttons call back into fragment-level listeners, which
 * talk to BroadWorks and report errors through Snackbars.
 */
package com.dalrivio.ccbw3;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.MessageInfo;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Owns the list views, the expand/selection state and the single media player; the inner adapter
 * and view holder read and change these fields directly.
 */
public class FragmentVoicemail extends Fragment {
    private final static String TAG = "ccbw3." + FragmentVoicemail.class.getSimpleName();

    /**
     * Stays null until onCreateView finds it; refresh() and voicemailsUpdated() use it without a
     * null check, so they must run only after the view exists.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView mRecyclerView;
    TextView mEmptyView;

    /**
     * Sentinel for "no row expanded"; row positions start at 0, so -1 can never collide with a
     * real position.
     */
    final int kNoneSelected = -1;

    /**
     * Adapter position of the expanded row; it must be read together with mSelectedMessageId,
     * which holds the message id that was at this position when it was chosen.
     */
    private int mExpandedPosition = kNoneSelected;
    private int mPreviouslyExpandedPosition = kNoneSelected;
    /**
     * Message id of the expanded row, or null when nothing is expanded; it is also the key used to
     * look up and fetch that row's media.
     */
    String mSelectedMessageId = null;
    /**
     * The one player for the whole fragment; null means no message is prepared, and every path
     * that replaces it releases the old one first so only one native player exists.
     */
    MediaPlayer mPlayer = null;
    /**
     * Seek bar of the most recently bound expanded row; updateSeekBar() writes the player position
     * into it.
     */
    SeekBar mSeekBar = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the seek bar loop runs there.
     */
    Handler mSeekBarHandler = new Handler();
    /**
     * Reason the last prepare or playback failed, shown by startPlaying(); reset to null at the
     * start of each prepareMediaPlayer() run.
     */
    String mPlaybackError = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        } else {
            Log.d(TAG, "onCreate()");
        }

        // enable optionsmenu
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        // Clearing first drops any items already in the menu, so only the voicemail toolbar items
        // are shown for this fragment.
        if (menu!=null) {
            menu.clear();
        }
        // topbar menu
        menuInflater.inflate(R.menu.voicemail, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // fragment is in the foreground; the two calls must stay paired because unregistering a
        // receiver that is not registered throws.
        IntentFilter iff= new IntentFilter("BroadcastFromXSIEvents");
        getActivity().registerReceiver(updateReceiver, iff);
    }

    @Override
    public void onPause() {
        super.onPause();

        // After this, voicemail broadcasts are missed until the next onResume, which is why
        // onCreateView loads the list itself rather than waiting for an event.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the seek bar loop before the player goes away; otherwise a pending post would run
        // after the fragment is destroyed.
        mSeekBarHandler.removeCallbacks(runUpdateSeekBar);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Reacts only when both the action and the EventType extra match; the error and userId extras
     * are read just for logging.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contxt, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String eventType = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            // Putting the constant strings first keeps the check false instead of throwing when
            // the action or extra is missing.
            if ("BroadcastFromXSIEvents".equals(action) && "kEventType_Voicemail".equals(eventType)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + eventType + ", userId: " + userId + ", error: " + error );
                voicemailsUpdated();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG,"onOptionsItemSelected()");
        // The toolbar refresh action goes through the same refresh() as the swipe gesture;
        // returning true marks the item as handled.
        if (item.getItemId() == R.id.topbar_action_refresh) {
            Log.d(TAG,"onOptionsItemSelected(), action == topbar_action_refresh");
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG, "onCreateView()");

        // The root is cast to LinearLayout, so the fragment_voicemail layout must have a
        // LinearLayout at its top.
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.fragment_voicemail, container, false);

        mEmptyView = result.findViewById(R.id.empty_view);

        View view = result.findViewById(R.id.swipe_container);

        // The list is only looked up inside the swipe container; if that container is not a
        // SwipeRefreshLayout, mRecyclerView stays null and voicemailsUpdated() does nothing.
        if (view instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view;
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // Starts with the spinner off; refresh() turns it on and its final callback turns it
            // off.
            mSwipeRefreshLayout.setRefreshing(false);

            view = mSwipeRefreshLayout.findViewById(R.id.list);
        }

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (RecyclerView) view;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Fills the list from whatever BroadWorks already holds, without waiting for a refresh
            // or a broadcast.
            voicemailsUpdated();

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                    super.onScrollStateChanged(recyclerView, newState);
                    // Indexed directly by newState, so it relies on RecyclerView's scroll states
                    // being 0, 1 and 2; the labels are used only in the log line.
                    String[] scrollStateLabel = new String[] {
                            "SCROLL_STATE_IDLE",
                            "SCROLL_STATE_TOUCH_SCROLL",
                            "SCROLL_STATE_FLING",
                    };
                    Log.d(TAG, "onScrolled() newState = " + scrollStateLabel[newState] + " (" +newState + ")");
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        return result;
    }

    /**
     * Rebuilds the adapter from the current BroadWorks data and switches between the list and the
     * empty-state text.
     */
    public void voicemailsUpdated() {
        Log.d(TAG, "voicemailsUpdated()");

        if (mRecyclerView != null) {
            // -1 means visual voicemail is not available or no message list has been loaded, 0
            // means a loaded but empty list, and any positive count shows the list.
            int numMessages = -1;
            if (BroadWorks.getInstance(getContext()).haveVisualVoicemail() &&
                    BroadWorks.getInstance(getContext()).mVoiceMessagingMessages != null &&
                    BroadWorks.getInstance(getContext()).mVoiceMessagingMessages.messageInfoList != null) {
                numMessages = BroadWorks.getInstance(getContext()).mVoiceMessagingMessages.messageInfoList.size();
            }

            // With messages, the adapter wraps the BroadWorks list itself, and its constructor
            // sorts that list in place.
            if (numMessages > 0) {
                mRecyclerView.setAdapter(new FragmentVoicemailViewAdapter(BroadWorks.getInstance(getContext()).mVoiceMessagingMessages.messageInfoList));
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mRecyclerView.setAdapter(new FragmentVoicemailViewAdapter(new ArrayList<MessageInfo>()));
                mSwipeRefreshLayout.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);

                // Picks the empty-state text. For example, with neither service assigned the "not
                // assigned" text wins even if numMessages is 0; with a service assigned, 0 gives
                // "empty" and -1 gives "voicemail is off".
                if (!BroadWorks.getInstance(getContext()).isAssigned("Voice Messaging User") &&
                    !BroadWorks.getInstance(getContext()).isAssigned("Third-Party Voice Mail Support"))
                {
                    mEmptyView.setText(R.string.calllog_fragment_not_assigned);
                } else if (numMessages == 0) {
                    mEmptyView.setText(R.string.voicemail_fragment_empty);
                } else {
                    mEmptyView.setText(R.string.voicemail_fragment_voicemail_is_off);
                }
            }
        }
    }

    /**
     * Fetches the service settings, then the message list, in sequence; the second request starts
     * from the first one's callback, whether or not the first failed.
     */
    public void refresh() {
        Log.d(TAG, "refresh()");
        // Needs mSwipeRefreshLayout, so it may only run after onCreateView.
        mSwipeRefreshLayout.setRefreshing(true);
        BroadWorks.getInstance(getContext()).getSettingsFor("Voice Messaging User", new BroadWorks.DoneCallback() {
            @Override
            public void done(String error) {
                // Both error strings are ignored here; the list is simply rebuilt from whatever
                // the two requests left in BroadWorks.
                BroadWorks.getInstance(getContext()).getSettingsFor("voicemessagingmessages", new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String error) {
                        voicemailsUpdated();
                        // The spinner stops only after the second request finishes, so it covers
                        // both round trips.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Sends a message action (delete, mark read or unread, get) for one message id and shows any
     * non-empty error in a Snackbar; a null or empty error counts as success.
     */
    void voicemail(String action, String messageId) {
        BroadWorks.getInstance(getContext()).voicemail(action, messageId, new BroadWorks.DoneCallback() {
            @Override
            public void done(String error) {
                // The list is not rebuilt here; a changed list shows up through a broadcast or a
                // later refresh.
                if (error != null && error.length() > 0) {
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * One listener for all buttons of the expanded row, told apart by view id; each button's tag
     * carries the value it needs, set in onBindViewHolder.
     */
    View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.voicemail_fragment_row_delete) {
                // The delete button's tag is the message id.
                String messageId = (String) view.getTag();
                Log.d(TAG,"mButtonOnClickListener(), delete: " + messageId);
                voicemail("voicemessagingmessages.DeleteMessage", messageId);

            } else if (view.getId() == R.id.voicemail_fragment_row_speaker) {
                // Flips the stored speaker preference, recolors this button to match, and then
                // rebuilds the player so the new audio stream type takes effect.
                Preferences.getInstance().setSpeakerMode(!Preferences.getInstance().getSpeakerMode());
                Log.d(TAG,"mButtonOnClickListener(), new speakermode: " + Preferences.getInstance().getSpeakerMode());
                int colorId = Preferences.getInstance().getSpeakerMode() ? R.color.colorAccent : android.R.color.darker_gray;
                ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), colorId);
                ImageViewCompat.setImageTintList((AppCompatImageButton)view, colorStateList);

                String messageId = (String) view.getTag();
                // Cached media is keyed by the message id with each "/" replaced by "_", so "a/b"
                // is looked up as "a_b"; every lookup in this file applies the same change.
                VoiceMessage voiceMessage = BroadWorks.getInstance(getContext()).mVoiceMessages.get(messageId.replace("/","_"));
                if (voiceMessage != null) {
                    // A fresh player starts from the beginning, so switching the speaker drops the
                    // current position; rebinding then resets the play icon and seek bar from the
                    // new, not yet started player.
                    prepareMediaPlayer(voiceMessage);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

            } else if (view.getId() == R.id.voicemail_fragment_row_share) {
                String messageId = (String) view.getTag();
                Log.d(TAG,"mButtonOnClickListener(), share: " + messageId);
                VoiceMessage voiceMessage = BroadWorks.getInstance(getContext()).mVoiceMessages.get(messageId.replace("/","_"));
                if (voiceMessage == null || voiceMessage.messageMediaContent == null) {
                    Log.d(TAG,"mButtonOnClickListener(), share, media for messageId (" + messageId + ") not found.");
                    return;
                }
                try {
                    // The share copy is written to its own temp file, separate from the playback
                    // copy, and named after the message's file name and extension.
                    File tempMp3 = File.createTempFile(voiceMessage.messageMediaContent.filename, "." + voiceMessage.messageMediaContent.extension);
                    tempMp3.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(new File(tempMp3.getPath()));
                    fos.write(voiceMessage.messageMediaContent.decoded_content);
                    fos.close();
                    Log.d(TAG,"mButtonOnClickListener(), share, wrote: " + tempMp3.getPath());

                    // The authority is built from the package name plus
                    // ".voicemessagefileprovider"; it must match a FileProvider declared for this
                    // app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".voicemessagefileprovider", new File(tempMp3.getPath()));

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    Log.d(TAG,"mButtonOnClickListener(), share, uri: " + uri.toString());
                    // Lets the app picked in the chooser read the content URI without any storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) ;
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Shows the system chooser so the user picks the target app; request code 21
                    // is passed with it.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.voicemail_fragment_share)), 21);

                } catch (IOException e) {
                    Log.d(TAG,"mButtonOnClickListener(), share, IOException: " + e.getMessage());
                }

            } else if (view.getId() == R.id.voicemail_fragment_row_call) {
                String messageId = (String) view.getTag();
                Log.d(TAG,"mButtonOnClickListener(), call: " + messageId);
                // The call button's tag is the calling party address, not the message id; any
                // non-null result is shown on the pressed button's Snackbar.
                BroadWorks.getInstance(getContext()).call(messageId, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String resultCode) {
                        if (resultCode != null) {
                            Snackbar.make(view, resultCode, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

            } else if (view.getId() == R.id.voicemail_fragment_row_play) {
                String messageId = (String) view.getTag();
                AppCompatImageButton button = (AppCompatImageButton) view;

                // Three cases: media present without an error toggles or starts playback, media
                // with a stored error shows that error, and media not cached yet only logs.
                VoiceMessage voiceMessage = BroadWorks.getInstance(getContext()).mVoiceMessages.get(messageId.replace("/", "_"));
                if (voiceMessage != null && voiceMessage.error == null) {
                    Log.d(TAG, "mButtonOnClickListener(), playing " + voiceMessage.messageMediaContent.toString());

                    // An existing player is toggled in place between pause and start, keeping its
                    // position; the icon always shows the action the next tap will take.
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_black_24dp));
                        } else {
                            mPlayer.start();
                            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp));
                        }
                    } else {
                        // With no player, the icon is switched to pause before startPlaying(),
                        // which builds and prepares a new player and starts it.
                        button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp));
                        startPlaying(voiceMessage);
                    }
                } else if (voiceMessage != null && voiceMessage.error != null) {
                    Snackbar.make(getView(), voiceMessage.error, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "mButtonOnClickListener(), play, media for messageId (" + messageId + ") not found - last error was " + voiceMessage.error);
                } else {
                    Log.d(TAG, "mButtonOnClickListener(), play, media for messageId (" + messageId + ") not found.");
                }

            } else {
                Log.d(TAG,"mButtonOnClickListener(), unhandled button");
            }
        }
    };

    /**
     * This always releases the current player before building a new one. On any failure it releases
     * the new player too, leaves mPlayer null and stores the reason in mPlaybackError.
     */
    void prepareMediaPlayer(VoiceMessage voiceMessage) {
        // Stops the old player before releasing it so no audio keeps going while the replacement
        // is built.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // With no media content the method leaves mPlayer null and mPlaybackError unchanged.
        if (voiceMessage != null && voiceMessage.messageMediaContent != null) {
            mPlayer = new MediaPlayer();
            Log.d(TAG, "prepareMediaPlayer(), filename: " + voiceMessage.messageMediaContent.filename + ", getSpeakerMode(): " + Preferences.getInstance().getSpeakerMode());

            // Cleared here so a failure left over from an earlier message does not make this
            // player look broken at the check below.
            mPlaybackError = null;

            try {
                // Every prepare writes the decoded bytes to a new temp file, because the player
                // reads from a file descriptor rather than from memory.
                File tempMp3 = File.createTempFile(voiceMessage.messageMediaContent.filename, "." + voiceMessage.messageMediaContent.extension);
                tempMp3.deleteOnExit();

                Log.d(TAG, "prepareMediaPlayer(), getAbsolutePath: " + tempMp3.getAbsolutePath());
                Log.d(TAG, "prepareMediaPlayer(), getPath: " + tempMp3.getPath());
                Log.d(TAG, "prepareMediaPlayer(), getCanonicalPath: " + tempMp3.getCanonicalPath());

                FileOutputStream fos = new FileOutputStream(new File(tempMp3.getPath()));
                fos.write(voiceMessage.messageMediaContent.decoded_content);
                fos.close();
                Log.d(TAG, "prepareMediaPlayer(), wrote: " + tempMp3.getPath());

                // A file descriptor is passed instead of a path, so the player reads the file
                // through this app's own access to it.
                FileInputStream fis = new FileInputStream(new File(tempMp3.getPath()));
                // The player keeps its own copy of the descriptor, so the input stream is closed
                // as soon as the data source is set.
                mPlayer.setDataSource(fis.getFD());
                fis.close();

                // The error listener only turns the codes into names and records them; returning
                // true tells MediaPlayer the error is handled, so the completion listener is not
                // called for it.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Falls back to the formatted error text holding the raw number; any code
                        // listed in the switch below replaces it with that constant's name.
                        String whatString = String.format(getString(R.string.error_voicemail_playback_error), Integer.toString(what));
                        String extraString = Integer.toString(extra);

                        // Translate the error codes into readable names for logging
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                whatString = "MEDIA_ERROR_UNSUPPORTED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                whatString = "MEDIA_ERROR_MALFORMED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_IO:
                                whatString = "MEDIA_ERROR_IO";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                whatString = "MEDIA_ERROR_TIMED_OUT";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                whatString = "MEDIA_ERROR_UNKNOWN";
                                break;
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                whatString = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                whatString = "MEDIA_ERROR_SERVER_DIED";
                                break;
                        }

                        // extra keeps its raw number unless it matches one of these five
                        // constants.
                        switch (extra) {
                            case MediaPlayer.MEDIA_ERROR_IO:
                                extraString = "MEDIA_ERROR_IO";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                extraString = "MEDIA_ERROR_MALFORMED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                                extraString = "MEDIA_ERROR_SYSTEM";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                extraString = "MEDIA_ERROR_TIMED_OUT";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                extraString = "MEDIA_ERROR_UNSUPPORTED";
                                break;
                        }

                        Log.d(TAG, "onError(), what: " + what + ", extra: " + extra);
                        Log.d(TAG, "onError(), what: " + whatString + ", extra: " + extraString);
                        // This error surfaces only the next time startPlaying() shows
                        // mPlaybackError; nothing on screen changes here.
                        mPlaybackError = whatString;
                        // Returning true is what stops the completion callback described above.
                        return true;
                    }
                });

                // Info events are only logged together with the current position.
                mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "onInfo(), what: " + what + ", extra: " + extra + "," + mp.getCurrentPosition());
                        return true;
                    }
                });


                // On completion the player is released and dropped, so the next play tap builds a
                // new one from the start.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "onCompletion(), currentPosition: " + mp.getCurrentPosition());
                        // Releasing here also ends the seek bar loop, because updateSeekBar()
                        // stops reposting once mPlayer is null.
                        mPlayer.release();
                        mPlayer = null;

                        // A message heard to the end is marked as read on the server, but only if
                        // the cached list still has it and it is unread.
                        if (BroadWorks.getInstance(getContext()).mVoiceMessagingMessages != null) {
                            MessageInfo messageInfo = BroadWorks.getInstance(getContext()).mVoiceMessagingMessages.findMessageWith(voiceMessage.messageInfo.messageId);
                            if (messageInfo != null && !messageInfo.read) {
                                voicemail("MarkAsRead", messageInfo.messageId);
                            }
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                });


                // Must be set before prepare(); speaker mode uses the music stream, otherwise the
                // voice-call stream is used.
                if (Preferences.getInstance().getSpeakerMode()) {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                // Prepares synchronously, so the duration is known as soon as this returns;
                // onBindViewHolder relies on that to size the seek bar.
                mPlayer.prepare();
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // IOException one to get its own message.
                Log.e(TAG, "prepareMediaPlayer() FileNotFoundException: " + e.getMessage());
                mPlaybackError = getString(R.string.error_voicemail_file_not_found);
            } catch (IOException e) {
                Log.e(TAG, "prepareMediaPlayer() IOException: " + e.getMessage());
                Log.e(TAG, "prepareMediaPlayer() IOException: " + e.getLocalizedMessage());
                // A message file name ending in ".wav" gets a format error; any other IO failure
                // shows its own text inside the playback error string.
                if (voiceMessage.messageMediaContent.filename.endsWith(".wav")) {
                    mPlaybackError = getString(R.string.error_voicemail_format_error);
                } else {
                    mPlaybackError = String.format(getString(R.string.error_voicemail_playback_error), e.getLocalizedMessage());
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "prepareMediaPlayer() IllegalArgumentException: " + e.getMessage());
                mPlaybackError = String.format(getString(R.string.error_voicemail_playback_error), e.getLocalizedMessage());
            }
            // Any failure above set mPlaybackError, so the half-built player is released and
            // mPlayer becomes null.
            if (mPlaybackError != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * If preparing fails, mPlayer is null and start throws a NullPointerException. That exception
     * is caught below and the reason stored in mPlaybackError is shown as a playback error.
     */
    void startPlaying(VoiceMessage voiceMessage) {

        // Always builds a new player, even if one exists; any position it had is lost.
        prepareMediaPlayer(voiceMessage);

        try {
            mPlayer.start();
        } catch (NullPointerException e) {
            Log.e(TAG, "startPlaying() NullPointerException: "  + e.getMessage());
            Snackbar.make(getView(), mPlaybackError != null ? mPlaybackError : getString(R.string.voicemail_fragment_playback_error), Snackbar.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startPlaying() IllegalArgumentException: "  + e.getMessage());
            Snackbar.make(getView(), getString(R.string.voicemail_fragment_playback_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reposts itself through updateSeekBar(), forming a loop that runs once a second.
     */
    Runnable runUpdateSeekBar = new Runnable() {
        public void run() {
            updateSeekBar();
        }
    };

    /**
     * Copies the player position in milliseconds into the seek bar, whose max is the duration in
     * milliseconds, then schedules the next update 1000 ms later; once mPlayer or mSeekBar is null
     * it stops reposting and the loop ends.
     */
    void updateSeekBar() {
        if (mPlayer != null && mSeekBar != null) {
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            mSeekBarHandler.postDelayed(runUpdateSeekBar, 1 * 1000);
        }
    }

    /**
     * Binds each MessageInfo to a row that shows either a collapsed summary or the expanded view
     * with the player controls, depending on the fragment's mExpandedPosition.
     */
    class FragmentVoicemailViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final String TAG = "ccbw3." + FragmentVoicemailViewAdapter.class.getSimpleName();
        private final List<MessageInfo> mValues;

        /**
         * Keeps a reference to the given list, so sorting and binding act on the caller's list
         * object.
         */
        public FragmentVoicemailViewAdapter(List<MessageInfo> items) {
            mValues = items;

            // Sorts newest first by time; for example, times 100, 300 and 200 end up as 300, 200,
            // 100, and equal times return 0.
            Collections.sort(items, new Comparator<MessageInfo>() {
                public int compare(MessageInfo a, MessageInfo b) {
                    return (a.time < b.time) ? 1 : ((a.time > b.time) ? -1 : 0); // < results in descending order
                }
            });

            // verify - in case the list sort order changed and the selected item is in another position
            boolean clearSelection = mExpandedPosition == kNoneSelected;
            // Also clears the selection when the list has shrunk: with mExpandedPosition 3 and
            // only 3 items, index 3 no longer exists.
            clearSelection |= mExpandedPosition >= items.size();
            clearSelection |= mSelectedMessageId == null;
            if (!clearSelection && items.get(mExpandedPosition).messageId.equals(mSelectedMessageId)) {
                // Selected message is still at the expanded position, keep the selection
                Log.d(TAG, "mSelectedMessageId:" + mSelectedMessageId);
            } else {
                // Selected message is no longer at the expanded position, clear the selection
                mExpandedPosition = kNoneSelected;
                mSelectedMessageId = null;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_voicemail_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Only one row is expanded: the one whose position equals mExpandedPosition.
            final boolean expanded = position == mExpandedPosition;
            holder.mItem = mValues.get(position);
            final MessageInfo messageInfo = mValues.get(position);

            // Both clickable areas carry the row position in their tag; mOnClickListener reads it
            // to toggle expansion.
            holder.clickable_view_when_collapsed.setTag(position);
            holder.clickable_view_when_collapsed.setOnClickListener(mOnClickListener);
            holder.clickable_view_when_expanded.setTag(position);
            holder.clickable_view_when_expanded.setOnClickListener(mOnClickListener);

            Log.d(TAG, "onBindViewHolder() " + messageInfo.toString());

            // When there is no name, the number is shown as the name and cleared as the number, so
            // the number line is hidden; with neither, the private-number text is shown.
            String name = messageInfo.callingPartyInfo_name;
            String number = messageInfo.callingPartyInfo_address;
            if (name == null || name.isEmpty()) {
                if (number != null && !number.isEmpty()) {
                    name = number;
                    number = null;
                } else {
                    name = getString(R.string.private_number);
                }
            }

            if (expanded) {
                holder.expanded_view.setVisibility(View.VISIBLE);
                holder.clickable_view_when_collapsed.setVisibility(View.GONE);

                holder.name_when_expanded.setText(name);
                holder.icon_when_expanded.setVisibility(messageInfo.read ? View.INVISIBLE : View.VISIBLE);
                holder.urgent_when_expanded.setVisibility(messageInfo.urgent ? View.VISIBLE : View.INVISIBLE);
                holder.confidential_when_expanded.setVisibility(messageInfo.confidential ? View.VISIBLE : View.INVISIBLE);
                holder.number_when_expanded.setText(number);

                // The number line is hidden when there is no separate number or when the message
                // is urgent or confidential.
                if (number == null || number.isEmpty() || messageInfo.urgent || messageInfo.confidential) {
                    holder.number_block_when_expanded.setVisibility(View.GONE);
                } else {
                    holder.number_block_when_expanded.setVisibility(View.VISIBLE);
                }

                holder.timestamp_when_expanded.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(messageInfo.time, false));
                holder.duration.setText(CCBWUtil.getInstance().formatCallDuration(messageInfo.duration));

                holder.delete_button.setTag(messageInfo.messageId);
                holder.delete_button.setOnClickListener(mButtonOnClickListener);

                holder.share_button.setTag(messageInfo.messageId);
                holder.share_button.setOnClickListener(mButtonOnClickListener);

                // Only the call button is tagged with the calling address; the other buttons carry
                // the message id.
                holder.call_button.setTag(messageInfo.callingPartyInfo_address);
                holder.call_button.setOnClickListener(mButtonOnClickListener);
                if (messageInfo.callingPartyInfo_address != null && !messageInfo.callingPartyInfo_address.isEmpty()) {
                    holder.call_button.setVisibility(View.VISIBLE);
                } else {
                    holder.call_button.setVisibility(View.INVISIBLE);
                }

                holder.play_button.setTag(messageInfo.messageId);
                holder.play_button.setOnClickListener(mButtonOnClickListener);
                // The icon follows the shared player: pause while it plays, play otherwise.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    holder.play_button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp));
                } else {
                    holder.play_button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_black_24dp));
                }

                // Uses mSelectedMessageId, which is non-null in this branch because expanding a
                // row sets it and collapsing clears both fields together.
                VoiceMessage voiceMessage = BroadWorks.getInstance(getContext()).mVoiceMessages.get(mSelectedMessageId.replace("/","_"));
                if (voiceMessage != null) {
                    holder.play_button.setEnabled(true);
                } else {
                    holder.play_button.setEnabled(false);
                    Log.d(TAG, "onBindViewHolder(), media for messageId (" + mSelectedMessageId + ") not found - getting it now.");

                    // fetch the media, re-enable the play button once done
                    final ImageButton playButton = holder.play_button;
                    // Media not cached yet is fetched from the server; the play button stays
                    // disabled until the reply comes in.
                    BroadWorks.getInstance(getContext()).voicemail("voicemessagingmessages.GetMessage", mSelectedMessageId, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String error) {
                            playButton.setEnabled(true);
                            // Rebinding this row after the fetch repeats the cache lookup, which
                            // now finds the media and can prepare the player.
                            notifyItemChanged(position);
                            holder.mItem.error = error;
                            if (error != null && error.length() > 0) {
                                Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // The expanded row's seek bar becomes the one the update loop writes to.
                mSeekBar = holder.seekBar;
                // A player is prepared ahead of a play tap only when media is cached without an
                // error and no player exists yet.
                if (mPlayer == null && voiceMessage != null && voiceMessage.error == null) {
                    prepareMediaPlayer(voiceMessage);
                }
                // Only runs when preparing succeeded, so getDuration() reads a prepared player.
                if (mSeekBar != null && mPlayer != null) {
                    mSeekBar.setMax(mPlayer.getDuration());
                    // Only moves from the user seek the player; progress set by updateSeekBar()
                    // has fromUser false and is ignored here.
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mPlayer != null && fromUser) {
                                mPlayer.seekTo(progress);
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    // start the seek bar updater
                    updateSeekBar();
                }

                holder.speaker_button.setTag(messageInfo.messageId);
                holder.speaker_button.setOnClickListener(mButtonOnClickListener);
                // Tints the speaker button from the stored preference on each bind, matching the
                // recolor done when it is tapped.
                int colorId = Preferences.getInstance().getSpeakerMode() ? R.color.colorAccent : android.R.color.darker_gray;
                ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), colorId);
                ImageViewCompat.setImageTintList(holder.speaker_button, colorStateList);

                // The more button's tag holds the position, which the popup uses to read the
                // message from mValues.
                holder.more_button.setTag(position);
                holder.more_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        PopupMenu popup = new PopupMenu(holder.mView.getContext(), view);
                        // pos and messageInfo are final so the menu item listener below can use
                        // them after this method returns.
                        final int pos = (int) view.getTag();
                        final MessageInfo messageInfo = mValues.get(pos);
                        Context context = view.getContext();
                        int order = 0;

                        // Only one of mark-as-read or mark-as-unread is offered, based on the
                        // current read flag; copy appears only when an address exists and delete
                        // always appears.
                        if (messageInfo.read) {
                            popup.getMenu().add(Menu.NONE, kMarkAsUnread, order++, R.string.voicemail_mark_as_unread);
                        } else {
                            popup.getMenu().add(Menu.NONE, kMarkAsRead, order++, R.string.voicemail_mark_as_read);
                        }
                        if (messageInfo.callingPartyInfo_address != null) {
                            popup.getMenu().add(Menu.NONE, kCopyNumber, order++, R.string.ic_calllog_row_menu_copy);
                        }
                        popup.getMenu().add(Menu.NONE, kDelete, order++, R.string.ic_calllog_row_menu_delete);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == kMarkAsUnread) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), kMarkAsUnread pos: " + pos + " " + messageInfo.toString());
                                    voicemail("MarkAsUnread", messageInfo.messageId);
                                }
                                if (item.getItemId() == kMarkAsRead) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), kMarkAsRead pos: " + pos + " " + messageInfo.toString());
                                    voicemail("MarkAsRead", messageInfo.messageId);
                                }
                                if (item.getItemId() == kCopyNumber) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), kCopyNumber pos: " + pos + " " + messageInfo.toString());
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.contacts_number), messageInfo.callingPartyInfo_address));
                                }
                                if (item.getItemId() == kDelete) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), kDelete pos: " + pos + " " + messageInfo.toString());
                                    voicemail("voicemessagingmessages.DeleteMessage", messageInfo.messageId);
                                }

                                // Returns false for every item, including the ones it acted on.
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

            } else {
                // The collapsed branch sets only the summary views; the player, seek bar and
                // buttons are bound only when expanded.
                holder.expanded_view.setVisibility(View.GONE);

                holder.name_when_collapsed.setText(name);
                holder.clickable_view_when_collapsed.setVisibility(View.VISIBLE);
                holder.icon_when_collapsed.setVisibility(messageInfo.read ? View.INVISIBLE : View.VISIBLE);
                holder.urgent_when_collapsed.setVisibility(messageInfo.urgent ? View.VISIBLE : View.INVISIBLE);
                holder.confidential_when_collapsed.setVisibility(messageInfo.confidential ? View.VISIBLE : View.INVISIBLE);
                holder.number_when_collapsed.setText(number);

                if (number == null || number.isEmpty() || messageInfo.urgent || messageInfo.confidential) {
                    holder.number_block_when_collapsed.setVisibility(View.GONE);
                } else {
                    holder.number_block_when_collapsed.setVisibility(View.VISIBLE);
                }

                // Same formatter as the expanded row, but called with true instead of false.
                holder.timestamp_when_collapsed.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(messageInfo.time, true));
            }
        }

        /**
         * Toggles expansion of the tapped row and rebinds the whole list so the old and new rows
         * both redraw.
         */
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = (Integer) view.getTag();
                // Tapping the expanded row collapses it and clears the selection; the old position
                // is kept in mPreviouslyExpandedPosition only for logging.
                if (position == mExpandedPosition) {
                    mPreviouslyExpandedPosition = mExpandedPosition;
                    mExpandedPosition = kNoneSelected;
                    mSelectedMessageId = null;
                } else {
                    // Expanding another row records its position and id together, so a later
                    // adapter can confirm the pair still matches.
                    mExpandedPosition = position;
                    mSelectedMessageId = mValues.get(mExpandedPosition).messageId;
                    // The player of the previous row is stopped and released, so playback does not
                    // carry over; the newly expanded row's bind prepares a player for its own
                    // message.
                    if (mPlayer!=null) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
                MessageInfo messageInfo = mValues.get(position);

                Log.d(TAG, "mOnClickListener(1), mSelectedMessageId:" + mSelectedMessageId + ", mPreviouslyExpandedPosition: " + mPreviouslyExpandedPosition + ", mExpandedPosition:" + mExpandedPosition);
                Log.d(TAG, "mOnClickListener(1), pos: " + position + " " + messageInfo.toString());

                // A full rebind is needed because the collapsed row and the newly expanded row
                // both change.
                notifyDataSetChanged();
            }
        };

        /**
         * Item ids for the row popup menu, used both when adding the items and when matching the
         * clicked item.
         */
        private final int kMarkAsUnread = 0;
        private final int kMarkAsRead = 1;
        private final int kCopyNumber = 2;
        private final int kDelete = 3;
    }

    /**
     * Holds both layouts of a row, collapsed summary and expanded controls, whose visibility
     * onBindViewHolder switches.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final LinearLayout expanded_view;
        public final LinearLayout number_block_when_expanded;
        public final LinearLayout number_block_when_collapsed;

        public final RelativeLayout clickable_view_when_collapsed;
        public final ImageView icon_when_collapsed;
        public final TextView name_when_collapsed;
        public final TextView number_when_collapsed;
        public final TextView timestamp_when_collapsed;

        public final ImageView urgent_when_collapsed;
        public final ImageView confidential_when_collapsed;

        public final RelativeLayout clickable_view_when_expanded;
        public final ImageView icon_when_expanded;
        public final TextView name_when_expanded;
        public final TextView number_when_expanded;
        public final TextView timestamp_when_expanded;

        public final ImageView urgent_when_expanded;
        public final ImageView confidential_when_expanded;

        public final AppCompatImageButton more_button;

        public final TextView duration;

        public final AppCompatImageButton play_button;
        public final AppCompatImageButton call_button;
        public final AppCompatImageButton share_button;
        public final AppCompatImageButton speaker_button;
        public final AppCompatImageButton delete_button;

        public final SeekBar seekBar;

        /**
         * Set on each bind; the media fetch callback writes the fetch error into it.
         */
        public MessageInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            expanded_view = view.findViewById(R.id.voicemail_fragment_row_expanded_view);
            number_block_when_expanded = view.findViewById(R.id.voicemail_fragment_row_number_block_when_expanded);
            number_block_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_number_block_when_collapsed);

            clickable_view_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_clickable_view_when_collapsed);
            icon_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_icon_when_collapsed);
            name_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_name_when_collapsed);
            number_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_number_when_collapsed);
            timestamp_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_timestamp_when_collapsed);

            urgent_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_urgent_when_collapsed);
            confidential_when_collapsed = view.findViewById(R.id.voicemail_fragment_row_confidential_when_collapsed);

            clickable_view_when_expanded = view.findViewById(R.id.voicemail_fragment_row_clickable_view_when_expanded);
            icon_when_expanded = view.findViewById(R.id.voicemail_fragment_row_icon_when_expanded);
            name_when_expanded = view.findViewById(R.id.voicemail_fragment_row_name_when_expanded);
            number_when_expanded = view.findViewById(R.id.voicemail_fragment_row_number_when_expanded);
            timestamp_when_expanded = view.findViewById(R.id.voicemail_fragment_row_timestamp_when_expanded);

            urgent_when_expanded = view.findViewById(R.id.voicemail_fragment_row_urgent_when_expanded);
            confidential_when_expanded = view.findViewById(R.id.voicemail_fragment_row_confidential_when_expanded);

            more_button = view.findViewById(R.id.voicemail_fragment_row_more_button);
            duration = view.findViewById(R.id.voicemail_fragment_row_duration);

            play_button = view.findViewById(R.id.voicemail_fragment_row_play);
            call_button = view.findViewById(R.id.voicemail_fragment_row_call);
            share_button = view.findViewById(R.id.voicemail_fragment_row_share);
            speaker_button = view.findViewById(R.id.voicemail_fragment_row_speaker);
            delete_button = view.findViewById(R.id.voicemail_fragment_row_delete);

            seekBar = view.findViewById(R.id.voicemail_fragment_row_seekbar);
        }
    }
}
