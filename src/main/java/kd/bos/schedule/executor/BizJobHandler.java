/*
 * Handles real-time and business job messages by filling the inherited taskHandlers map when
 * constructed, so the AbstractJobHandler base can choose a TaskHandler by task-type key; execute
 * only hands off to the base implementation.
 */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskHandler;

/**
 * 任务处理
 */
public class BizJobHandler extends AbstractJobHandler {
    
    
    public BizJobHandler() {
        
        super();
        this.taskHandlers = initTaskHandler();
        
    }
    
    @Override
    public void execute(RequestContext rc, MessageInfo message, JobInfo job) {
        
        super.execute(rc, message, job);
        
    }
    
    /**
     * 任务类型 → 任务处理器
     */
    protected Map<String, TaskHandler> initTaskHandler() {
        // Keys "java", "broadcast" and "ks" select the plain Java, broadcast-sharded and KS task
        // handlers; a task type missing from this map gets no handler here.
        Map<String, TaskHandler> handlers = new HashMap<>();
        handlers.put("java", new JavaTaskHandler());
        handlers.put("broadcast", new BroadJavaTaskHandler());
        handlers.put("ks", new KSTaskHandler());
        return handlers;
    }
    
}
