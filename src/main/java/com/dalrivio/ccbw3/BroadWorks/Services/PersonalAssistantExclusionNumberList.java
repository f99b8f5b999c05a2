/*
 * Holds Personal Assistant exclusion-number entries, each a number, a description and an
 * answer-confirmation flag, together with the XML element names used for them.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import java.util.ArrayList;

public class PersonalAssistantExclusionNumberList {

    public static final String kExclusionNumberList = "PersonalAssistantExclusionNumberList";
    public static final String A_PersonalAssistantExclusionNumberEntry = "PersonalAssistantExclusionNumberEntry";
    public static final String A_AccessDevices = "AccessDevices";
    public static final String A_exclusionNumber = "exclusionNumber";
    public static final String A_accessDevice = "accessDevice";


    ArrayList<ExclusionNumberEntry> exclusionNumberList;

    /**
     * Non-static inner class, so it needs an enclosing list instance; every constructor leaves
     * answerConfirmationRequired false.
     */
    public class ExclusionNumberEntry {
        public static final String A_number = "number";
        public static final String A_description = "description";
        public boolean answerConfirmationRequired;
        public String number;
        public String description;

        public  ExclusionNumberEntry(String string) {

        }

        /**
         * Takes the number first, then the description.
         */
        public ExclusionNumberEntry(String number, String description) {
            this.description = description;
            this.number = number;
        }

        public ExclusionNumberEntry() {
        }
    }
}
