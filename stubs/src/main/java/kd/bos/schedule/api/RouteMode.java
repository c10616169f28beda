// Stand-in for the schedule API's route modes.
package kd.bos.schedule.api;

public enum RouteMode {
	SHARDINGTASK, SHARDINGBROADCAST
}
