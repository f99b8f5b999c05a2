/*
 * Plain data holder for a user's presence settings: the presence value, an active flag, an
 * optional expiration time, an optional transfer-to-attendant number, ring splash, and an error
 * text. The A_ constants are the field and element names, and toString uses them as labels. The
 * AV_ constants are fixed string values. Nothing here parses or checks the fields; callers fill
 * them directly.
 */
package com.dalrivio.ccbw3.BroadWorks;

import androidx.annotation.NonNull;

public class Presence {

    public static final String A_presence = "presence";
    public static final String A_active = "active";
    public static final String A_enableExpirationTime = "enableExpirationTime";
    public static final String A_expirationTime = "expirationTime";
    public static final String A_enableTransferToAttendant = "enableTransferToAttendant";
    public static final String A_attendantNumber = "attendantNumber";
    public static final String A_ringSplash = "ringSplash";
    public static final String A_error = "error";

    // Predefined announcement options
    public static final String AV_None = "None";
    public static final String AV_Business_Trip = "Business Trip";
    public static final String AV_Gone_for_the_Day = "Gone for the Day";
    public static final String AV_Lunch = "Lunch";
    public static final String AV_Meeting = "Meeting";
    public static final String AV_Out_of_the_Office = "Out Of Office";
    public static final String AV_Temporarily_Out = "Temporarily Out";
    public static final String AV_Training = "Training";
    public static final String AV_Unavailable = "Unavailable";
    public static final String AV_Vacation = "Vacation";

    /**
     * Unlike the options above, this is a message text rather than a presence value.
     */
    public static final String AV_PA_Not_assigned = "User is not assigned the Personal Assistant service";


    public String presence;
    public String error;
    /**
     * Booleans default to false and strings to null until a caller sets them.
     */
    public boolean active;
    public boolean enableExpirationTime;
    public String expirationTime;
    public boolean enableTransferToAttendant;
    public String attendantNumber;
    public boolean ringSplash;

    @NonNull
    @Override public String toString() {
        String string = A_presence + ": " + this.presence;
        string += ", " + A_active + ": " + this.active;
        // The values in parentheses are printed even when their enable flag is false, and a null
        // string prints as "null". For example: "enableExpirationTime: false (null)".
        string += ", " + A_enableExpirationTime + ": " + this.enableExpirationTime + " (" + this.expirationTime + ")";
        string += ", " + A_enableTransferToAttendant + ": " + this.enableTransferToAttendant + " (" + this.attendantNumber + ")";
        string += ", " + A_ringSplash + ": " + this.ringSplash;
        return string;
    }
}
