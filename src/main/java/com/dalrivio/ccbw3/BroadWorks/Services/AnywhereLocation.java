/*
 * Holds one Anywhere location, filled field by field by the Anywhere parser, with constants naming
 * the matching child elements.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

public class AnywhereLocation {

	public boolean active;
	public boolean answerConfirmationRequired;
	public boolean broadworksCallControl;
	public boolean useDiversionInhibitor;
	public String description;
	public String countryCode;
	public String phoneNumber;
	public String locationUri;
	public String outboundAlternateNumber;

	public static final String A_active = "active";
	public static final String A_answerConfirmationRequired = "answerConfirmationRequired";
	public static final String A_broadworksCallControl = "broadworksCallControl";
	public static final String A_useDiversionInhibitor = "useDiversionInhibitor";

	public static final String A_description = "description";
	public static final String A_countryCode = "countryCode";
	public static final String A_phoneNumber = "phoneNumber";
	public static final String A_locationUri = "locationUri";
	public static final String A_outboundAlternateNumber = "outboundAlternateNumber";

	public static final String kServiceName = "location";

	public String toString() {
		String desc;

		// When a description is set, the number goes in brackets after it: description Desk,
		// number 1000 and active gives "location Desk(1000)  on", while no description and
		// inactive gives "location 1000 off".
		desc = (this.description != null ? ("location " + this.description + "(" + this.phoneNumber + ") ") : ("location " + this.phoneNumber + " "))
				+ (this.active ? " on" : "off");

		return desc;
	}
}
