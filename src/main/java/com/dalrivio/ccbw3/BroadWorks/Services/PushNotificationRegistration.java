/*
 * Holds only string constants: the XML element names used for a push notification registration and
 * the event code strings, with no parsing and no state.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

public class PushNotificationRegistration  {
	public static final String kPushNotificationRegistration = "PushNotificationRegistration";
	public static final String A_registrationId = "registrationId";
	public static final String A_deviceTokenList = "deviceTokenList";
	public static final String A_deviceToken = "deviceToken";
	public static final String A_token = "token";
	public static final String A_deviceOSType = "deviceOSType";
	public static final String A_deviceOSVersion = "deviceOSVersion";
	public static final String A_applicationId = "applicationId";
	public static final String A_applicationVersion = "applicationVersion";
	public static final String A_pushNotificationEvents = "pushNotificationEvents";
	public static final String A_event = "event";

	/**
	 * Four event code values, kept as the exact strings they are written as.
	 */
	public static final String kMWI = "MWI";
	public static final String kCALL_UPD = "CALL_UPD";
	public static final String kNEW_TEXT_MSG = "NEW_TEXT_MSG";
	public static final String kNEW_CALL = "NEW_CALL";
}
