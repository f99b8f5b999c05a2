/*
 * Models the call-to numbers Personal Assistant can offer, each a CallToNumber with a type, a
 * number and an assigned flag, with the element names and type values kept as constants.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import java.util.ArrayList;

public class PersonalAssistantAvailableCallToNumbers {
    String TAG = "ccbw.BroadWorksPersonalAssistantAvailableCallToNumbers";
    public static final String kPersonalAssistantAvailableCallToNumbers = "PersonalAssistantAvailableCallToNumbers";
    public static final String A_PersonalAssistantAvailableCallToNumbers = "PersonalAssistantAvailableCallToNumbers";

    ArrayList<CallToNumber> availableCallToNumbers;


    /**
     * Non-static inner class, so each instance needs an enclosing
     * PersonalAssistantAvailableCallToNumbers.
     */
    public class CallToNumber {
        public static final String A_callToNumber = "callToNumber";
        public static final String A_type = "type";
        public static final String A_alternateNumberId = "alternateNumberId";
        public static final String A_mobilePhoneNumber = "mobilePhoneNumber";
        public static final String AV_type_Primary = "Primary";
        public static final String AV_type_Mobility = "Mobility";
        public static final String AV_type_Alternate = "Alternate";

        public String type;
        public String number;
        public boolean assigned;


        public CallToNumber (String string) {
        }

        /**
         * With type "Primary" and no number set, this returns "type: Primary (null)".
         */
        public String toString() {
            String string = "type: " + type + " (" + number + ")";
            return string;
        }
    } // CallToNumber
}
