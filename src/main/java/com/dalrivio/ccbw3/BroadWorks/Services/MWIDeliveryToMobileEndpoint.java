/*
 * Holds an active flag and a mobile phone number as public fields, plus their element-name
 * constants; no code here fills them.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

public class MWIDeliveryToMobileEndpoint
{
	public static final String kMWIDeliveryToMobileEndpoint = "MWIDeliveryToMobileEndpoint";
	public static final String A_active = "active";
	public static final String A_mobilePhoneNumber = "mobilePhoneNumber";
	
	public boolean active;
	public String mobilePhoneNumber;
}
