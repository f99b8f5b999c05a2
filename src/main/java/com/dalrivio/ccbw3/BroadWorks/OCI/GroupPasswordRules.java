/*
 * Reads a group's password rules from a pull parser: the constructor walks every remaining event
 * to the end of the document, remembers the latest text, and on each end tag whose name matches a
 * field converts that text into the field's boolean, int or String. Fields whose tags never appear
 * keep the Java defaults false, 0 or null. toString then shows the counts and the flags that are
 * set, pairing each restricted minimum with its flag.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupPasswordRules {

    //
    // report typed data
    //
    public boolean disallowUserId;
    public boolean disallowOldPassword;
    public boolean disallowReversedOldPassword;
    /**
     * Each restrictMin flag decides whether toString shows the count that follows it; the count
     * itself is parsed whether or not the flag is true.
     */
    public boolean restrictMinDigits;
    public int minDigits;
    public boolean restrictMinUpperCaseLetters;
    public int minUpperCaseLetters;
    public boolean restrictMinLowerCaseLetters;
    public int minLowerCaseLetters;
    public boolean restrictMinNonAlphanumericCharacters;
    public int minNonAlphanumericCharacters;
    public int minLength;
    public int maxFailedLoginAttempts;
    public int passwordExpiresDays;
    public boolean sendLoginDisabledNotifyEmail;
    public String loginDisabledNotifyEmailAddress;
    public boolean disallowRulesModification;
    /**
     * toString shows numberOfPreviousPasswords only when this flag is true.
     */
    public boolean disallowPreviousPasswords;
    public int numberOfPreviousPasswords;

    public GroupPasswordRules(XmlPullParser parser) throws XmlPullParserException, IOException {
        //
        // Data elements + tags
        //
        int event = parser.getEventType();
        String name, value = "";

        //
        // Process response
        //
        while (event != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();

            if (event == XmlPullParser.TEXT) {
                value = parser.getText();
            }
            else if (event == XmlPullParser.END_TAG) {
                // Tag names are matched exactly and case sensitively; an end tag for any other
                // element changes no field and only clears value below.
                if ("disallowUserId".equals(name)) {
                    disallowUserId = Boolean.parseBoolean(value);
                }
                else if ("disallowOldPassword".equals(name)) {
                    disallowOldPassword = Boolean.parseBoolean(value);
                }
                else if ("disallowReversedOldPassword".equals(name)) {
                    disallowReversedOldPassword = Boolean.parseBoolean(value);
                }
                else
                if ("restrictMinDigits".equals(name)) {
                    restrictMinDigits = Boolean.parseBoolean(value);
                }
                else if ("minDigits".equals(name)) {
                    // Integer.parseInt accepts only a plain decimal number such as "8" or "-1";
                    // text with spaces, an empty string or null throws NumberFormatException,
                    // which ends the constructor so no object is produced.
                    minDigits = Integer.parseInt(value);
                }
                else
                if ("restrictMinUpperCaseLetters".equals(name)) {
                    restrictMinUpperCaseLetters = Boolean.parseBoolean(value);
                }
                else if ("minUpperCaseLetters".equals(name)) {
                    minUpperCaseLetters = Integer.parseInt(value);
                }
                else
                if ("restrictMinLowerCaseLetters".equals(name)) {
                    restrictMinLowerCaseLetters = Boolean.parseBoolean(value);
                }
                else if ("minLowerCaseLetters".equals(name)) {
                    minLowerCaseLetters = Integer.parseInt(value);
                }
                else
                if ("restrictMinNonAlphanumericCharacters".equals(name)) {
                    restrictMinNonAlphanumericCharacters = Boolean.parseBoolean(value);
                }
                else if ("minNonAlphanumericCharacters".equals(name)) {
                    minNonAlphanumericCharacters = Integer.parseInt(value);
                }
                else if ("minLength".equals(name)) {
                    minLength = Integer.parseInt(value);
                }
                else if ("maxFailedLoginAttempts".equals(name)) {
                    maxFailedLoginAttempts = Integer.parseInt(value);
                }
                else if ("passwordExpiresDays".equals(name)) {
                    passwordExpiresDays = Integer.parseInt(value);
                }
                else if ("sendLoginDisabledNotifyEmail".equals(name)) {
                    sendLoginDisabledNotifyEmail = Boolean.parseBoolean(value);
                }
                else if ("loginDisabledNotifyEmailAddress".equals(name)) {
                    loginDisabledNotifyEmailAddress = value;
                }
                else if ("disallowRulesModification".equals(name)) {
                    disallowRulesModification = Boolean.parseBoolean(value);
                }
                else
                if ("disallowPreviousPasswords".equals(name)) {
                    disallowPreviousPasswords = Boolean.parseBoolean(value);
                }
                else if ("numberOfPreviousPasswords".equals(name)) {
                    numberOfPreviousPasswords = Integer.parseInt(value);
                }
                // Clearing value ties each field to text read since the previous end tag, so a tag
                // can't take an earlier element's text; if no TEXT event came between,
                // parseBoolean gives false for null and parseInt throws NumberFormatException.
                value = null; // consumed by this end tag
            }

            event = parser.next();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // minLength, maxFailedLoginAttempts and passwordExpiresDays always print; each flag adds
        // its name, or its count for the restricted minimums and previous passwords, only when
        // true. Example: minLength 8, restrictMinDigits true with minDigits 2,
        // maxFailedLoginAttempts 3, passwordExpiresDays 90 and other flags false give "minLength:
        // 8, minDigits: 2, maxFailedLoginAttempts: 3, passwordExpiresDays: 90".
        sb.append("minLength: ").append(minLength);
        if (disallowUserId) { sb.append(", disallowUserId"); }
        if (disallowOldPassword) { sb.append(", disallowOldPassword"); }
        if (disallowReversedOldPassword) { sb.append(", disallowReversedOldPassword"); }
        if (restrictMinDigits) { sb.append(", minDigits: ").append(minDigits); }
        if (restrictMinUpperCaseLetters) { sb.append(", minUpperCaseLetters: ").append(minUpperCaseLetters); }
        if (restrictMinLowerCaseLetters) { sb.append(", minLowerCaseLetters: ").append(minLowerCaseLetters); }
        if (restrictMinNonAlphanumericCharacters) { sb.append(", minNonAlphanumericCharacters: ").append(minNonAlphanumericCharacters); }
        sb.append(", maxFailedLoginAttempts: ").append(maxFailedLoginAttempts);
        sb.append(", passwordExpiresDays: ").append(passwordExpiresDays);
        if (disallowRulesModification) { sb.append(", disallowRulesModification"); }
        if (disallowPreviousPasswords) { sb.append(", disallowPreviousPasswords: ").append(numberOfPreviousPasswords); }

        return sb.toString();
    }
}
