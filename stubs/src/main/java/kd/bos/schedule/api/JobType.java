// Stand-in for the schedule API's job types.
package kd.bos.schedule.api;

public enum JobType {
	DETECT
}
