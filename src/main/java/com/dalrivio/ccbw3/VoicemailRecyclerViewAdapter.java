/*
 * Displays a list of voicemail messages in a RecyclerView where at most one row is expanded to
 * show extra details and a popup action menu. The expanded row is tracked by position and message
 * id in static fields, so a new adapter built over reloaded data keeps the same row expanded if
 * that message is still at the same position. Tapping a row header toggles expansion and rebinds
 * every row through notifyDataSetChanged. A separate click listener places a call to the message's
 * calling number through BroadWorks and shows any returned result code in a Snackbar.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.MessageInfo;

import java.util.List;

public class VoicemailRecyclerViewAdapter extends RecyclerView.Adapter<VoicemailRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "ccbw3." + VoicemailRecyclerViewAdapter.class.getSimpleName();
    /**
     * Sentinel for "no row expanded"; it matches the initial -1 of mExpandedPosition.
     */
    final int kNoneSelected = -1;

    private VoicemailRecyclerViewAdapter.VoicemailRecyclerViewAdapterInterface mAdapterInterface;
    /**
     * Held by reference, not copied; getItemCount and every position stored in a view tag index
     * into this list, so its order must not change without a rebind.
     */
    private final List<MessageInfo> mValues;
    /**
     * Static, so it is shared by all instances and outlives the adapter; the constructor checks it
     * against the new list before trusting it.
     */
    private static int mExpandedPosition = -1;
    /**
     * Per instance, written only when the expanded row is collapsed, and read only by logging.
     */
    private int mPreviouslyExpandedPosition = -1;
    /**
     * Static partner of mExpandedPosition: both are set together on expand and cleared together on
     * collapse, so the id identifies which message the position meant.
     */
    static String mSelectedMessageId = null;

    public interface VoicemailRecyclerViewAdapterInterface {
        void reload();
    }

    public VoicemailRecyclerViewAdapter(List<MessageInfo> items, VoicemailRecyclerViewAdapter.VoicemailRecyclerViewAdapterInterface callback) {
        mValues = items;
        Log.d(TAG, "init(1), mSelectedMessageId:" + mSelectedMessageId + ", "
                + "mPreviouslyExpandedPosition: " + mPreviouslyExpandedPosition + ", "  +
                "mExpandedPosition:" + mExpandedPosition);

        // If previous selection is still within range of data
        if ((mExpandedPosition != kNoneSelected) &&
                (mExpandedPosition < items.size()) &&
                (mSelectedMessageId != null) &&
                (items.get(mExpandedPosition).messageId.equals(mSelectedMessageId))) {

            // The saved position is in range and still holds the same message, so that row stays
            // expanded; the size check runs before items.get, which keeps an out-of-range index
            // from throwing.
            Log.d(TAG, "mSelectedMessageId:" + mSelectedMessageId);
        } else {

            // Drop a stale selection, for example a saved position 5 when the new list has 3
            // items, or position 2 now holding a different message id after an earlier one was
            // removed.
            mExpandedPosition = kNoneSelected;
            mSelectedMessageId = null;
        }

        Log.d(TAG, "init(2), mSelectedMessageId:" + mSelectedMessageId + ", "
                + "mPreviouslyExpandedPosition: " + mPreviouslyExpandedPosition + ", "  +
                "mExpandedPosition:" + mExpandedPosition);
        mAdapterInterface = callback;
    }

    @Override
    public VoicemailRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_voicemail_row, parent, false);
        return new VoicemailRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(final VoicemailRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Exactly one position can match, so every other bound row is drawn collapsed.
        boolean isExpanded = (position == mExpandedPosition);
        holder.mItem = mValues.get(position);
        MessageInfo messageInfo = mValues.get(position);

        // Both headers carry the current position in their tag so the shared mOnClickListener can
        // tell which row was tapped; the tag is rewritten on every bind because holders are
        // recycled across positions.
        holder.clickable_view_when_collapsed.setTag(position);
        holder.clickable_view_when_collapsed.setOnClickListener(mOnClickListener);
        holder.clickable_view_when_expanded.setTag(position);
        holder.clickable_view_when_expanded.setOnClickListener(mOnClickListener);

        Log.d(TAG, "onBindViewHolder() " + messageInfo.toString());

        // The expanded branch hides the collapsed header, and the collapsed branch hides the
        // expanded view, so a recycled holder never shows both.
        if (isExpanded) {
            holder.expanded_view.setVisibility(View.VISIBLE);
            holder.clickable_view_when_collapsed.setVisibility(View.GONE);

            holder.name_when_expanded.setText( messageInfo.callingPartyInfo_name );

            // The unread marker shows only for unread messages; INVISIBLE rather than GONE keeps
            // the row layout from shifting.
            holder.icon_when_expanded.setVisibility(messageInfo.read ? View.INVISIBLE : View.VISIBLE);
            holder.urgent_when_expanded.setVisibility(messageInfo.urgent ? View.VISIBLE : View.INVISIBLE);
            holder.confidential_when_expanded.setVisibility(messageInfo.confidential ? View.VISIBLE : View.INVISIBLE);

            holder.number_when_expanded.setText(messageInfo.callingPartyInfo_address);
            // The formatter gets false here and true for the collapsed row at the bottom of this
            // method, so the two layouts can show the time differently.
            holder.timestamp_when_expanded.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(messageInfo.time, false));
            holder.duration.setText(CCBWUtil.getInstance().formatCallDuration(messageInfo.duration));

            // A new listener is attached on each bind, replacing the one left from the holder's
            // previous position.
            holder.more_button.setTag(position);
            holder.more_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(holder.mView.getContext(), v);
                    final int kMarkAsRead = 1;
                    final int kMarkAsUnread = 0;
                    final int kCopyNumber = 2;
                    final int kDelete = 3;
                    // The position is read from the tag at click time, so it reflects the latest
                    // bind of this holder.
                    final int pos = (int) v.getTag();
                    final MessageInfo messageInfo = mValues.get(pos);
                    int menuItemOrder = 0;
                    final Context context = v.getContext();

                    // menuItemOrder increments after each add, so items appear in the order added;
                    // for a read message with a number: "mark as unread" (order 0), "copy" (1),
                    // "delete" (2).
                    if (messageInfo.read) {
                        popup.getMenu().add(Menu.NONE, kMarkAsUnread, menuItemOrder++, R.string.voicemail_mark_as_unread) ;
                    } else {
                        popup.getMenu().add(Menu.NONE, kMarkAsRead, menuItemOrder++, R.string.voicemail_mark_as_read) ;
                    }


                    // The copy entry is offered only when the message has a calling number.
                    if (messageInfo.callingPartyInfo_address != null) {
                        popup.getMenu().add(Menu.NONE, kCopyNumber, menuItemOrder++, R.string.ic_calllog_row_menu_copy) ;
                    }
                    popup.getMenu().add(Menu.NONE, kDelete, menuItemOrder++, R.string.ic_calllog_row_menu_delete) ;

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each choice is matched by item id and logged with its position and
                            // message.
                            if (item.getItemId() == kMarkAsUnread) {
                                Log.d(TAG, "more_button.onMenuItemClick(), kMarkAsUnread pos: " + pos + " " + messageInfo.toString());
                            }

                            if (item.getItemId() == kMarkAsRead) {
                                Log.d(TAG, "more_button.onMenuItemClick(), kMarkAsRead pos: " + pos + " " + messageInfo.toString());
                            }

                            if (item.getItemId() == kCopyNumber) {
                                Log.d(TAG, "more_button.onMenuItemClick(), kCopyNumber pos: " + pos + " " + messageInfo.toString());
                            }

                            if (item.getItemId() == kDelete) {
                                Log.d(TAG, "more_button.onMenuItemClick(), kDelete pos: " + pos + " " + messageInfo.toString());
                            }
                            // Returning false reports the click as not consumed.
                            return false;
                        }
                    });
                    popup.show() ;
                }
            });

        } else {
            // Not Expanded
            holder.expanded_view.setVisibility(View.GONE);
            // Collapsed rows show the name, number, flags and timestamp, but no duration.
            holder.name_when_collapsed.setText( messageInfo.callingPartyInfo_name);

            // The header must be made visible again because this holder may have been hidden while
            // bound as the expanded row.
            holder.clickable_view_when_collapsed.setVisibility(View.VISIBLE);
            holder.icon_when_collapsed.setVisibility(messageInfo.read ? View.INVISIBLE : View.VISIBLE);
            holder.urgent_when_collapsed.setVisibility(messageInfo.urgent ? View.VISIBLE : View.INVISIBLE);
            holder.confidential_when_collapsed.setVisibility(messageInfo.confidential ? View.VISIBLE : View.INVISIBLE);

            holder.number_when_collapsed.setText(messageInfo.callingPartyInfo_address);
            holder.timestamp_when_collapsed.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(messageInfo.time, true));
        }

    }

    /**
     * Caches the row's child views once per inflated layout so binding does no lookups; mItem is
     * refreshed on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public MessageInfo mItem;

        public final LinearLayout expanded_view;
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
        public final ImageButton more_button;
        public final TextView duration;
        public final Button play_button;
        public final Button call_button;
        public final Button share_button;
        public final Button speaker_button;
        public final Button delete_button;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            expanded_view = (LinearLayout) view.findViewById(R.id.voicemail_fragment_row_expanded_view);
            clickable_view_when_collapsed = (RelativeLayout) view.findViewById(R.id.voicemail_fragment_row_clickable_view_when_collapsed);
            icon_when_collapsed = (ImageView) view.findViewById(R.id.voicemail_fragment_row_icon_when_collapsed);
            name_when_collapsed = (TextView) view.findViewById(R.id.voicemail_fragment_row_name_when_collapsed);
            number_when_collapsed = (TextView) view.findViewById(R.id.voicemail_fragment_row_number_when_collapsed);
            timestamp_when_collapsed = (TextView) view.findViewById(R.id.voicemail_fragment_row_timestamp_when_collapsed);
            urgent_when_collapsed = (ImageView) view.findViewById(R.id.voicemail_fragment_row_urgent_when_collapsed);
            confidential_when_collapsed = (ImageView) view.findViewById(R.id.voicemail_fragment_row_confidential_when_collapsed);
            clickable_view_when_expanded = (RelativeLayout) view.findViewById(R.id.voicemail_fragment_row_clickable_view_when_expanded);
            icon_when_expanded = (ImageView) view.findViewById(R.id.voicemail_fragment_row_icon_when_expanded);
            name_when_expanded = (TextView) view.findViewById(R.id.voicemail_fragment_row_name_when_expanded);
            number_when_expanded = (TextView) view.findViewById(R.id.voicemail_fragment_row_number_when_expanded);
            timestamp_when_expanded = (TextView) view.findViewById(R.id.voicemail_fragment_row_timestamp_when_expanded);
            urgent_when_expanded = (ImageView) view.findViewById(R.id.voicemail_fragment_row_urgent_when_expanded);
            confidential_when_expanded = (ImageView) view.findViewById(R.id.voicemail_fragment_row_confidential_when_expanded);
            more_button = (ImageButton) view.findViewById(R.id.voicemail_fragment_row_more_button);
            duration = (TextView) view.findViewById(R.id.voicemail_fragment_row_duration);
            play_button = (Button) view.findViewById(R.id.voicemail_fragment_row_play);
            call_button = (Button) view.findViewById(R.id.voicemail_fragment_row_call);
            share_button = (Button) view.findViewById(R.id.voicemail_fragment_row_share);
            speaker_button = (Button) view.findViewById(R.id.voicemail_fragment_row_speaker);
            delete_button = (Button) view.findViewById(R.id.voicemail_fragment_row_delete);
        }

    }

    /**
     * Toggles expansion: tapping the expanded row collapses it and clears the id; tapping another
     * row makes it the expanded row. For example, with row 2 expanded, tapping row 4 sets position
     * 4 and its id, and the full rebind then draws row 2 collapsed.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int pos = (int) v.getTag();

            if (pos == mExpandedPosition) {
                mPreviouslyExpandedPosition = mExpandedPosition ;
                mExpandedPosition = kNoneSelected;
                mSelectedMessageId = null;
            } else {
                mExpandedPosition = pos;
                mSelectedMessageId = mValues.get(pos).messageId;
            }
            MessageInfo messageInfo = mValues.get(pos);

            Log.d(TAG, "mOnClickListener(1), mSelectedMessageId:" + mSelectedMessageId + ", "
                    + "mPreviouslyExpandedPosition: " + mPreviouslyExpandedPosition + ", "  +
                    "mExpandedPosition:" + mExpandedPosition);

            Log.d(TAG, "mOnClickListener(1), pos: " + pos + " " + messageInfo.toString());
            // A full rebind is needed because both the newly expanded row and the previously
            // expanded row change their layout.
            notifyDataSetChanged();
        }
    };

    /**
     * Dials the calling number of the message at the tag's position through BroadWorks.
     */
    View.OnClickListener mOnDialButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int pos = (int) v.getTag();
            MessageInfo messageInfo = mValues.get(pos);
            Log.d(TAG, "mOnDialButtonClickedListener(), pos: " + pos + " " + messageInfo.toString());
            // Messages without a calling number place no call.
            if (messageInfo.callingPartyInfo_address != null) {
                BroadWorks.getInstance(v.getContext()).call(messageInfo.callingPartyInfo_address, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String resultCode) {
                        // A non-null result code is shown to the user in a long Snackbar anchored
                        // to the tapped view; a null code shows nothing.
                        if (resultCode != null) {
                            Snackbar.make(v, resultCode, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

}
