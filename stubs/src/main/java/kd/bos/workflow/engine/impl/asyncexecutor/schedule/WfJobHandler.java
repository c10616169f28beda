// Stand-in for the workflow engine's job handler: runs workflow jobs as the executor runs business jobs.
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import kd.bos.schedule.executor.BizJobHandler;

public class WfJobHandler extends BizJobHandler {
}
