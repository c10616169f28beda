// Stand-in for the schedule API's task status store.
package kd.bos.schedule.api;

public interface TaskDao {
	void updateStatus(String taskId, String status);

	void updateStatus(String taskId, String status, String reason);
}
