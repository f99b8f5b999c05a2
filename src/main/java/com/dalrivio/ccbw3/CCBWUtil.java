/*
 * Gathers helpers for a BroadWorks client: hex digests from shared MessageDigest instances,
 * parsing of BroadWorks timestamps into Dates, relative-time and duration text, localized names
 * for server strings, number extraction from tel and sip URIs, contact-name lookup, and a
 * background import of device contacts into the local database. bwtimeToDate is the entry point
 * for every string-based time method, and its null result is passed on as null or an empty string.
 * Most instance methods read string resources through the static mContext. That field is set only
 * by getInstance(Context), so it must have been called first. The digest methods are static and
 * lock on their own shared instance.
 */
package com.dalrivio.ccbw3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Call;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.dalrivio.ccbw3.BroadWorks.Services.CallCenter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BW Utilities
 */
public class CCBWUtil {
	private static final String TAG = "ccbw3." + CCBWUtil.class.getSimpleName();
	
	public static final String AV_tel_prefix = "tel:";
	public static final String AV_sip_prefix = "sip:";
	
	// used by the message digest methods:
	private static String charSet = System.getProperty("file.encoding", "ISO-8859-1");
	private static MessageDigest sha256 = null;
	private static MessageDigest sha512 = null;
	static {
		// One try covers both lookups, so if SHA-256 throws, SHA-512 is never requested and both
		// fields stay null.
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
			sha512 = MessageDigest.getInstance("SHA-512");
		} catch(Exception exc) {
			Log.v(TAG, "Failed to initialize SHA-25/512 MessageDigest, Exception: " + exc.getMessage());
		}
	}
	/**
	 * Gets its own static block so that a failure here leaves the other digests unaffected; the
	 * standard "SHA" name gives a 20-byte digest.
	 */
	private static MessageDigest sha = null;
	static {
		try {
			sha = MessageDigest.getInstance("SHA");
		} catch(Exception exc) {
			Log.v(TAG, "Failed to initialize SHA MessageDigest, Exception: " + exc.getMessage());
		}
	}
	private static MessageDigest md5 = null;
	static {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch(Exception exc) {
			Log.v(TAG, "Failed to initialize MD5 MessageDigest, Exception: " + exc.getMessage());
		}
	}
	/**
	 * Filled once at class load from the default locale, and indexed by Calendar day constants
	 * (index 0 is unused).
	 */
	public static String[] weekdays = (new DateFormatSymbols()).getWeekdays();
	private static CCBWUtil mInstance;
	/**
	 * Shared by all callers; getInstance(Context) replaces it on every call with the application
	 * context.
	 */
	private static Context mContext;
	private CCBWUtil() {	}
	private CCBWUtil(Context context) { mContext = context; }
	/**
	 * The first call creates the singleton and every call refreshes mContext, so context must be
	 * non-null. A later call with a different Context changes what all existing callers use.
	 */
	public static synchronized CCBWUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CCBWUtil(context);
		}
		mContext = context.getApplicationContext();
		return mInstance;			
	}
	/**
	 * Never sets mContext; if this is the first call, methods that read string resources fail
	 * until getInstance(Context) has run.
	 */
	public static synchronized CCBWUtil getInstance() {
		if (mInstance == null) {
			mInstance = new CCBWUtil();
		}
		return mInstance;			
	}

	/**
	 * Overwrites each call center's name with the directory display name looked up by its
	 * serviceUserId, then sorts the shared list in place. Holders of the list see the new order.
	 */
	public void sortCC(){
		if((BroadWorks.getInstance(mContext).mCallCenter!=null) && (BroadWorks.getInstance(mContext).mCallCenter.callCenterList!=null)){
			Log.d(TAG, "sortCC(), callCenterList.size(): " + BroadWorks.getInstance(mContext).mCallCenter.callCenterList.size()); 
			for(int i=0;i<BroadWorks.getInstance(mContext).mCallCenter.callCenterList.size();i++){
				// The name is replaced on every call, so a name set elsewhere does not survive a
				// sort.
				BroadWorks.getInstance(mContext).mCallCenter.callCenterList.get(i).name = CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(BroadWorks.getInstance(mContext).mCallCenter.callCenterList.get(i).serviceUserId);
			}
			Collections.sort(BroadWorks.getInstance(mContext).mCallCenter.callCenterList, new Comparator<CallCenter.CallCenterDetails>(){
				@Override
				public int compare(CallCenter.CallCenterDetails o1, CallCenter.CallCenterDetails o2) {
					// When both display names are present, entries sort by name. Otherwise an entry
					// without a name sorts by its serviceUserId, as the list shows it, which must
					// then be non-null.
					if ((o2.name!=null) && (o2.name.length()>0) && (o1.name!=null) && (o1.name.length()>0)) { // must have both names
						return o1.name.compareTo(o2.name);
					} else { // either display name is null or empty, sort by the name shown: the display name, else the service user id
						// Example: names "Sales" and empty with serviceUserId "2001" compare
						// "Sales" against "2001", so the digits sort first.
						return ((o1.name!=null) && (o1.name.length()>0) ? o1.name : o1.serviceUserId).compareTo((o2.name!=null) && (o2.name.length()>0) ? o2.name : o2.serviceUserId);
					}
				}
			});
		}
	}
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	public static final long millisInADay  = (1000L * 60L * 60L * 24L);
	/**
	 * 86,400 seconds, used by daysBetween for rounding and division.
	 */
	private static final int SECONDS_PER_DAY  = 60 * 60 * 24;

	/**
	 * Hex text takes two characters per digest byte: 16-byte MD5 gives 32 and 20-byte SHA gives
	 * 40.
	 */
	private static final int md5OutputLength = 32, shaOutputLength = 40;
	
	/**
	 * Returns a 64-byte long SHA-512 hash of input string as hex characters.
	 * @param msg
	 * @return hashed String or null on error
	 */
	public static String sha512MessageDigest(String msg) {
		byte[] digest = null;
		// MessageDigest keeps internal state, so the lock stops two threads from mixing their
		// input in the one shared instance.
		synchronized(sha512) { 
			if (sha512==null) {
				Log.v(TAG, "sha512 == null ");
				return msg;
			}
			try {
				// The bytes hashed depend on the file.encoding property, falling back to
				// ISO-8859-1. The same text can hash differently under another encoding.
				digest = sha512.digest(msg.getBytes(charSet));
			} catch (UnsupportedEncodingException e) {
				Log.v(TAG, "SHA-512 Digest UnsupportedEncodingException: " + e.getMessage());
				return null;
			}
			char[] temp = new char[64 * 2];
			for (int i = 0; i < 64; i++)
			{
				byte b = digest[i];
				// The mask keeps the value 0..15 despite sign extension; for byte 0xA7 (-89), 0xA0
				// >> 4 gives 10 and the low nibble is 7, producing "a7".
				int msn = (b & 0xf0) >> 4;
				int lsn = b & 0xf;
				char msc = toAsciiHexNibble(msn);
				char lsc = toAsciiHexNibble(lsn);
				temp[i * 2] = msc;
				temp[i * 2 + 1] = lsc;
			}
			String tmp = new String(temp);
			// Leaves the shared digest empty for the next caller before the lock is released.
			sha512.reset();
			return tmp;
		}
	}

	/**
	 * Take a message and return the equivalent MD5 digested string.
	 * @param msg message to create a MD5 digest.
	 * @return an ascii String of hex characters mapped from the digest.
	 */
	public static String md5MessageDigest(String msg) {
		// Guards the shared MD5 instance; digest() completes the hash and resets it, so no
		// explicit reset follows.
		synchronized(md5) {
			byte[] digest = null;
			if (md5==null) {
				return msg;
			}

			byte[] msgBytes = null;
			try {
				msgBytes = msg.getBytes(charSet);
			} catch (UnsupportedEncodingException e) {
				Log.v(TAG, "MD5 Digest UnsupportedEncodingException: " + e.getMessage());
				return null;
			}
			digest = md5.digest(msgBytes);

			// Create Hex String
			char[] temp = new char[md5OutputLength];
			// 16 MD5 bytes, two lowercase hex characters each, fill the 32-character array.
			for (int i = 0; i < 16; i++) {
				byte b = digest[i];
				int msn = (b & 0xf0) >> 4;
				int lsn = b & 0xf;
				char msc = toAsciiHexNibble(msn);
				char lsc = toAsciiHexNibble(lsn);
				temp[i * 2] = msc;
				temp[i * 2 + 1] = lsc;
			}
			return new String(temp);
		}
	}

	/**
	 * Returns a 20-byte long SHA hash of input string as hex characters.
	 * @param msg
	 * @return hashed String or null on error
	 */
	public static String shaMessageDigest(String msg) {
		byte[] digest = null;
		// Same locking and hex scheme as the SHA-512 method, over a 20-byte digest.
		synchronized(sha) { 
			if (sha==null) {
				return msg;
			}
			try {
				digest = sha.digest(msg.getBytes(charSet));
			} catch (UnsupportedEncodingException e) {
				android.util.Log.v(TAG, "SHA Digest UnsupportedEncodingException: " + e.getMessage());
				return null;
			}
			char[] temp = new char[shaOutputLength];
			// 20 bytes become 40 characters, matching shaOutputLength.
			for (int i = 0; i < 20; i++)
			{
				byte b = digest[i];
				int msn = (b & 0xf0) >> 4;
				int lsn = b & 0xf;
				char msc = toAsciiHexNibble(msn);
				char lsc = toAsciiHexNibble(lsn);
				temp[i * 2] = msc;
				temp[i * 2 + 1] = lsc;
			}
			String tmp = new String(temp);
			sha.reset();
			return tmp;
		}
	}


	/**
	 * Utility function to test for a null or empty string
	 *
	 * @param msg The string to test.
	 * @return a boolean, true indicates the string is null or empty.
	 */
	public static boolean isNullOrEmpty(String msg) {
		return (msg == null || msg.length() == 0);
	}

	/**
	 * Given a number, this method will convert it to a printable character.
	 * @param val the number to be converted to extended ascii, should be between 0 and 15
	 * @return a character for the given input, if the input was out of range the '!' is returned
	 */
	private static char toAsciiHexNibble(int val) {
		// Example: 12 gives 'a' + 2 = 'c'. The digest loops only pass 0..15, so '!' never appears
		// in their output.
		if (val >= 0 && val <= 9)
			return (char) ('0' + val);
		if (val >= 10 && val <= 15)
			return (char) ('a' + val - 10);
		return '!';
	}  

	/**
	 * Keeps only the scheme and host, so any port, path and query are dropped. Returns null when
	 * java.net.URL rejects the string.
	 */
	public String getHostamePartFrom(String urlString) {
		String ret = null;
		try {
			URL url = new URL(urlString);
			ret = url.getProtocol() + "://" + url.getHost();
		} catch (MalformedURLException exc) {
			Log.e(TAG, "getHostamePartFrom(" + urlString + ") MalformedURLException: " + exc.getMessage());
		}
		return ret;
	}
	
	/**
	 * Like getHostamePartFrom but without the scheme; null on a malformed URL.
	 */
	public String getHostFrom(String urlString) {
		String ret = null;
		try {
			URL url = new URL(urlString);
			ret = url.getHost();
		} catch (MalformedURLException exc) {
			Log.e(TAG, "getHostamePartFrom(" + urlString + ") MalformedURLException: " + exc.getMessage());
		}
		return ret;
	}
	
	/**
	 * Builds the remote-party text first, then picks a sentence by personality and state. Unknown
	 * personalities, or Originator and Terminator calls in other states, return null. call must be
	 * non-null.
	 */
	public String callStateString(Call call) {
		String ret = null;
		String remoteParty = "";
		if (call.remoteParty_name!=null) {
			remoteParty += call.remoteParty_name;
		}
		if (call.remoteParty_address!=null) {
			// With both fields set the text is "name (address)"; with one set, that field alone is
			// used.
			if (call.remoteParty_name!=null) {
				remoteParty += " (" + call.remoteParty_address + ")";
			} else {
				remoteParty += call.remoteParty_address;
			}
		}
		// Both fields null gives the fixed fallback word, so remoteParty is never empty here.
		if (call.remoteParty_address==null && call.remoteParty_name==null) {
			remoteParty += "anynomous";
		}
		
		// Click-to-Dial returns one message whatever the state.
		if( "Click-to-Dial".equals(call.personality) ) {
			ret = "Doing a Click-to-Dial call";
		} else if( "Originator".equals(call.personality)) {
			if( "Alerting".equals(call.state) ) {
				ret = "Calling " + remoteParty;
			}
			if( "Active".equals(call.state) ) {
				ret = "Talking with " + remoteParty;
			}
			if( "Remote Held".equals(call.state) ) {
				ret = "Being held by " + remoteParty;
			}
			// Example: Originator, state Held, name "Ann", address "2001" gives "Have Ann (2001)
			// on hold".
			if( "Held".equals(call.state) ) {
				ret = "Have " + remoteParty + " on hold";
			}
		} else if( "Terminator".equals(call.personality)) {
			if( "Alerting".equals(call.state) ) {
				ret = "Being called by " + remoteParty;
			}
			if( "Active".equals(call.state) ) {
				ret = "Talking with " + remoteParty;
			}
			if( "Remote Held".equals(call.state) ) {
				ret = "Being held by " + remoteParty;
			}
			if( "Held".equals(call.state) ) {
				ret = "Have " + remoteParty + " on hold";
			}
		}
		return ret;
	}
	
	/**
	 * Null passes through as null. Example: "sip:2001@host;user=phone" loses "sip:", is cut at ';'
	 * to "2001@host", then at '@' to "2001".
	 */
	public String getNumberPartFrom(String tel) {
		if (tel!=null) {
			if (tel!=null && tel.startsWith(AV_tel_prefix)) {
				// replace removes every "tel:" in the string, not only the leading one. "sip:" is
				// checked afterwards, so "tel:sip:" input loses both.
				tel = tel.replace(AV_tel_prefix, "");
			}
			if (tel!=null && tel.startsWith(AV_sip_prefix)) {
				tel = tel.replace(AV_sip_prefix, "");
			}
			int idx = tel.indexOf(";");
			// idx > 0 means a ';' at position 0 is left in place rather than cutting everything.
			if (idx>0) {
				tel = tel.substring(0, idx);
			}
			idx = tel.indexOf("@");
			if (idx>0) {
				tel = tel.substring(0, idx);
			}
		}
		return tel;
	}
	
	/**
	 * 
	 * @param bwtime
	 * @return null or a Date
	 */
	public Date bwtimeToDate(String bwtime) {
		Date ret=null;
		if (bwtime!=null) {
			SimpleDateFormat toDate;
			// The pattern stops after the milliseconds. DateFormat.parse does not have to consume
			// the whole text, so the trailing 'Z' is ignored and the fields are read as UTC.
			if (bwtime.length()==24) { // Zulu (2014-01-10T07:21:50.000Z)
				toDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				toDate.setTimeZone(TimeZone.getTimeZone("Zulu"));
			} else if (bwtime.length()>24) { // 2013-12-31T15:33:00.000-05:00
				// Longer strings carry their own offset, which the Z field takes from the text once
				// the colon in it is dropped (-05:00 reads as -0500).
				bwtime = bwtime.replaceFirst(":(\\d\\d)$", "$1");
				toDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
				toDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			} else { // 12-31-2013 10:33:00
				// Used for strings shorter than 24 characters. They carry no offset, so they are
				// read in the device's default zone, and any other layout fails to parse and
				// yields null.
				toDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
				toDate.setTimeZone(TimeZone.getDefault());
			} 
			try {
				ret = toDate.parse(bwtime); 
			} catch (ParseException exc) {
				Log.e(TAG, "bwtimeToDate(" + bwtime + ") failed with exception: " + exc.getLocalizedMessage());
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @param bwtime
	 * @param short_format
	 * @return "" or a formatted timestamp
	 */
	public String formatTimestamp(String bwtime, boolean short_format) {
		// Null or unparsable input gives an empty string rather than null.
		Date date = bwtimeToDate(bwtime);
		if (date!=null) {
			return getTimeDiffString(date.getTime(), short_format);
		}
		return "";
	}

	/**
	 * 
	 * @param timemillis
	 * @param short_format
	 * @return a formatted timestamp
	 */
	public String formatTimestamp(Long timemillis, boolean short_format) {
		// timemillis is unboxed, so a null argument throws NullPointerException.
		Date date = new Date(timemillis);
		return getTimeDiffString(date.getTime(), short_format);
	}
	
	/**
	 * Example: 3,725,000 ms is 3725 s, which gives 1 h 2 min 5 s, shown as "01:02:05". Under an
	 * hour only minutes and seconds appear ("02:05"), and zero gives "00:00".
	 */
	public String formatCallDuration(long mseconds){
        // Seconds
        long seconds = mseconds / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        
        // Hours
        long hours = minutes / 60;
        minutes = minutes % 60;
        
        // Days
        long days = hours / 24;
        hours = hours % 24;

        String duration = ""; 
        // Example: 90,061,000 ms is 1 day 1 h 1 min 1 s. It gives the day text, then ", 01" for
        // hours; minutes are skipped since days is not 0, and ":01" follows for seconds.
        if (days > 0) { duration += days + mContext.getString(R.string.duration_day); } // display days first
        if (hours > 0 && days < 2) { // if 2 days or more, don't display the hours
            if (duration.length()>0) { duration += ", "; }
            duration += String.format("%02d", hours); 
        }
        if (days==0) { // if a day or more, don't display the minutes
            if (duration.length()>0) { duration += ":"; }
            duration += String.format("%02d", minutes);
        }
        if (duration.length()>0) { duration += ":"; }
        duration += String.format("%02d", seconds);

        return duration;
	}
	
	public String calculateCallDurationFrom(long start){
		Date now = new Date();
		long mseconds = now.getTime() - start;
		// The absolute value means a start time in the future still gives a positive duration.
		mseconds = Math.abs(mseconds);
        return formatCallDuration(mseconds);
	}
	
	/**
	 * 
	 * @param timestamp
	 * @return the duration as days, hours and minutes
	 */
	public String calculateDuration(long timestamp){
		String duration = "";
		Date now = new Date();
		// Integer division drops partial seconds. The absolute value makes past and future
		// timestamps format alike.
		long diff = (now.getTime() - timestamp) / 1000;
		diff = Math.abs(diff);
		
		long minutes = diff / 60;
		
		// Hours
		long hours = minutes / 60;
		minutes = minutes % 60;
		
		// Days
		long days = hours / 24;
		hours = hours % 24;
		
		// Forcing one minute below 60 seconds means the result is never empty. Example: 20 seconds
		// ago gives the one-minute text.
		if (diff<60) {
			minutes = 1;
		}
		
		if (days > 0) { duration += days + mContext.getString(R.string.duration_day); } // display days first
		// Example: 1 day 3 h 20 min gives days then ", 3" with the hour text; minutes are hidden
		// from one day on and hours from two days on.
		if (hours > 0 && days < 2) { // if 2 days or more, don't display the hours
			if (duration.length()>0) { duration += ", "; }
			duration += hours + mContext.getString(R.string.duration_hour); 
		}
		if (minutes > 0 && days == 0) { // if a day or more, don't display the minutes
			if (duration.length()>0) { duration += ", "; }
			duration += minutes + mContext.getString(R.string.duration_minute);
		}

		return duration;
	}
	
	/**
	 * Same split as calculateDuration, with singular and plural resources. Null input or an
	 * unparsable time gives null, and a time already past still counts its distance from now.
	 */
	public String getAvailableInString(String to){
		if(to==null){
			return null;
		}
		Date date = bwtimeToDate(to);
		if (date==null) {
			return null;
		}
		long timestamp = date.getTime();
		Date now = new Date();
		String duration = mContext.getString(R.string.settings_pa_presence_available_in) + " ";
		long diff = (timestamp - now.getTime()) / 1000;
		diff = Math.abs(diff);
		
		long minutes = diff / 60;
		
		// Hours
		long hours = minutes / 60;
		minutes = minutes % 60;
		
		// Days
		long days = hours / 24;
		hours = hours % 24;
		
		// As in calculateDuration, under a minute is shown as one minute.
		if (diff<60) {
			minutes = 1;
		}
		
		// More than one day uses the count with the plural text, and exactly one day uses the
		// singular resource without a number.
		if (days > 1) { duration += days + " " + mContext.getString(R.string.settings_pa_presence_days); } // display days first
		else if (days > 0) { duration += mContext.getString(R.string.settings_pa_presence_day); } // display days first
		if (hours > 0 && days < 2) { // if 2 days or more, don't display the hours
			if (days > 0) { duration += ", "; }
			if (hours>1) {
				duration += hours + " " + mContext.getString(R.string.settings_pa_presence_hours); 
			} else {
				duration +=  mContext.getString(R.string.settings_pa_presence_hour); 
			}
		}
		// Example: 90 minutes ahead gives hours 1 and minutes 30, so the prefix is followed by the
		// singular hour text and then ", 30" with the plural minute text.
		if (minutes > 0 && days == 0) { // if a day or more, don't display the minutes
			if (days > 0 || hours > 0) { duration += ", "; }
			if (minutes==1) {
				duration += mContext.getString(R.string.settings_pa_presence_minute);
			} else {
				duration += minutes + " " + mContext.getString(R.string.settings_pa_presence_minutes);
			}
		}

		return duration;
	}
	
	/**
	 * date must be non-null.
	 */
	public String calculateDuration(Date date){
		return calculateDuration(date.getTime());
	}
	
	/**
	 * Returns null when the string cannot be parsed, unlike formatTimestamp's empty string.
	 */
	public String calculateDuration(String startTime){
		String duration;
		Date date = bwtimeToDate(startTime);
		if (date!=null) {
			duration = calculateDuration(date);
		} else {
			duration = null;
		}
		return duration;
	}
	
	/**
	 * Subtracting a calendar day from now handles year ends. On 1 January, yesterday is 31
	 * December of the previous year, so both year and day-of-year must match.
	 */
	public boolean isYesterday(long timestamp) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(timestamp);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }
	
	/**
	 * hours and minutes are truncated whole units of the elapsed time. Example: 95 minutes ago
	 * gives hours 1, minutes 35, and the single-hour text.
	 */
	public String getTimeDiffString(long timestamp, boolean short_format){
		Calendar today = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(timestamp);
		
		long diff = today.getTimeInMillis() - date.getTimeInMillis();
		long hours = diff / (60L * 60L * 1000L);
		long minutes = diff / (60L * 1000L) - 60L * hours;
		date.get(Calendar.YEAR);
		
		// The long format is chosen before any relative check, so it ignores how recent the time
		// is.
		if (!short_format) {
			// weekday, date, year and time
			return DateUtils.formatDateTime(mContext, timestamp,
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		}
		// Only 1 to 11 whole hours get the "hours ago" text; 12 or more fall through to calendar
		// dates.
		if (hours > 0 && hours < 12) {
			if (hours == 1) {
				return String.format(mContext.getString(R.string.calllog_timestamp_hour_ago), hours);
			}
			return String.format(mContext.getString(R.string.calllog_timestamp_hours_ago), hours);
		}
		// A future timestamp gives hours ≤ 0 and minutes ≤ 0 after truncation toward zero.
		// Example: 3 hours ahead gives hours -3 and minutes -180 + 180 = 0, so any future time
		// reads as just now.
		if (hours <= 0) {
			if (minutes > 0) {
				return String.format(mContext.getString(R.string.calllog_timestamp_minutes_ago), minutes);
			}
			return mContext.getString(R.string.calllog_timestamp_just_now);
		}
		// Times from another calendar year show the date without the time.
		if (date.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			// abbreviated month and date
			return DateUtils.formatDateTime(mContext, timestamp,
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		}
		// abbreviated month, date and time
		return DateUtils.formatDateTime(mContext, timestamp,
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}
	
	/**
	 * Both dates are first cut to local midnight and compared in whole seconds.
	 */
	public long daysBetween(Date startDate, Date endDate) {
	    long end =  truncateToDate(endDate).getTime()/1000;
	    long start =  truncateToDate(startDate).getTime()/1000;

	    long diff = end - start;
	    if (diff >= 0){
	        // Adding half a day before dividing absorbs 23- or 25-hour days across daylight-saving
	        // changes. Example: 82,800 + 43,200 = 126,000, and 126,000 / 86,400 = 1. The negative
	        // branch mirrors this, and truncation toward zero gives -1.
	        diff += SECONDS_PER_DAY/2; //to fix the rounding issue
	    }else{
	        diff -= SECONDS_PER_DAY/2; //to fix the rounding issue
	    }            
	    long days = diff / SECONDS_PER_DAY;
	    return days;
	}

	public Date truncateToDate(Date date){
	    // A java.sql.Date is returned unchanged, on the assumption that it holds no time of day.
	    if(date instanceof java.sql.Date){
	        return date;
	    }
	    // Cloning keeps the caller's Date unchanged. The deprecated setters work in the default
	    // zone.
	    date = (Date)date.clone();
	    date.setHours(0);
	    date.setMinutes(0);
	    date.setSeconds(0);
	    // Integer division clears the milliseconds the setters leave. Example: 12:34:56.789
	    // becomes 00:00:00.789, then 00:00:00.000.
	    date.setTime((date.getTime()/(1000L))*(1000L)); 
	    return date;
	}
	
	/**
	 * Translates BroadWorks call states, personalities, service names and
	 * hook statuses into their localized version.
	 * 
	 * @param val any non-localized string
	 * @return value, either localized string or the value unchanged
	 */
	public String translate(String val) {
		// Matching is exact and case-sensitive; any other text, and null, comes back unchanged.
		if( val!=null) {
			if( val.equals("Alerting")) {
				val = mContext.getString(R.string.call_state_Alerting);
			} else if( val.equals("Active")) {
				val = mContext.getString(R.string.call_state_Active);
			} else if( val.equals("Held")) {
				val = mContext.getString(R.string.call_state_Held);
			} else if( val.equals("Remote Held")) {
				val = mContext.getString(R.string.call_state_Remote_Held);
			} else if( val.equals("Detached")) {
				val = mContext.getString(R.string.call_state_Detached);
			} else if( val.equals("Released")) {
				val = mContext.getString(R.string.call_state_Released);
			} else if( val.equals("Idle")) {
				val = mContext.getString(R.string.call_state_Idle);
			} else if( val.equals("Click-to-Dial")) {
				val = mContext.getString(R.string.call_personality_click_to_dial);
			} else if( val.equals("CommPilot Express")) {
				val = mContext.getString(R.string.service_commpilot_express);
			} else if( val.equals("Call Forwarding Always")) {
				val = mContext.getString(R.string.service_callforwarding_always);
			} else if( val.equals("Call Forwarding Busy")) {
				val = mContext.getString(R.string.service_callforwarding_busy);
			} else if( val.equals("Call Forwarding No Answer")) {
				val = mContext.getString(R.string.service_callforwarding_no_answer);
			} else if( val.equals("Call Forwarding Not Reachable")) {
				val = mContext.getString(R.string.service_callforwarding_not_reachable);
			} else if( val.equals("Remote Office")) {
				val = mContext.getString(R.string.service_remote_office);
			} else if( val.equals("Do Not Disturb")) {
				val = mContext.getString(R.string.service_do_not_disturb);
			} else if( val.equals("Simultaneous Ring Personal")) {
				val = mContext.getString(R.string.service_simultaneous_ring_personal);
			} else if( val.equals("Calling Line ID Delivery Blocking")) {
				val = mContext.getString(R.string.service_CIDB);
			} else if( val.equals("Voice Messaging User")) {
				val = mContext.getString(R.string.service_voice_messaging_user);
			} else if( val.equals("Third-Party Voice Mail Support")) {
				val = mContext.getString(R.string.service_ThirdPartyVoiceMailSupport);
			} else if( val.equals("Call Waiting")) {
				val = mContext.getString(R.string.service_callwaiting);
			} else if( val.equals("BroadWorks Mobility")) {
				val = mContext.getString(R.string.service_broadworks_mobility);
			} else if( val.equals("BroadWorks Anywhere")) {
				val = mContext.getString(R.string.service_broadworks_anywhere);
			} else if( val.equals("Personal Assistant")) {
				val = mContext.getString(R.string.service_personal_assistant);
			} else if( val.equals("Call Recording")) {
				val = mContext.getString(R.string.service_call_recording);
			}  else if( val.equals("Off-Hook")) {
				val = mContext.getString(R.string.hookStatus_Off_Hook);
			}  else if( val.equals("On-Hook")) {
				val = mContext.getString(R.string.hookStatus_On_Hook);
			}  else if( val.equals("Blocked by the users Privacy service")) {
				val = mContext.getString(R.string.hookStatus_Blocked);
			}  else if( val.equals("not found")) {
				val = mContext.getString(R.string.hookStatus_not_found);
			}
		}
		return val;
	}
	
	/**
	 * 
	 * @param context
	 * @param tel
	 * @return String with the name or null if none found
	 */
	public String findContactName(Context context, String tel) {
		String name = null;
		Log.v( TAG, "findContactName(" + tel + ")");
		if( tel==null || tel.length()==0) {
			name =  context.getString(R.string.private_number);
		} else {
			DirectoryDetails details = CCBWDatabase.getInstance(context).detailsDao().getDetailsForUserMatching(tel);
			if (details!=null && details.displayName!=null) {
				name = details.displayName;
			} else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				// Every '+' is removed before the phone lookup.
				tel = tel.replace("+",  "");
				String [] projection = new String [] {
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts._ID };
				Uri theNumber = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tel));
				Cursor cursorContact = context.getContentResolver().query(theNumber, projection, null, null, null);
				if (cursorContact != null) {
					// Only the first matching contact's name is used; null is returned when
					// nothing matches.
					if (cursorContact.moveToFirst()) {
						name = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					}
					cursorContact.close();
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns an open cursor that the caller must close. It can be null if the provider returns
	 * none.
	 */
	public Cursor getPhoneNumbersForContact(Context context, long cid /* contact id */) {
		final String [] numberProjection = new String [] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone._ID };
		
		String specification = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cid;
		Log.v(TAG, "specification: " + specification);
		return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				numberProjection, specification, null, null);
	}
	
	/**
	 * Called on the background thread in loadContacts with a status message, so UI work must be
	 * moved to the main thread.
	 */
	public interface DoneCallback {
		void done(String val);
	}


	public void loadContacts(final Context context, final DoneCallback callback) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Log.d( TAG, "loadContacts()");
		context.getPackageName();
		final String[] PROJECTION =
				new String[] {
						ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.Data.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE,
						ContactsContract.CommonDataKinds.Contactables.DATA,
						ContactsContract.CommonDataKinds.Phone.TYPE
				};
		// The order must match the selection's placeholders. The package name excludes raw
		// contacts whose account type equals it, and the other three limit rows to email, phone
		// and organization data.
		final String[] PROJECTION_ARGS = new String [] { context.getPackageName(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		
		// A new single-thread executor is created on every call, so the query, the database writes
		// and the callback all run off the caller's thread. It is shut down at once, so its thread
		// ends when the task is done.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				long start_stamp = System.currentTimeMillis();
				Cursor data = null;
				
				// The Contactables URI needs API 18; on older versions data stays null and the
				// error callback runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context != null) {	
					data = context.getContentResolver().query(ContactsContract.CommonDataKinds.Contactables.CONTENT_URI, PROJECTION, ContactsContract.RawContacts.ACCOUNT_TYPE + "!=? AND "+ ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?, ?, ?)", PROJECTION_ARGS, ContactsContract.Contacts.SORT_KEY_ALTERNATIVE);  
				}

				if ((data != null) && ! data.isClosed()) {
					int total_count = data.getCount();
					
					// Progress logging uses one percent of the row count, clamped to 1..100, and
					// runs only above 20. Example: 5000 rows give 50, so it logs whenever the map
					// size is a multiple of 50; 2000 rows give 20 and no progress logging.
					int debug_delta = (total_count)/100;
					if (debug_delta<1) { debug_delta=1; }
					if (debug_delta>100) { debug_delta=100; }
					Log.d( TAG, "loadContacts().run(), data.getCount():"+total_count);
					int index = 0;
					int contact_id_index = data.getColumnIndex(ContactsContract.Data.CONTACT_ID);
					int display_name_index = data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
					int display_name_alternative_index = data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE);
					int mimetype_index = data.getColumnIndex(ContactsContract.Data.MIMETYPE);
					int details_index = data.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA); // aka data1
					int type_index = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE); // aka data2
					
					// Keyed by contact id, so rows of different MIME types for one contact merge
					// into a single entry.
					HashMap<Long, DirectoryDetails> map = new HashMap<>(); // contact_id is Long, details
					while (data.moveToNext()) {
						String display_name = data.getString(display_name_index);
						String alternate_sortKey = data.getString(display_name_alternative_index);
						Long contact_id = data.getLong(contact_id_index);
						String mimetype = data.getString(mimetype_index);
						String details = data.getString(details_index);
						int type = data.getInt(type_index); // TYPE
						DirectoryDetails entry = map.get(contact_id);
						if (entry==null) {
							entry = new DirectoryDetails();
							entry.displayName = display_name;
							entry.userId = Long.toString(contact_id);
							entry.isVirtualUser = true;
							entry.source = "phone";
							entry.phone_contact_id = contact_id;
							// Entries without a display name never enter the map. Each of their
							// rows builds a fresh entry, which is then dropped.
							if (entry.displayName != null) {
								entry.sortName = entry.displayName.toUpperCase();
								entry.alternate_sortName = alternate_sortKey.toUpperCase();
								// Favorites are keyed by userId, which here is the contact id as
								// text.
								entry.favorite = Preferences.getInstance().isFavorite(entry.userId);
								map.put(contact_id, entry);
							}
						}
						// Later rows of the same kind overwrite earlier ones, so the last
						// department or email row read is kept.
						if ( ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype) ) {
							entry.additionalDetails_department=details;
						}
						if ( ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype) ) {
							entry.additionalDetails_emailAddress=details;
						}
						if ( ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype) ) {
							switch(type) { 
								// Mobile and work-mobile numbers share one field, as do main and
								// work numbers; other phone types are ignored.
								case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: 
									entry.additionalDetails_mobile=details; 
									break;
	
								case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
									entry.number=details; // main phone number
									break;
	
								default:
									break;
							}
						}
						if  (debug_delta>20 && (map.size() % debug_delta)==0) {
							Log.d( TAG, "loadContacts().run(), added "+map.size()+" phone contacts (looked at "+index+" rows)");
						}
						index++; // don't move this line
					} // while
					Log.d( TAG, "loadContacts().run(), found "+map.size()+" phone contacts in "+(System.currentTimeMillis()-start_stamp)+"ms");
					// delete old contacts
					long delete_stamp = System.currentTimeMillis();
					// All previously imported phone contacts are deleted even when the map is
					// empty, so contacts removed from the device also disappear from the database.
					CCBWDatabase.getInstance(context).detailsDao().clear("phone");
					Log.d( TAG, "loadContacts().run(), deleting old contacts took: "+(System.currentTimeMillis()-delete_stamp)+"ms)");
					
					if (map.size()>0) {
						// insert or replace contacts
						long insert_stamp = System.currentTimeMillis();
						// Runs before insertAll so the stored rows include whatever it sets on
						// each entry.
						for (DirectoryDetails entry : map.values()) entry.concatenateSearchableColumns();
						CCBWDatabase.getInstance(context).detailsDao().insertAll(new ArrayList<>(map.values()));
						int inserted_count=map.size();
						Log.d( TAG, "loadContacts().run(), insertAll() of "+inserted_count+" took: "+(System.currentTimeMillis()-insert_stamp)+"ms");
					}
					data.close();
					// Sent after the database writes, so receivers see the new rows. The callback
					// comes only after this.
					CCBWBroadcast.sendBroadcast(context, TAG, "FromContactsUtil", "PhoneContactsUpdated", null, null, null);
					Log.d( TAG, "loadContacts().run(), done (added "+CCBWDatabase.getInstance(context).detailsDao().countUsers("phone")+" phone contacts in "+(System.currentTimeMillis()-start_stamp)+"ms)");
					if(callback!=null) {
						callback.done("contacts loaded");
					}
				} else {
					// Reached when the query returned null or a closed cursor; the database is
					// left unchanged.
					Log.e( TAG, "loadContacts().run(), data is null");
					if(callback!=null) {
						callback.done("error loading contacts");
					}
				}
			}
		});
		executor.shutdown();
	}
}
