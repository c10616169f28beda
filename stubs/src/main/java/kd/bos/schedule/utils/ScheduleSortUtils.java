// Stand-in for the schedule's time helper.
package kd.bos.schedule.utils;

import org.joda.time.DateTime;

public class ScheduleSortUtils {
	public static boolean isAfterSomeMinutes(int minutes, DateTime since) {
		return since.plusMinutes(minutes).isBeforeNow();
	}
}
