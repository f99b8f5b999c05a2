/*
 * Holds one directory contact and defines column-name constants, hookStatus and source values, and
 * SQL selection strings built from the source values. Name and number fields are set by other
 * code. concatenateSearchableColumns then derives searchdata, and setSortName derives sortName and
 * alternate_sortName from them. Both derivations read firstName, lastName and displayName as they
 * stand at call time, so these should be set first.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.database.DatabaseUtils;

import java.util.Locale;

public class DirectoryDetails {
	public static final String A_userId            = "userId";
	public static final String A_name              = "name";
	public static final String A_firstName         = "firstName";
	public static final String A_lastName          = "lastName";
	public static final String A_DisplayName       = "DisplayName";
	public static final String A_SortName          = "SortName";
	public static final String A_department        = "department";
	public static final String A_title             = "title";
	public static final String A_emailAddress      = "emailAddress";
	public static final String A_mobile            = "mobile";
	public static final String A_number    		   = "number";
	public static final String A_hookStatus        = "hookStatus";
	public static final String A_extension         = "extension";
	public static final String A_groupId           = "groupId";
	public static final String A_serviceProvider   = "serviceProvider";
	public static final String A_source            = "source";
	public static final String A_additionalDetails = "additionalDetails";
	public static final String A_DND               = "DoNotDisturb";
	public static final String A_isVirtualUser		= "isVirtualUser";
	
	public static final String AV_hookStatus_requested           = "requested";
	public static final String AV_hookStatus_On_Hook             = "On-Hook";
	public static final String AV_hookStatus_Off_Hook            = "Off-Hook";
	public static final String AV_hookStatus_blocked             = "blocked";
	public static final String AV_hookStatus_virtual             = "User is a virtual subscriber";
	public static final String AV_hookStatus_not_authorized      = "User is not authorized";
	public static final String AV_hookStatus_not_found           = "not found";

	// One of AV_source_enterprise, AV_source_enterprise_common, AV_source_group, AV_source_personal, AV_source_phone
	public String source = "Enterprise";
	public String additionalDetails_title;
	public String additionalDetails_department;
	public String additionalDetails_emailAddress;
	public String additionalDetails_mobile;
	public String callState;                    // One of [Active, Alerting, Detached, Held, Idle, Released, Remote Held]. Null value indicates no call.
	public String userId;
	public boolean dnd;
	public boolean isVirtualUser;
	public String firstName;
	public String lastName;
	public String displayName;
	public String number;
	public String hookStatus;
	public String extension;
	public String groupId;
	public String serviceProvider;
	
	// sortName orders by first name then last name, alternate_sortName by last name then first name
	public String sortName;
	public String alternate_sortName;
	
	public String searchdata;			// lowercase concatenation of the searchable columns
	
	public String pa_presence;
	public boolean pa_active;
	public String pa_expirationTime;
	public long phone_contact_id;
	
	public boolean nameLooksLikeAPhoneNumber;	
	public boolean isCallCenter;
	public boolean favorite;

	public final static String AV_source_personal = "Personal";
	public final static String AV_source_phone = "phone";
	public final static String AV_source_enterprise_common = "EnterpriseCommon";
	public final static String AV_source_group = "GroupCommon";
	public final static String AV_source_enterprise = "Enterprise";

	/**
	 * In SQL a NULL source makes this comparison NULL rather than true, so rows without a source
	 * are excluded as well as those with an empty one.
	 */
	public final static String AV_filter_all		= A_source + " != ''";	// Show all
	/**
	 * sqlEscapeString wraps the value in single quotes and doubles any embedded quote, giving
	 * source = 'GroupCommon' here.
	 */
	public final static String AV_filter_group		= A_source + " = " + DatabaseUtils.sqlEscapeString(AV_source_group);		
	public final static String AV_filter_enterprise	= A_source + " = " + DatabaseUtils.sqlEscapeString(AV_source_enterprise);	
	public final static String AV_filter_personal	= A_source + " = " + DatabaseUtils.sqlEscapeString(AV_source_personal);
	public final static String AV_filter_phone		= A_source + " = " + DatabaseUtils.sqlEscapeString(AV_source_phone);
	/**
	 * Matches rows whose favorite column stores 1.
	 */
	public final static String AV_filter_favorites  = "favorite=1";
	
	/**
	 * The result goes into searchdata, and the method always returns an empty string. Non-empty
	 * fields are joined with single spaces and lowercased. For example, firstName "Ann", lastName
	 * "Lee", number "100" and extension "10" give "ann lee 100 10". If extension is empty, the
	 * text ends with a trailing space.
	 */
	public String concatenateSearchableColumns() {
		StringBuilder searchText = new StringBuilder();
		
		if(firstName != null && firstName.length() > 0) {
			searchText.append(firstName);
			searchText.append(" ");
		}
		if(lastName != null && lastName.length() > 0) {
			searchText.append(lastName);
			searchText.append(" ");
		}
		// displayName is used only when both names are null. An empty firstName or lastName counts
		// as present here, so displayName is then skipped.
		if(firstName == null && lastName == null && displayName != null) {
			searchText.append(displayName);
			searchText.append(" ");
		}
		if(additionalDetails_department != null && additionalDetails_department.length() > 0) {
			searchText.append(additionalDetails_department);
			searchText.append(" ");
		}
		if(additionalDetails_emailAddress != null && additionalDetails_emailAddress.length() > 0) {
			searchText.append(additionalDetails_emailAddress);
			searchText.append(" ");
		}
		if(additionalDetails_mobile != null && additionalDetails_mobile.length() > 0) {
			searchText.append(additionalDetails_mobile);
			searchText.append(" ");
		}
		if(number != null && number.length() > 0) {
			searchText.append(number);
			searchText.append(" ");
		}
		if(extension != null && extension.length() > 0) {
			searchText.append(extension);
		}
		searchdata = searchText.toString().toLowerCase();
		return "";
	}
	
	/**
	 * Names are joined without a separator and uppercased. For example, firstName "Ann" and
	 * lastName "Lee" give alternate_sortName "LEEANN" and sortName "ANNLEE". When both names are
	 * null or empty, displayName must be non-null, since it is uppercased directly.
	 */
	public String setSortName() {
		alternate_sortName = "";
		if (lastName != null) alternate_sortName += lastName;
		if (firstName != null) alternate_sortName += firstName;
		
		// Fall back to displayName when there is no first or last name.
		if (alternate_sortName.length() == 0) {
			alternate_sortName = displayName.toUpperCase();
		} else {
			alternate_sortName = alternate_sortName.toUpperCase();
		}
				
		sortName = "";
		if (firstName != null) sortName += firstName;
		if (lastName != null) sortName += lastName;
		
		// Fall back to displayName when there is no first or last name.
		if (sortName.length() == 0) {
			sortName = displayName.toUpperCase();
		} else {
			sortName = sortName.toUpperCase();
		}
		
		// Names not starting with a letter or '#' get a '_' prefix.
		if (sortName.length() == 0 || !"ABCDEFGHIJKLMNOPQRTSUVWXYZ#".contains(sortName.substring(0,1).toUpperCase(Locale.US))) {
			sortName = "_" + sortName;
		}
		return sortName;
	}

	/**
	 * When both names are empty, displayName is printed twice, e.g. "(Desk) Desk ". isCallCenter
	 * takes precedence over isVirtualUser, and dnd, hookStatus and presence are shown only when
	 * neither flag is set.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (firstName != null && firstName.length() > 0) s.append("firstname: " + firstName + " ");
		if (lastName != null && lastName.length() > 0) s.append("lastName: " + lastName + " ");
		if (displayName != null) s.append("("+ displayName + ") ");
		if (firstName == null || firstName.length() == 0) {
			if (lastName == null || lastName.length() == 0) {
				s.append(displayName + " ");
			}
		}
		if (number != null && number.length() > 0) s.append(number + " ");
		if (isCallCenter) {
			s.append("isCallCenter: " + isCallCenter + " ");
		} else if (isVirtualUser) {
			s.append("isVirtualUser: " + isVirtualUser + " ");
		} else {
			s.append("dnd: " + dnd + " ");
			if (hookStatus != null && hookStatus.length() > 0) s.append("hookStatus: " + hookStatus + " ");
			if (pa_presence != null && pa_presence.length() > 0) s.append("pa_presence: " + pa_presence + " ");
			if (pa_expirationTime != null && pa_expirationTime.length() > 0) s.append("pa_expirationTime: " + pa_expirationTime + " ");
		}
		s.append("source: " + source + " ");
		s.append("userId: " + userId);

		return s.toString();
	}
}
