/*
 * Shows directory contacts as list rows, with at most one row expanded at a time, and keeps each
 * row's presence display up to date from shared state. onBindViewHolder reads a DirectoryDetails
 * entry by position and chooses labels, icons and colors from the XSIEvents maps (hook status,
 * DND, presence, call center queues), the BroadWorks privacy and call center data, and for device
 * contacts the ContactsContract phone numbers. Tapping a row changes mExpandedPosition and
 * refreshes the affected rows. The more-button popup and the favorite button change the
 * DirectoryDetails object directly and save the change through Preferences and CCBWDatabase.
 * addItems and the Filter replace the list and decide whether the expanded row stays expanded.
 */
package com.dalrivio.ccbw3;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.CallCenterMonitoringStatus;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.dalrivio.ccbw3.BroadWorks.Presence;
import com.dalrivio.ccbw3.BroadWorks.Services.Privacy;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

import java.util.List;

/**
 * The adapter keeps the list it is given by reference and binds rows straight from it, so any
 * outside change to that list shows up on the next bind or notify.
 */
public class ContactFragmentRecyclerViewAdapter extends RecyclerView.Adapter<ContactFragmentRecyclerViewAdapter.RecyclerViewHolder> implements Filterable {

    /**
     * Only addItems takes this lock, around its expansion decision; the other methods read and
     * write the same fields without it.
     */
    private final Object lock = new Object();
    private static final String TAG = "ccbw3." + ContactFragmentRecyclerViewAdapter.class.getSimpleName();
    private List<DirectoryDetails> mEnterpriseDirectory;
    private View.OnClickListener onClickListener;
    private Context mContext;
    private CCBWDatabase mDB;
    /**
     * Public so outside code can set it; it is read only in onBindViewHolder, where true stops a
     * hook-status subscription from being sent for each row bound during a scroll.
     */
    public boolean mIsScrolling;
    /**
     * Index into the current list of the one expanded row, or -1 for none; because it is a
     * position, it keeps pointing at an index when the list is replaced unless addItems or
     * publishResults changes it.
     */
    private int mExpandedPosition = -1;
    /**
     * Row expanded after the last click, remembered so the next click can also refresh that row
     * and redraw it collapsed.
     */
    private int mPreviouslyExpandedPosition = -1;
    /**
     * List size seen by the last addItems; a new list of the same size keeps mExpandedPosition,
     * and -1 means no list has been added yet.
     */
    private int mPreviouslyRowCount = -1;

    /**
     * onClickListener is the outside listener for taps on number, extension, mobile, email, SMS
     * and whole-row views; those views carry a number or the DirectoryDetails in their tag for
     * that listener to read.
     */
    public ContactFragmentRecyclerViewAdapter(Context context, List<DirectoryDetails> aEnterpriseDirectory, View.OnClickListener aOnClickListener) {
        mEnterpriseDirectory = aEnterpriseDirectory;
        onClickListener = aOnClickListener;
        mContext = context;
        mDB = CCBWDatabase.getInstance(context);
        mIsScrolling = false;
        mExpandedPosition = -1;
        mPreviouslyExpandedPosition = -1;
        mPreviouslyRowCount = -1;
    }

    /**
     * Returns a new Filter on each call; by the android.widget.Filter contract, performFiltering
     * runs on a worker thread and publishResults on the UI thread, where the list is swapped and
     * the RecyclerView notified.
     */
    public Filter getFilter() {
        Log.d(TAG, "getFilter()");
        return new Filter() {
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Unchecked cast; the value comes from performFiltering below, which stores the
                // adapter's own List<DirectoryDetails>.
                mEnterpriseDirectory = (List<DirectoryDetails>) filterResults.values;
                // filterResults.values can be null here (a failed filtering), which logs as size 0.
                Log.d(TAG, "getFilter().publishResults(), mEnterpriseDirectory.size(): " + (mEnterpriseDirectory != null ? mEnterpriseDirectory.size() : 0));
                //if filter find only one reply, expanded it
                if ((mEnterpriseDirectory != null) && (mEnterpriseDirectory.size() == 1)) {
                    // With one result, row 0 expands; with any other count mExpandedPosition keeps
                    // its earlier value.
                    mExpandedPosition = 0;
                }
                notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence charSequence) {
                String string = charSequence.toString();
                FilterResults filterResults = new FilterResults();
                // Returns the current list unchanged, together with its size as the count.
                filterResults.values = mEnterpriseDirectory;
                filterResults.count = mEnterpriseDirectory.size();
                return filterResults;
            }
        };
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the row's layout params be resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_fragment_row, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        // Only the row whose position equals mExpandedPosition draws its expanded view; with
        // mExpandedPosition 3, row 3 is expanded and every other row is collapsed.
        final boolean kIsExpanded = position == mExpandedPosition;
        final Context kContext = holder.itemView.getContext();
        final DirectoryDetails kDetails = mEnterpriseDirectory.get(position);
        final boolean kIsFavorite = kDetails.favorite;
        // The tag holds the position so mOnClickListener knows which row to toggle; it is set
        // again on every bind because holders are reused for other positions.
        holder.clickable_view_when_collapsed.setTag(position);
        holder.clickable_view_when_collapsed.setOnClickListener(mOnClickListener);
        holder.clickable_view_when_expanded.setTag(position);
        holder.clickable_view_when_expanded.setOnClickListener(mOnClickListener);
        // These listeners are set on every bind, but the tags they read are set only in the
        // directory branch below.
        holder.number_view.setOnClickListener(onClickListener);
        holder.extension_view.setOnClickListener(onClickListener);
        holder.mobile_view.setOnClickListener(onClickListener);
        holder.email_view.setOnClickListener(onClickListener);
        // Typeface and icons are reset first because a reused holder still has the bold name or
        // call center icon from the row it showed before.
        holder.name_when_collapsed.setTypeface(Typeface.DEFAULT);
        holder.presence_icon_when_collapsed.setImageResource(R.drawable.ic_contacts_presence_indicator);
        holder.presence_icon_when_expanded.setImageResource(R.drawable.ic_contacts_presence_indicator);
        if (kIsExpanded) {
            holder.clickable_view_when_collapsed.setVisibility(View.GONE);
            holder.expanded_view.setVisibility(View.VISIBLE);
            // Entries whose source is "phone" list their numbers from the device contacts instead
            // of the directory fields; source is dereferenced here, so it must not be null.
            if (kDetails.source.equals("phone")) {
                holder.department.setVisibility(View.GONE);
                holder.extension_view.setVisibility(View.GONE);
                holder.number_view.setVisibility(View.GONE);
                holder.mobile_view.setVisibility(View.GONE);
                holder.email_view.setVisibility(View.GONE);
                holder.privacy_label.setVisibility(View.GONE);
                holder.presence_view.setVisibility(View.GONE);
                holder.presence_details_label.setVisibility(View.GONE);
                // Removes number rows added by an earlier bind of this holder, so numbers are not
                // listed twice.
                holder.numbers_container.removeAllViews();
                // Cursor over the phone numbers of phone_contact_id; it is read row by row and
                // closed after the loop.
                Cursor kNumbersCursor = CCBWUtil.getInstance(mContext).getPhoneNumbersForContact(mContext, kDetails.phone_contact_id);
                while (kNumbersCursor.moveToNext()) {
                    Integer kType = kNumbersCursor.getInt(kNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String kCustomLabel = kNumbersCursor.getString(kNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    String kNumber = kNumbersCursor.getString(kNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Label precedence: "Phone" by default, replaced by the custom LABEL when one
                    // exists, then by the type label when the type is greater than 0. For example,
                    // TYPE_MOBILE gives the platform's mobile label, and type 0 with label "Boat"
                    // keeps "Boat".
                    String kLabel = "Phone";
                    if (kCustomLabel != null) {
                        kLabel = kCustomLabel;
                    }
                    if (kType > 0) {
                        kLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), kType, kLabel).toString();
                    }

                    // Inflated with a null root, so the root layout params in the XML are not
                    // applied; the row is added to numbers_container once it is filled in.
                    RelativeLayout kRow = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.contact_fragment_row_mobile, null);
                    TextView kNumberLabel = kRow.findViewById(R.id.contact_fragment_row_mobile_number);
                    TextView kNumberTypeLabel = kRow.findViewById(R.id.contact_fragment_row_mobile_label);
                    ImageButton kSMSButton = kRow.findViewById(R.id.contact_fragment_row_sms_button);
                    // Only mobile-type numbers keep the SMS button, tagged with the number for
                    // onClickListener; other number types hide it.
                    if (kType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        kSMSButton.setTag(kNumber);
                        kSMSButton.setOnClickListener(onClickListener);
                    } else {
                        kSMSButton.setVisibility(View.GONE);
                    }
                    kNumberLabel.setText(kNumber);
                    kNumberTypeLabel.setText(kLabel);
                    // The whole number row carries the number in its tag, so a tap passes it to
                    // the shared listener.
                    kRow.setTag(kNumber);
                    kRow.setOnClickListener(onClickListener);
                    holder.numbers_container.addView(kRow);
                    Log.d(TAG, "onBindViewHolder(), label: " + kLabel + ", number: " + kNumber);
                }
                kNumbersCursor.close();
            } else {
                // Clears device-contact rows left in a reused holder by an earlier "phone" entry.
                holder.numbers_container.removeAllViews();
                // Each directory field is shown only when it is non-null, and its view's tag
                // carries the value that onClickListener receives.
                if (kDetails.additionalDetails_department != null) {
                    holder.department.setVisibility(View.VISIBLE);
                    holder.department.setText(kDetails.additionalDetails_department);
                } else {
                    holder.department.setVisibility(View.GONE);
                }
                if (kDetails.extension != null) {
                    holder.extension_view.setVisibility(View.VISIBLE);
                    holder.extension_view.setTag(kDetails.extension);
                    holder.extension_label.setText(kDetails.extension);
                } else {
                    holder.extension_view.setVisibility(View.GONE);
                }
                if (kDetails.number != null) {
                    holder.number_view.setVisibility(View.VISIBLE);
                    holder.number_view.setTag(kDetails.number);
                    holder.number_label.setText(kDetails.number);
                } else {
                    holder.number_view.setVisibility(View.GONE);
                }
                if (kDetails.additionalDetails_mobile != null) {
                    holder.mobile_view.setVisibility(View.VISIBLE);
                    holder.mobile_view.setTag(kDetails.additionalDetails_mobile);
                    holder.mobile_label.setText(kDetails.additionalDetails_mobile);
                    // findViewById returns null when the row layout has no view with this id, so
                    // the SMS button is set up only if it was found.
                    if (holder.sms_button != null) {
                        holder.sms_button.setTag(kDetails.additionalDetails_mobile);
                        holder.sms_button.setOnClickListener(onClickListener);
                    }
                } else {
                    holder.mobile_view.setVisibility(View.GONE);
                }
                if (kDetails.additionalDetails_emailAddress != null) {
                    holder.email_view.setVisibility(View.VISIBLE);
                    holder.email_view.setTag(kDetails.additionalDetails_emailAddress);
                    holder.email_label.setText(kDetails.additionalDetails_emailAddress);
                } else {
                    holder.email_view.setVisibility(View.GONE);
                }
                // Hidden here, and shown again further down only when an active presence has an
                // expiration time.
                holder.presence_details_label.setVisibility(View.GONE);
                // The privacy label applies only to real Enterprise users (not call centers or
                // virtual users) when the Privacy service is assigned and its settings are loaded;
                // it shows when the user is in allowedUsers.
                if ((! kDetails.isCallCenter) && (! kDetails.isVirtualUser)
                        && ("Enterprise".equals(kDetails.source))
                        && BroadWorks.getInstance(mContext).isAssigned("Privacy")
                        && (BroadWorks.getInstance(mContext).mPrivacy != null) ){
                    if (BroadWorks.getInstance(mContext).mPrivacy.allowedUsers.containsKey(kDetails.userId)) {
                        holder.privacy_label.setVisibility(View.VISIBLE);
                    } else {
                        holder.privacy_label.setVisibility(View.GONE);
                    }
                } else {
                    holder.privacy_label.setVisibility(View.GONE);
                }
            }
            // The popup listener needs the whole DirectoryDetails, so it goes into the tag.
            holder.more_button.setTag(kDetails);
            holder.more_button.setOnClickListener(mMoreButtonOnClickListener);
            // Runs after both branches, so for virtual users firstName replaces any department
            // text and the department view is shown.
            if (kDetails.isVirtualUser) {
                holder.department.setText(kDetails.firstName);
                holder.department.setVisibility(View.VISIBLE);
            }
            holder.name_when_expanded.setText(kDetails.displayName);
            // The favorite listener looks up the list by this position, so the tag is valid only
            // while the list it was bound from is still in place.
            holder.favorite_button.setTag(position);
            if (kIsFavorite) {
                holder.favorite_button.setImageDrawable(ResourcesCompat.getDrawable(kContext.getResources(), R.drawable.ic_contacts_favorite_on, null));
            }else {
                holder.favorite_button.setImageDrawable(ResourcesCompat.getDrawable(kContext.getResources(), R.drawable.ic_contacts_favorite_off, null));
            }
            holder.favorite_button.setOnClickListener(mFavoriteButtonOnClickListener);
        } else {
            holder.clickable_view_when_collapsed.setVisibility(View.VISIBLE);
            holder.expanded_view.setVisibility(View.GONE);
            // A collapsed row shows only the name; the presence code below still runs for it.
            holder.name_when_collapsed.setText(kDetails.displayName);
        }

        // Three lookups by userId in XSIEvents state; each returns null until that user's data has
        // been received.
        String hookStatus = XSIEvents.getInstance(kContext).mHookStatus.get(kDetails.userId);
        String dnd = XSIEvents.getInstance(kContext).mDND.get(kDetails.userId);
        Presence presence = XSIEvents.getInstance(kContext).mPresence.get(kDetails.userId);
        // The label is written in steps that overwrite each other: translated hook status first,
        // then DND, then active presence, then call center status, so the last step that applies
        // decides what is shown.
        holder.presence_label.setText(CCBWUtil.getInstance(kContext).translate(hookStatus));
        // Boolean.parseBoolean returns true only for "true" in any case, so a null or missing DND
        // value counts as off.
        boolean kIsDND = Boolean.parseBoolean(dnd);

        if (kIsDND) {
            holder.presence_label.setText("Do Not Disturb");
            holder.presence_icon_when_collapsed.setImageResource(R.drawable.ic_do_not_disturb_on_black_24dp);
            holder.presence_icon_when_expanded.setImageResource(R.drawable.ic_do_not_disturb_on_black_24dp);
        }

        // Virtual users that are not call centers get no presence display; INVISIBLE instead of
        // GONE keeps the icon's space so collapsed names stay aligned.
        if (kDetails.isVirtualUser && (! kDetails.isCallCenter)) {
            holder.presence_view.setVisibility(View.GONE);
            holder.presence_icon_when_collapsed.setVisibility(View.INVISIBLE);
        } else {
            holder.presence_view.setVisibility(View.VISIBLE);
            holder.presence_icon_when_collapsed.setVisibility(View.VISIBLE);

        }
        // Color precedence: active presence gives red plus the presence text; otherwise "Off-Hook"
        // or DND gives red, "On-Hook" the available color, blocked or "not found" light gray, and
        // "requested" gray.
        if ( (presence != null) && presence.active) {
            holder.presence_icon_when_expanded.setColorFilter(Color.RED);
            holder.presence_icon_when_collapsed.setColorFilter(Color.RED);
            holder.presence_label.setText(CCBWUtil.getInstance(kContext).translate(presence.presence));
            // The expiration text is shown only when expiration is enabled and a time is set;
            // getAvailableInString turns that time into the label text.
            if ( (presence.enableExpirationTime) && (presence.expirationTime != null) ) {
                holder.presence_details_label.setVisibility(View.VISIBLE);
                holder.presence_details_label.setText(CCBWUtil.getInstance(kContext).getAvailableInString(presence.expirationTime));
            } else {
                holder.presence_details_label.setVisibility(View.GONE);
            }
        } else if ("Off-Hook".equals(hookStatus) || kIsDND){
            holder.presence_icon_when_expanded.setColorFilter(Color.RED);
            holder.presence_icon_when_collapsed.setColorFilter(Color.RED);
        } else if ("On-Hook".equals (hookStatus)) {
            holder.presence_icon_when_expanded.setColorFilter(ResourcesCompat.getColor(kContext.getResources(), R.color.presence_available, null));
            holder.presence_icon_when_collapsed.setColorFilter(ResourcesCompat.getColor(kContext.getResources(), R.color.presence_available, null));
        } else if ("Blocked by the users Privacy service".equals(hookStatus) ||
                "not found".equals(hookStatus) ||
                "Blocked".equals(hookStatus)) {
            holder.presence_icon_when_expanded.setColorFilter(Color.LTGRAY);
            holder.presence_icon_when_collapsed.setColorFilter(Color.LTGRAY);
        } else if ("requested".equals(hookStatus) ){
            holder.presence_icon_when_expanded.setColorFilter(Color.GRAY);
            holder.presence_icon_when_collapsed.setColorFilter(Color.GRAY);
        }
        // Call center rows override the icon, label and color chosen above; the name is bold when
        // mCallCenter reports the queue as available for this userId.
        if (kDetails.isCallCenter) {
            if ((BroadWorks.getInstance(kContext).mCallCenter != null) && (BroadWorks.getInstance(kContext).mCallCenter.getAVailableFor(kDetails.userId))) {
                holder.name_when_collapsed.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            holder.presence_icon_when_expanded.setImageResource(R.drawable.ic_tabbar_callcenter);
            holder.presence_icon_when_collapsed.setImageResource(R.drawable.ic_tabbar_callcenter);
            // A queue missing from cc_status shows "Status not available" in light gray.
            if (XSIEvents.getInstance(kContext).cc_status.indexOf(kDetails.userId) == -1) {
                holder.presence_label.setText("Status not available");
                holder.presence_icon_when_expanded.setColorFilter(Color.LTGRAY);
                holder.presence_icon_when_collapsed.setColorFilter(Color.LTGRAY);
            } else {
                // Queue color: no staffed agents gives red, checked first; otherwise waiting calls
                // give yellow; otherwise the available color. For example, 0 agents with 5 calls
                // is red, and 2 agents with 0 calls is the available color.
                CallCenterMonitoringStatus kcc_status = XSIEvents.getInstance(kContext).mCallCenterQueues.get(kDetails.userId);
                if (kcc_status != null) {
                    holder.presence_label.setText(kcc_status.status_string());
                    if (kcc_status.numAgentsStaffed == 0) {
                        holder.presence_icon_when_expanded.setColorFilter(Color.RED);
                        holder.presence_icon_when_collapsed.setColorFilter(Color.RED);
                    } else if (kcc_status.numCallsInQueue > 0) {
                        holder.presence_icon_when_expanded.setColorFilter(Color.YELLOW);
                        holder.presence_icon_when_collapsed.setColorFilter(Color.YELLOW);
                    } else {
                        holder.presence_icon_when_expanded.setColorFilter(ResourcesCompat.getColor(kContext.getResources(), R.color.presence_available, null));
                        holder.presence_icon_when_collapsed.setColorFilter(ResourcesCompat.getColor(kContext.getResources(), R.color.presence_available, null));
                    }
                } else {
                    // Without live queue data, the label falls back to the hook status saved in
                    // the database, shown in light gray.
                    String status_string = CCBWDatabase.getInstance(kContext).detailsDao().getHookStatus(kDetails.userId);
                    holder.presence_label.setText(status_string);
                    holder.presence_icon_when_expanded.setColorFilter(Color.LTGRAY);
                    holder.presence_icon_when_collapsed.setColorFilter(Color.LTGRAY);
                }
            }
        } else if (hookStatus == null) {
            holder.presence_icon_when_expanded.setColorFilter(Color.GRAY);
            holder.presence_icon_when_collapsed.setColorFilter(Color.GRAY);
            if ( (! mIsScrolling) && (! kDetails.isVirtualUser)) {
                Log.d(TAG, "onBindViewHolder(), requesting hookStatus for : " + kDetails.userId + " (mHookStatus.size: " + XSIEvents.getInstance(kContext).mHookStatus.size() + ")");
                XSIEvents.getInstance(holder.itemView.getContext()).subscribe("Basic Call", kDetails.userId, null);
            }
        }
        // Tapping the whole row passes the DirectoryDetails to the outside listener.
        holder.itemView.setTag(kDetails);
        holder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list, for example after publishResults received null values, shows as zero rows.
        if (mEnterpriseDirectory != null) {
            return mEnterpriseDirectory.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up every child view once per inflated row, so binding only updates those cached views.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private LinearLayout clickable_view_when_collapsed;
        private RelativeLayout clickable_view_when_expanded;
        private LinearLayout expanded_view;
        private LinearLayout numbers_container;
        private TextView department;
        private TextView name_when_collapsed;
        private TextView name_when_expanded;
        private ImageView presence_icon_when_collapsed;
        private LinearLayout presence_view;
        private ImageView presence_icon_when_expanded;
        private TextView presence_label;
        private TextView presence_details_label;
        private TextView mobile_label;
        private TextView number_label;
        private TextView extension_label;
        private RelativeLayout mobile_view;
        private RelativeLayout number_view;
        private RelativeLayout extension_view;
        private TextView email_label;
        private LinearLayout email_view;
        private final ImageButton favorite_button;
        private RelativeLayout more_view;
        private ImageButton more_button;
        private TextView privacy_label;
        public ImageButton sms_button;

        RecyclerViewHolder(View view) {
            super(view);
            mView = view;
            numbers_container = view.findViewById(R.id.contact_fragment_row_details_container);
            name_when_expanded = view.findViewById(R.id.contact_fragment_row_name_when_expanded);
            name_when_collapsed = view.findViewById(R.id.contact_fragment_row_name_when_collapsed);
            clickable_view_when_collapsed = view.findViewById(R.id.contacts_fragment_row_clickable_view_when_collapsed);
            clickable_view_when_expanded = view.findViewById(R.id.contacts_fragment_row_clickable_view_when_expanded);
            expanded_view = view.findViewById(R.id.contacts_fragment_row_expanded_view);
            department = view.findViewById(R.id.contact_fragment_row_department);
            presence_icon_when_collapsed = view.findViewById(R.id.contact_fragment_row_presence_icon_when_collapsed);
            presence_view = view.findViewById(R.id.contact_fragment_row_presence_view);
            presence_icon_when_expanded = view.findViewById(R.id.contact_fragment_row_presence_icon_when_expanded);
            presence_label = view.findViewById(R.id.contact_fragment_row_presence_label);
            presence_details_label = view.findViewById(R.id.contact_fragment_row_presence_details_label);
            mobile_label = view.findViewById(R.id.contact_fragment_row_mobile_label);
            number_label = view.findViewById(R.id.contact_fragment_row_number_label);
            extension_label = view.findViewById(R.id.contact_fragment_row_extension_label);
            mobile_view = view.findViewById(R.id.contact_fragment_row_mobile_view);
            number_view = view.findViewById(R.id.contact_fragment_row_number_view);
            extension_view = view.findViewById(R.id.contact_fragment_row_extension_view);
            email_label = view.findViewById(R.id.contact_fragment_row_email_label);
            email_view = view.findViewById(R.id.contact_fragment_row_email_view);
            favorite_button = view.findViewById(R.id.contact_fragment_row_favorite_button);
            more_view = view.findViewById(R.id.contact_fragment_row_more_view);
            more_button = view.findViewById(R.id.contact_fragment_row_more_button);
            privacy_label = view.findViewById(R.id.contact_fragment_row_privacy_label);
            sms_button = view.findViewById(R.id.contact_fragment_row_sms_button);
        }
    }
    // Click listener
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int pCurrentPosition = ((int) v.getTag());
            boolean isExpanded = pCurrentPosition == mExpandedPosition;
            mExpandedPosition = isExpanded ? -1 : pCurrentPosition;
            notifyItemChanged(pCurrentPosition);
            if (mPreviouslyExpandedPosition != -1) {
                notifyItemChanged(mPreviouslyExpandedPosition);
            }
            mPreviouslyExpandedPosition = mExpandedPosition;
        }
    };

    /**
     * Builds a new popup on each tap. Item ids are the constants below, and the order values put
     * privacy first (0), favorite second (1), then the copy items from 2 upwards in the order
     * mobile, number, extension, counting only the fields that are present.
     */
    View.OnClickListener mMoreButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final DirectoryDetails kDetails = (DirectoryDetails) v.getTag();
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            int kOrder = 2;
            final int kFavorite = 0;
            final int kPrivacy = 1;
            final int kCopyMobile = 2;
            final int kCopyNumber = 3;
            final int kCopyExtension = 4;

            // The privacy item appears only when privacy settings are loaded, and its text depends
            // on whether the user is already in allowedUsers.
            if (BroadWorks.getInstance(mContext).mPrivacy != null) {
                if (BroadWorks.getInstance(mContext).mPrivacy.allowedUsers.containsKey(kDetails.userId)) {
                    popup.getMenu().add(Menu.NONE, kPrivacy, 0, R.string.contact_fragment_privacy_disallowuser);
                } else {
                    popup.getMenu().add(Menu.NONE, kPrivacy, 0, R.string.contact_fragment_privacy_allowuser);
                }
            }
            if (kDetails.favorite) {
                popup.getMenu().add(Menu.NONE, kFavorite, 1, R.string.contact_fragment_favorite_remove);
            }else {
                popup.getMenu().add(Menu.NONE, kFavorite, 1, R.string.contact_fragment_favorite_add);
            }
            if (kDetails.additionalDetails_mobile != null) {
                popup.getMenu().add(Menu.NONE, kCopyMobile, kOrder++, String.format(mContext.getString(R.string.contact_fragment_copy), kDetails.additionalDetails_mobile));
            }
            if (kDetails.number != null) {
                popup.getMenu().add(Menu.NONE, kCopyNumber, kOrder++, String.format(mContext.getString(R.string.contact_fragment_copy), kDetails.number));
            }
            if (kDetails.extension != null) {
                popup.getMenu().add(Menu.NONE, kCopyExtension, kOrder++, String.format(mContext.getString(R.string.contact_fragment_copy), kDetails.extension));
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Adds or removes the user in the in-memory allowedUsers map, then
                    // writeSettingsFor sends the Privacy settings; a non-empty result string is
                    // shown in a snackbar.
                    if (item.getItemId() == kPrivacy) {
                        Log.d(TAG, "more_button.onMenuItemClick(), kPrivacy: " + kDetails.toString());
                        if (BroadWorks.getInstance(mContext).mPrivacy.allowedUsers.containsKey(kDetails.userId)) {
                            BroadWorks.getInstance(mContext).mPrivacy.allowedUsers.remove(kDetails.userId);
                        } else {
                            BroadWorks.getInstance(mContext).mPrivacy.allowedUsers.put(kDetails.userId, new Privacy.UserDetails(kDetails.userId));
                        }
                        BroadWorks.getInstance(mContext).writeSettingsFor("Privacy", new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                if ((result != null) && (result.length() > 0)) {
                                    Snackbar.make(v, result, Snackbar.LENGTH_LONG).show();
                                }
                                CCBWDatabase.getInstance(v.getContext()).detailsDao().updateFavorite(kDetails.userId, kDetails.favorite);
                            }
                        });
                    } else if (item.getItemId() == kFavorite) {
                        Log.d(TAG, "more_button.onMenuItemClick(), kFavorite: " + kDetails.toString());
                        // Changes the shared DirectoryDetails in place and saves the new value to
                        // Preferences and the database; nothing is notified here, so the star icon
                        // changes on the next bind.
                        kDetails.favorite = !kDetails.favorite;
                        if (kDetails.favorite) {
                            Preferences.getInstance().addFavorite(kDetails.userId);
                        } else {
                            Preferences.getInstance().removeFavorite(kDetails.userId);
                        }
                        CCBWDatabase.getInstance(v.getContext()).detailsDao().updateFavorite(kDetails.userId, kDetails.favorite);
                    } else if (item.getItemId() == kCopyNumber) {
                        Log.d(TAG, "more_button.onMenuItemClick(), kCopyNumber: " + kDetails.toString());
                        // Each copy item puts a plain-text ClipData, labelled with a string
                        // resource, on the clipboard and returns true to mark the click as
                        // handled.
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.contacts_number), kDetails.number);
                        clipboard.setPrimaryClip(clip);
                        return true;
                    } else if (item.getItemId() == kCopyMobile) {
                        Log.d(TAG, "more_button.onMenuItemClick(), kCopyMobile: " + kDetails.toString());
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.contacts_mobile), kDetails.additionalDetails_mobile);
                        clipboard.setPrimaryClip(clip);
                        return true;
                    } else if (item.getItemId() == kCopyExtension) {
                        Log.d(TAG, "more_button.onMenuItemClick(), kCopyExtension: " + kDetails.toString());
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.contacts_extension), kDetails.extension);
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                    // The privacy and favorite branches reach this line as well, so they return
                    // false.
                    return false;
                }
            });
            popup.show();
            Log.d(TAG, "mMoreButtonOnClickListener()" + kDetails.displayName + " (" + kDetails.userId + ") ");
        }
    };

    // Click listener
    View.OnClickListener mFavoriteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set during bind, used as an index into the current list.
            final int pCurrentPosition = ((int) v.getTag());
            DirectoryDetails kDetails = mEnterpriseDirectory.get(pCurrentPosition);
            // Same toggle as the popup's favorite item; the star drawable is chosen again only
            // when the row is rebound.
            kDetails.favorite = !kDetails.favorite;
            if (kDetails.favorite) {
                Preferences.getInstance().addFavorite(kDetails.userId);
            } else {
                Preferences.getInstance().removeFavorite(kDetails.userId);
            }
            CCBWDatabase.getInstance(v.getContext()).detailsDao().updateFavorite(kDetails.userId, kDetails.favorite);
            Log.d(TAG, "mFavoriteButtonOnClickListener() " + kDetails.displayName + " (" + kDetails.userId + ") is now " + (kDetails.favorite  ? " a favorite" : "not a favorite"));
        }
    };

    /**
     * Replaces the list and decides expansion: one row expands row 0; a size different from the
     * last call collapses all rows; the same size keeps the current row. For example, 40 rows with
     * row 7 expanded followed by a new list of 40 keeps row 7, while a new list of 12 gives -1.
     */
    public void addItems(List<DirectoryDetails> aEnterpriseDirectory) {
        mEnterpriseDirectory = aEnterpriseDirectory;
        if (aEnterpriseDirectory != null) {
            synchronized (lock) {
                if (mEnterpriseDirectory.size() == 1) {
                    mExpandedPosition = 0;
                } else if (mEnterpriseDirectory.size() != mPreviouslyRowCount) {
                    mExpandedPosition = -1;
                }
            }
        }
        // A null list is stored as size 0, so the next non-empty list counts as a size change.
        this.mPreviouslyRowCount = mEnterpriseDirectory != null ? mEnterpriseDirectory.size() : 0;
        notifyDataSetChanged();
    }
}
