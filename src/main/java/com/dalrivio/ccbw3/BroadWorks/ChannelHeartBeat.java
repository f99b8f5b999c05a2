/*
 * Declares an empty type with no fields or methods.
 */
package com.dalrivio.ccbw3.BroadWorks;

public class ChannelHeartBeat {
}
