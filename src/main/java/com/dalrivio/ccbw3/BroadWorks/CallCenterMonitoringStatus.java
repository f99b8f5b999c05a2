/*
 * Holds a call center's queue and agent counts. Most metrics have companion severity, threshold
 * and previous-severity integers, all plain public fields set by other code. The two formatting
 * methods print subsets of them.
 */
package com.dalrivio.ccbw3.BroadWorks;

public class CallCenterMonitoringStatus {
	public int numCallsInQueue;
	public int numCallsInQueue_severity;
	
	public int expectedWaitTime;
	public int expectedWaitTime_severity;
	public int expectedWaitTime_prevSeverity;
	
	public int longestWaitTime;
	public int longestWaitTime_severity;
	
	public int numAgentsAssigned;
	
	public int numAgentsStaffed;
	
	public int numStaffedAgentsIdle;
	public int numStaffedAgentsUnavailable;
	
	public int averageSpeedOfAnswer;
	public int averageSpeedOfAnswer_severity;
	public int averageSpeedOfAnswer_threshold;
	public int averageSpeedOfAnswer_prevSeverity;
	
	public int averageHandlingTime;
	public int averageHandlingTime_severity;
	public int averageHandlingTime_threshold;
	public int averageHandlingTime_prevSeverity;
	
	/**
	 * For example, queue 2 with 3 of 5 agents staffed, 1 idle and 0 unavailable gives "Queue: 2,
	 * 3/5 staffed, 1 idle, 0 unavailable".
	 */
	public String status_string() {
		String s = "Queue: " + numCallsInQueue;
		s += ", " + numAgentsStaffed + "/" + numAgentsAssigned + " staffed";
		s += ", " + numStaffedAgentsIdle + " idle";
		s += ", " + numStaffedAgentsUnavailable + " unavailable";
		return s;
	}

	/**
	 * Only the queue, expected-wait and agent counts are printed; longest-wait, speed-of-answer
	 * and handling-time fields are left out.
	 */
	public String toString() {
		
		String s = "numCallsInQueue: " + numCallsInQueue;
		s += ", numCallsInQueue_severity: " + numCallsInQueue_severity;
		
		s += ", expectedWaitTime: " + expectedWaitTime;
		s += ", expectedWaitTime_severity: " + expectedWaitTime_severity;
		
		s += ", numAgentsAssigned: " + numAgentsAssigned;
		s += ", numAgentsStaffed: " + numAgentsStaffed;
		s += ", numStaffedAgentsIdle: " + numStaffedAgentsIdle;
		s += ", numStaffedAgentsUnavailable: " + numStaffedAgentsUnavailable;
		
		return s;
	}
}
