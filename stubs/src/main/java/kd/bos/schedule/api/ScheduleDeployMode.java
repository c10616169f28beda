// Stand-in for the schedule API's deploy modes.
package kd.bos.schedule.api;

public enum ScheduleDeployMode {
	ALL, SCHEDULE_NODE, DISABLE
}
