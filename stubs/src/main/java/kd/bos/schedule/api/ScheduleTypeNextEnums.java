// Stand-in for the schedule API's observed schedule types.
package kd.bos.schedule.api;

public enum ScheduleTypeNextEnums {
	Detect
}
