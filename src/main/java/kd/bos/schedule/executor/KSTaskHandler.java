/*
 * Runs a scheduled job as a script: the job's task class name is turned into a script path, and a
 * plugin proxy is built over that path. The proxy is given the task id and the job handler, then
 * executed with the job's parameters.
 */
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskHandler;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.host.ScriptProxyFactory;
import kd.sdk.kingscript.lib.ScriptPathFormat;

/**
 * @Describe 执行 ks 脚本 plugin
 */
public class KSTaskHandler implements TaskHandler {
	@Override
	public Task execute(RequestContext rc, MessageInfo message, JobInfo job, AbstractJobHandler aJobHandler) {
		String className = job.getTaskClassname();
		if (className == null) {
			ErrorCode ec = new ErrorCode("TASK_NAME_EMPTY", job.getlName() == null ? "" : job.getlName().toString());
			throw new KDException(ec);
		}
		Task task = null;
		// Any failure while resolving the path or building and wiring the proxy is rethrown as
		// TASK_CLASS_INIT_FAILED, with the cause kept.
		try {
			String pluginScriptPath = ScriptPathFormat.format(className);
			task = ScriptProxyFactory.createPluginProxy(pluginScriptPath, scriptPath -> ProjectInitializerManager.getEngineAutoDebug(scriptPath));
			task.setTaskId(message.getTaskId());
			task.setMessageHandle(aJobHandler);
		} catch (Exception e) {
			ErrorCode ec = new ErrorCode("TASK_CLASS_INIT_FAILED", e.getMessage());
			throw new KDException(ec, e.getMessage(), e);
		}
		// This call sits outside the try, so exceptions from the script itself propagate
		// unwrapped.
		task.execute(rc, job.getParams());
		return task;
	}
}
