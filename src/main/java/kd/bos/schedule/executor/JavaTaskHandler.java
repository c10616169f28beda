/*
 * Runs a job's Java task. It resolves the class named by the job, creates an instance with its
 * no-argument constructor, gives it the message's task id and the job handler, and then calls it.
 * exeTask is the step subclasses override; the base version passes sharding parameters only when
 * the job uses SHARDINGTASK routing and the task is a ShardingTask.
 */
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskHandler;

/**
 * java类调度
 */
public class JavaTaskHandler implements TaskHandler {
	
    @Override
    public Task execute(RequestContext rc, MessageInfo message, JobInfo job, AbstractJobHandler jobHandler) {


        Task task = createTask(message, job, jobHandler);

        exeTask(rc, job, task);

        return task;
    }

	private Task createTask(MessageInfo message, JobInfo job, AbstractJobHandler jobHandler) {
		
		String taskClassName = job.getTaskClassname();
		
		// Only null is rejected here; a blank name is trimmed and then fails in class lookup,
		// which is reported under the same TASK_NAME_EMPTY code along with the name.
		if(taskClassName == null ){
			ErrorCode ec = new ErrorCode("TASK_NAME_EMPTY", job.getlName() == null ? "" : job.getlName().toString());
			throw new KDException(ec);
		}
		
		Task task=null;
		@SuppressWarnings("unchecked")
		Class<Task> taskClass=null;
		try {
			taskClass = (Class<Task>) TypesContainer.getOrRegister(taskClassName.trim());
        } catch (Exception e1) {
        	ErrorCode ec = new ErrorCode("TASK_NAME_EMPTY", taskClassName);
            throw new KDException(e1, ec);
        }
		
		try {
			// Class.newInstance needs an accessible no-argument constructor; an exception thrown
			// by the constructor itself is not caught by the catch below.
			task = taskClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			ErrorCode ec = new ErrorCode("TASK_CLASS_INIT_FAILED", taskClassName);
			throw new KDException(e, ec);
		}
		task.setTaskId(message.getTaskId());
		task.setMessageHandle(jobHandler);
		
		return task;
	}

	protected void exeTask(RequestContext rc, JobInfo job, Task task) {
		//注意当子类继承该类后，下面执行任务需要注意，需要加上对路由模式的判断
		if (RouteMode.SHARDINGTASK == job.getRouteMode() && task instanceof ShardingTask) {
			((ShardingTask) task).execute(rc, job.getParams(), job.getShardingParam());
		} else {
			task.execute(rc, job.getParams());
		}
	}
	
}
