// Stand-in for the schedule API's message types.
package kd.bos.schedule.api;

public enum MessageType {
	REALTIMEJOB, BIZJOB, BROADCASTJOB, WorkFlowJOB
}
