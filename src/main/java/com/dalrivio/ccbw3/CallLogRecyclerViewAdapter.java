/*
 * Shows call log entries as rows that switch between a collapsed summary and an expanded detail
 * view, with one expanded row tracked by its list position. Tapping a row header changes that
 * shared position and asks RecyclerView to rebind the affected rows, so onBindViewHolder chooses
 * each row's layout from it. The expanded row offers a dial action and an overflow menu that
 * deletes the entry through BroadWorks or copies its number to the clipboard. After a delete
 * finishes, the owner passed in as CallLogRecyclerViewAdapterInterface is asked to reload. Every
 * click handler finds its entry from the position stored in the view's tag during binding.
 */
package com.dalrivio.ccbw3;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.BroadWorksCallLog;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays call log entries, with at most one row expanded at a time.
 */
public class CallLogRecyclerViewAdapter extends RecyclerView.Adapter<CallLogRecyclerViewAdapter.ViewHolder> {
    private final static String TAG = "ccbw3." + CallLogRecyclerViewAdapter.class.getSimpleName();

    /**
     * The list is kept by reference, not copied, so positions in view tags index straight into the
     * caller's list and the count always follows its current size.
     */
    private final List<BroadWorksCallLog.Entry> mValues;
    private final CallLogFragment.OnListFragmentInteractionListener mListener;
    /**
     * -1 means no row is expanded; any other value is the position of the single expanded row.
     */
    private int mExpandedPosition = -1;
    /**
     * Holds the expanded position left by the last tap, so the next tap can rebind that row and
     * collapse it.
     */
    private int mPreviouslyExpandedPosition = -1;
    private CallLogRecyclerViewAdapterInterface mAdapterInterface;

    /**
     * The listener is stored but not used anywhere in this adapter; both positions start at -1 so
     * every row binds collapsed.
     */
    public CallLogRecyclerViewAdapter(List<BroadWorksCallLog.Entry> items, CallLogFragment.OnListFragmentInteractionListener listener, CallLogRecyclerViewAdapterInterface adapterInterface) {
        mValues = items;
        mListener = listener;
        mExpandedPosition = -1;
        mPreviouslyExpandedPosition = -1;
        mAdapterInterface = adapterInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calllog_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Example: with row 3 expanded, tapping row 5 sets the expanded position to 5, rebinds rows 5
     * and 3, and records 5; tapping row 5 again sets it to -1, rebinds row 5 twice and records -1.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
                // The tag is the position set at bind time, so a row whose position has shifted
                // without a rebind would resolve to a different entry.
                int pos = (int) v.getTag();
                BroadWorksCallLog.Entry entry = mValues.get(pos);

                Log.d(TAG, "mOnClickListener(), pos: " + pos + " " + entry.toString());

                boolean is_same_item = (pos == mExpandedPosition);
                mExpandedPosition = is_same_item ? -1 : pos;
                // The rebind is what applies the change, because onBindViewHolder reads
                // mExpandedPosition to pick the expanded or collapsed layout.
                notifyItemChanged(pos);

                if (mPreviouslyExpandedPosition != -1) {
                    // Rebind the previously expanded row so it collapses
                    notifyItemChanged(mPreviouslyExpandedPosition);
                }
                mPreviouslyExpandedPosition = mExpandedPosition;
        }
    };

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        {
            // True only for the one row whose position matches the shared expanded position.
            final boolean is_same_item = (position == mExpandedPosition);
            holder.mItem = mValues.get(position);
            final BroadWorksCallLog.Entry entry = mValues.get(position);

            // Both headers share the toggle listener, so tapping the collapsed header expands the
            // row and tapping the expanded header collapses it.
            holder.clickable_view_when_collapsed.setTag(position);
            holder.clickable_view_when_collapsed.setOnClickListener(mOnClickListener);
            holder.clickable_view_when_expanded.setTag(position);
            holder.clickable_view_when_expanded.setOnClickListener(mOnClickListener);

            int cl_icon;
            int cl_label;
            // Only "missed" and "placed" are matched; any other type, including null, falls
            // through to the received icon and label.
            if ("missed".equals(entry.type)) {
                cl_icon = R.drawable.ic_calllog_call_missed;
                cl_label = R.string.calllog_call_missed;
            } else if ("placed".equals(entry.type)) {
                cl_icon = R.drawable.ic_calllog_call_made;
                cl_label = R.string.calllog_call_made;
            } else {
                cl_icon = R.drawable.ic_calllog_call_received;
                cl_label = R.string.calllog_call_received;
            }

            Log.d(TAG, "onBindViewHolder(), pos: " + position + " " + entry.toString());

            // When the name is missing, empty or "Unavailable", a contact lookup by number is
            // tried. A name that is found is written back into the shared entry, so later binds
            // skip the lookup; if nothing is found, the lookup runs again on every bind.
            if (entry.name == null || entry.name.length() == 0 || "Unavailable".equals(entry.name)) {
                CCBWUtil ccbw_util = CCBWUtil.getInstance();
                String name = ccbw_util.findContactName(holder.mView.getContext(), entry.phoneNumber);
                if (name != null && name.length() > 0) {
                    entry.name = name;
                }
            }

            if (is_same_item) {
                holder.expanded_view.setVisibility(View.VISIBLE);
                holder.clickable_view_when_collapsed.setVisibility(View.GONE);
                // An "Unavailable" name with a known number shows the number instead, the same
                // rule the collapsed branch applies.
                if ("Unavailable".equals(entry.name) && entry.phoneNumber != null) {
                    holder.name_when_expanded.setText(entry.phoneNumber);
                } else {
                    holder.name_when_expanded.setText(entry.name);
                }
                holder.icon_when_expanded.setImageResource(cl_icon);
                holder.type_when_expanded.setText(cl_label);
                holder.timestamp_when_expanded.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(entry.time, false));
                // The dial block appears only when there is a number to call, and its tag gives
                // the dial listener the row position.
                if (entry.phoneNumber != null) {
                    holder.call_block_when_expanded.setVisibility(View.VISIBLE);
                    holder.call_block_when_expanded.setTag(position);
                    holder.call_block_when_expanded.setOnClickListener(mOnDialButtonClickedListener);
                    holder.call_block_label.setText(holder.mView.getContext().getResources().getString(R.string.calllog_dial)+" "+entry.phoneNumber);
                } else {
                    holder.call_block_when_expanded.setVisibility(View.GONE);
                }
                holder.more_button.setTag(position);
                // A new listener is made on every bind, but it reads the position from the tag at
                // click time instead of using the bound entry.
                holder.more_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popup = new PopupMenu(holder.mView.getContext(), v);

                        // This entry is looked up again at click time and hides the one from the
                        // enclosing bind.
                        final int pos = (int)v.getTag();
                        final BroadWorksCallLog.Entry entry = mValues.get(pos);
                        final Context context = v.getContext();
                        popup.inflate(R.menu.calllog_row);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.ic_calllog_row_menu_delete) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), delete pos: " + pos + " " + entry.toString());
                                    // Without a call log id, delete does nothing and the handler
                                    // falls through to return false.
                                    if (entry.callLogId != null) {
                                        BroadWorks.getInstance(context).deleteCallLogs(entry, new BroadWorks.DoneCallback() {
                                            @Override
                                            public void done(String status) {
                                                if (status != null && v.isAttachedToWindow()) {
                                                    // A non-null status is shown as a message while
                                                    // the row is on screen. Reload runs in every case
                                                    // to resync the list.
                                                    Snackbar.make(v, status, Snackbar.LENGTH_LONG).show();
                                                }
                                                mAdapterInterface.reload();
                                            }
                                        });
                                    }
                                } else if (item.getItemId() == R.id.ic_calllog_row_menu_copy) {
                                    Log.d(TAG, "more_button.onMenuItemClick(), copy pos: " + pos + " " + entry.toString());
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The copy places the raw phone number on the clipboard under
                                    // the contacts_number label and returns true to mark the click
                                    // handled; the delete path returns false even after it starts
                                    // a request.
                                    ClipData clip = ClipData.newPlainText(context.getString(R.string.contacts_number), entry.phoneNumber);
                                    clipboard.setPrimaryClip(clip);
                                    return true;
                                }
                                return false;
                            }
                        });
                        //displaying the popup
                        popup.show();
                    }
                });
            } else {
                // The collapsed branch hides the detail view and shows the header again, which
                // undoes what the expanded branch set on a recycled holder.
                holder.expanded_view.setVisibility(View.GONE);

                if ("Unavailable".equals(entry.name) && entry.phoneNumber != null) {
                    holder.name_when_collapsed.setText(entry.phoneNumber);
                } else {
                    holder.name_when_collapsed.setText(entry.name);
                }

                holder.clickable_view_when_collapsed.setVisibility(View.VISIBLE);
                holder.icon_when_collapsed.setImageResource(cl_icon);
                holder.type_when_collapsed.setText(cl_label);
                // The collapsed row passes true as formatTimestamp's flag and the expanded row
                // passes false.
                holder.timestamp_when_collapsed.setText(CCBWUtil.getInstance(holder.mView.getContext()).formatTimestamp(entry.time, true));
            }
        }
    }

    /**
     * Places a call to the row's number through BroadWorks and shows any non-null status as a long
     * Snackbar; unlike the delete callback, it does not check whether the view is still attached.
     */
    View.OnClickListener mOnDialButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int pos = (int) v.getTag();
            final BroadWorksCallLog.Entry entry = mValues.get(pos);

            Log.d(TAG, "mOnDialButtonClickedListener(), pos: " + pos + " " + entry.toString());

            // Null numbers are skipped, which matches the bind step that hides the dial block for
            // them.
            if (entry.phoneNumber != null) {
                BroadWorks.getInstance(v.getContext()).call(entry.phoneNumber, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String status) {
                        if (status != null) {
                            Snackbar.make(v, status, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every child view once per inflated row so binding only sets values; mItem is
     * replaced on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout expanded_view;
        public final RelativeLayout clickable_view_when_collapsed;
        public final ImageView icon_when_collapsed;
        public final TextView name_when_collapsed;
        public final TextView type_when_collapsed;
        public final TextView timestamp_when_collapsed;
        public final RelativeLayout clickable_view_when_expanded;
        public final ImageView icon_when_expanded;
        public final TextView name_when_expanded;
        public final TextView type_when_expanded;
        public final TextView timestamp_when_expanded;
        public final ImageButton more_button;
        public final RelativeLayout call_block_when_expanded;
        public final ImageView call_block_image;
        public final TextView call_block_label;
        /**
         * Set on every bind to the entry at the bound position; nothing in this adapter reads it.
         */
        public BroadWorksCallLog.Entry mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            expanded_view = view.findViewById(R.id.calllog_fragment_row_expanded_view);
            clickable_view_when_collapsed = view.findViewById(R.id.calllog_fragment_row_clickable_view_when_collapsed);
            icon_when_collapsed = view.findViewById(R.id.calllog_fragment_row_icon_when_collapsed);
            name_when_collapsed = view.findViewById(R.id.calllog_fragment_row_name_when_collapsed);
            type_when_collapsed = view.findViewById(R.id.calllog_fragment_row_type_when_collapsed);
            timestamp_when_collapsed = view.findViewById(R.id.calllog_fragment_row_timestamp_when_collapsed);
            clickable_view_when_expanded = view.findViewById(R.id.calllog_fragment_row_clickable_view_when_expanded);
            icon_when_expanded = view.findViewById(R.id.calllog_fragment_row_icon_when_expanded);
            name_when_expanded = view.findViewById(R.id.calllog_fragment_row_name_when_expanded);
            type_when_expanded = view.findViewById(R.id.calllog_fragment_row_type_when_expanded);
            timestamp_when_expanded = view.findViewById(R.id.calllog_fragment_row_timestamp_when_expanded);
            more_button = view.findViewById(R.id.calllog_fragment_row_more_button);
            call_block_when_expanded = view.findViewById(R.id.calllog_fragment_row_call_block_when_expanded);
            call_block_image = view.findViewById(R.id.calllog_fragment_row_call_block_image);
            call_block_label = view.findViewById(R.id.calllog_fragment_row_call_block_label);
        }
    }

    /**
     * Called after each delete completes, whatever its status, so the owner can fetch the list
     * again and refresh the adapter.
     */
    public interface CallLogRecyclerViewAdapterInterface {
        void reload();
    }
}
