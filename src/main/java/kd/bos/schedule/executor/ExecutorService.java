/*
 * Runs the schedule executor node. On start it checks the deploy mode and system properties to
 * decide whether this node may work. If so, it starts the message watcher, registers a handler for
 * each job message type and publishes the server's info through a ZooKeeper or Redis wrapper.
 * Registering a handler also starts watching that message type and sets up its thread pool, but
 * only for types in ZkConfig.getAccessJobMsgType(). processMessage sends each incoming message to
 * the handlers found for its type and runs each one as a JobProcessor on that type's pool, while a
 * daemon thread retries registration until it succeeds.
 */
package kd.bos.schedule.executor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDeployMode;
import kd.bos.schedule.executor.redis.RedisExecutorServiceWrapper;
import kd.bos.schedule.executor.zk.ZkExecutorServiceWrapper;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.message.SchThreadPoolWrapper;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.server.ExecutorServerStatistic;
import kd.bos.schedule.server.broadcast.BroadcastJobHandler;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ExecutorService extends AbstractService implements Executor {
	
	public static final String SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY = "Schedule.Executor.NumOfWorkThread";

	/**
	 * App id used for broadcast paths when the instance is not app-split.
	 */
	private static final String DEFAULT_APPID = "bos";
	
	private static Log log = LogFactory.getLog("kd.bos.schedule.executor.ExecutorService");
	
	private static Method getInstanceHostIpPort = null;
	
	/**
	 * Looks up LivingServiceUtils.getInstanceHostIpPort(String) by reflection and caches it after
	 * the first success; if the class or method is missing, the error is logged and null returned,
	 * and each later call tries again.
	 */
	private static Method getInstanceHostIpPort() {
		if(getInstanceHostIpPort != null)
			return getInstanceHostIpPort;
		Class<?> livingServiceUtilsCls;
		try {
			livingServiceUtilsCls = Class.forName("kd.bos.monitor.service.LivingServiceUtils");
			getInstanceHostIpPort = livingServiceUtilsCls.getMethod("getInstanceHostIpPort", String.class);
		} catch (Throwable e) {
			log.error("Schedule***ClearUpTask error",e);
		}
		return getInstanceHostIpPort;
	}

	@Deprecated
	protected Map<MessageType, List<MessageHandler>> messageHandlePool = new EnumMap<MessageType, List<MessageHandler>>(MessageType.class);

	@Deprecated
	protected Map<MessageType, List<Class<? extends MessageHandler>>> messageHandleClassPool = new EnumMap<MessageType, List<Class<? extends MessageHandler>>>(MessageType.class);

	/**
	 * Handler instances keyed by message type; only the first registration per type is kept.
	 */
	private Map<MessageType, MessageHandler> messageHandles = new EnumMap<MessageType, MessageHandler>(MessageType.class);

	/**
	 * Handler classes keyed by message type; getMessageHandler builds a new instance from the
	 * class on every call.
	 */
	private Map<MessageType, Class<? extends MessageHandler>> messageHandleClasss = new EnumMap<MessageType, Class<? extends MessageHandler>>(MessageType.class);

	/**
	 * Serialises prepareToCustomerMessage so watcher start and pool creation for a type do not
	 * interleave.
	 */
	protected ReentrantLock lock = new ReentrantLock();

	private static String SEPARATOR = "/";
	
	/**
	 * Set in start(); getInstance() returns null until then.
	 */
	private static ExecutorService instance = null;

	/**
	 * Static, so the wrapper chosen by the most recently constructed ExecutorService is the one
	 * every instance uses.
	 */
	private static ExecutorServiceWrapper serviceWrapper = null;

	public static ExecutorService getInstance() {
		return instance;
	}

	public ExecutorService() {
		// The choice between the ZooKeeper and Redis wrappers is fixed when the object is built,
		// by whether ZooKeeper is supported.
		if (ZkConfig.isSupportZk()) {
			// 非redis
			serviceWrapper = new ZkExecutorServiceWrapper(this);
		} else {
			// redis模式
			serviceWrapper = new RedisExecutorServiceWrapper(this);
		}

		log.info("Schedule***ExecutorService create ! classname : {}", serviceWrapper.getName());
	}

	@Override
	public String getName() {
		return "executor service";
	}

	@Override
	protected ObjectFactory createObjectFactory(String messageMode) {
		// Mode names are compared ignoring case; "ZooKeeper" is logged as no longer supported and
		// then served by the same MQ factory as "MQ", and any other mode yields null.
		if (messageMode.equalsIgnoreCase("ZooKeeper")) {
			log.error("Schedule***现在已经不支持消息模式为ZooKeeper!!!!!!!!");
			MQObjectFactory mqObjectFactory = new MQObjectFactory();
			mqObjectFactory.setExecutor(this);
			return mqObjectFactory;
		} else if (messageMode.equalsIgnoreCase("MQ")) {
			MQObjectFactory mqObjectFactory = new MQObjectFactory();
			mqObjectFactory.setExecutor(this);
			return mqObjectFactory;
		} else {
			return null;
		}
	}
	
	

	/**
	 * registered marks that the watcher and handlers were set up; startService is true from
	 * start() until stop() and keeps the daemon loop running.
	 */
	private AtomicBoolean registered = new AtomicBoolean(false);
	private AtomicBoolean startService = new AtomicBoolean(false);

	@Override
	public void start() {
		// Set first, so getInstance() returns this object from here on, including during
		// super.start().
		instance = this;
		super.start();
		// Must be true before the daemon thread starts, or its loop would end at once.
		startService.set(true);
		if (startExecutorNode()) {
			registerWorkConsumer();
		}
		//有可能客户一开始禁掉线程池不部署调度服务，后面再打开。总里来说为了适应现场的变更
		startDaemonThread();
	}
	
	/**
	 * Starts the message watcher for the logical run-server name, then registers handlers and
	 * server info. A failure there is only logged, and registered becomes true either way, so the
	 * daemon thread will not try again.
	 */
	private void registerWorkConsumer() {
		// 放到job中的server名称使用逻辑服务名
		String executorServerName = AbstractService.getRunServerName();
		log.info("Schedule***Executor server name is "+executorServerName);
		MessageWatcher mw = objectFactory.getMessageWatcher();
		mw.setRunAt(executorServerName);
		try {
		    mw.start();
		    register();
		} catch (Exception e) {
		    log.error(e);
		}
		registered.set(true);

		// 标记工作进程的开始
		isStart = true;
	}

	private void startDaemonThread() {
		Thread loadThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
			while (startService.get()) {
				// Self-check interval is in seconds; 5 gives 5,000,000,000 ns. The loop sleeps
				// first, so the first retry comes one interval after start; a stop during the
				// sleep ends it.
				long sleepTime = ZkConfig.getSelfCheck() * 1000_000_000L;
				LockSupport.parkNanos(sleepTime);
				// All three conditions must hold; startExecutorNode re-reads the deploy mode and
				// system properties on each pass, so a node that was disabled at start can be
				// registered later.
				if (startService.get() && !registered.get() && startExecutorNode()) {
					registerWorkConsumer();
				}
				
			}

		}));
		// Daemon, so it does not keep the JVM alive; an uncaught error is logged and ends the
		// thread.
		loadThread.setDaemon(true);
		loadThread.setName("BOSSchedule-ExecutorServiceDaemo");
		loadThread.setUncaughtExceptionHandler(
				(Thread t, Throwable e) -> log.error("Schedule***executorservice.daemon thread error ", e));
		loadThread.start();
	}

	/**
	 * Builds one ZooKeeper path per account and app id, of the form
	 * jobRoot/accountId/appId/serverName, and attaches a new listener to each, skipping pairs
	 * where either id is blank; two accounts with app ids {"bos"} give two paths.
	 */
	private void registerBroadcastConsumer(String executorServerName) throws IOException {

		String[] appIds;
		if (Instance.isAppSplit()) {
			appIds = Instance.getAppIds();
		} else {
			appIds = new String[] { DEFAULT_APPID };
		}

		List<String> paths = new ArrayList<>();
		List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
		// The paths use ZkConfig's executor server name; the executorServerName argument appears
		// only in the log line.
		String serverName = ZkConfig.getExecutorServerName();
		// 为该executor服务器注册广播监听器
		for (Account account : accounts) {
			String accountId = account.getAccountId();
			for (String appId : appIds) {
				if (StringUtils.isNotBlank(accountId) && StringUtils.isNotBlank(appId)) {
					String broadcastPath = ZkConfig.getJobRootPath() + SEPARATOR + accountId + SEPARATOR + appId + SEPARATOR + serverName;
					paths.add(broadcastPath);
					BroadcastMessageCustomer broadcastMessageCustomer = new BroadcastMessageCustomer();
					broadcastMessageCustomer.addBroadcastListener(broadcastPath);
				}
			}
		}

		log.info("Schedule***Executor server: " + executorServerName + "注册监听：" + StringUtils.join(paths.toArray(), ","));
	}
	/**
	 * Returns false for the DISABLE or SCHEDULE_NODE deploy modes, when the Schedule.disableToWork
	 * system property is true, or when the node hosts only the "qing" app and
	 * Schedule.executor.qingnode.defaultstart is not true; otherwise true.
	 */
	private boolean startExecutorNode() {

		if (ZkConfig.getDeployMode() == ScheduleDeployMode.DISABLE
				|| ZkConfig.getDeployMode() == ScheduleDeployMode.SCHEDULE_NODE) {
			log.info("Schedule***当前节点不启用worker，deploymode = " + ZkConfig.getDeployMode());
			return false;
		}

		if (Boolean.getBoolean("Schedule.disableToWork")) {
			log.info("Schedule***当前节点禁用所有调度服务");
			return false;
		}

		boolean qingNodeStart = Boolean.parseBoolean(System.getProperty("Schedule.executor.qingnode.defaultstart", "false"));
		String[] appIds = Instance.getAppIds();
		// App ids {"qing"} with the property unset give false; {"qing","bos"} or a null array pass
		// this check.
		if (!qingNodeStart && appIds != null && appIds.length == 1 && "qing".equalsIgnoreCase(appIds[0])) {
			log.info("Schedule***轻分析节点默认不启用调度");
			return false;
		}

		return true;
	}

	@Override
	public void stop() {
		// Cleared first so the daemon loop stops retrying; the watcher and server node are cleaned
		// up only if registration happened.
		startService.set(false);
		if (registered.get()) {
			objectFactory.getMessageWatcher().stop();
			zkStore.delete(ZkConfig.getExecutorServerPath() + SEPARATOR + ZkConfig.getExecutorServerName());
			registered.set(false);
		}
		super.stop();
	}

	/**
	 * 注册消息处理器并登记执行服务器信息
	 */
	private void register() {
		// Each registration is tried on its own so one failure does not block the rest; the error
		// messages collected here go out with the server info and mark it as not started.
		List<String> expMessages = new ArrayList<>(8);
		try{
			// REALTIMEJOB and BIZJOB share the BizJobHandler class, but each type gets its own
			// pool and instances.
			registHandler(MessageType.REALTIMEJOB, BizJobHandler.class);
		}catch (Throwable t){
			expMessages.add(t.getMessage());
			log.error("Schedule***Executor regiestExp 启动失败",t);
		}

		try{
			registHandler(MessageType.BIZJOB, BizJobHandler.class);
		}catch (Throwable t){
			expMessages.add(t.getMessage());
			log.error("Schedule***Executor regiestExp 启动失败",t);
		}

		try{
			registHandler(MessageType.BROADCASTJOB, BroadcastJobHandler.class);
			// Broadcast listeners on ZooKeeper paths are set up only in ZooKeeper message mode; a
			// failure there is recorded in the same entry as the BROADCASTJOB registration.
			if ("ZooKeeper".equalsIgnoreCase(ZkConfig.getMessageMode())){
				registerBroadcastConsumer(AbstractService.getRunServerName());
			}
		}catch (Throwable t){
			expMessages.add(t.getMessage());
			log.error("Schedule***Executor regiestExp 启动失败",t);
		}
		
		try{
			//工作流执行器
			@SuppressWarnings("unchecked")
			Class<MessageHandler> jobHandlerClazz = (Class<MessageHandler>)Class.forName("kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler");
			MessageHandler handler = jobHandlerClazz.newInstance();

			registHandler(MessageType.WorkFlowJOB, handler);
		}catch (Throwable t){
			expMessages.add(t.getMessage());
			log.error("Schedule***Executor regiestExp 启动失败",t);
		}

		// 登记执行服务信息
		ExecutorServerInfo executorServerInfo = getExeServerInfo(expMessages).toExecutorServerInfo();
		serviceWrapper.register(executorServerInfo);

		log.info("Schedule***executor Server [{}] register is successful!", serviceWrapper.getName());
	}

	// 执行服务器信息
	private ExecutorServerStatistic getExeServerInfo(List<String> expMessages) {
		// Builds the record with a new random id and the current time as its start time, and puts
		// the host, instance, RPC address and app-related settings into the detail map.
		String serverName = ZkConfig.getExecutorServerName();
		ExecutorServerStatistic exeServerInfo = new ExecutorServerStatistic();
		exeServerInfo.setId(UUID.randomUUID().toString());
		exeServerInfo.setName(serverName);
		exeServerInfo.setStartTime(System.currentTimeMillis());
		Map<String, String> detail = new HashMap<>();
		String[] appIds = Instance.getAppIds();
		detail.put("host", ZkConfig.getHostIpAddress());
		detail.put("instanceid", Instance.getInstanceId());
		// 获取rpc地址失败时使用本机ip
		try {
			// If the reflective method was not found, invoking null throws and the catch falls
			// back to the host IP; a null or empty result leaves rpcIpPort unset.
			String masterRpcIpPort = (String)getInstanceHostIpPort().invoke(null,Instance.getInstanceId());
			if(!StringUtils.isEmpty(masterRpcIpPort)) {
				detail.put("rpcIpPort", masterRpcIpPort);
			}
		} catch (Throwable t) {
			log.warn("Schedule***getInstanceHostIpPort error",t);
			detail.put("rpcIpPort", ZkConfig.getHostIpAddress());
		}
		// A null app id array is stored as an empty JSON list.
		if (appIds == null) {
			detail.put("appids", SerializationUtils.toJsonString(Collections.emptyList()));
		} else {
			detail.put("appids", SerializationUtils.toJsonString(Arrays.asList(appIds)));
		}

		detail.put("appsplit", String.valueOf(Instance.isAppSplit()));
		detail.put("electionserver", ZkConfig.getHosts());
		detail.put("curAppGroup", AppGroup.getCurAppGroup());
		detail.put("AccessJobMsgType", SerializationUtils.toJsonString(ZkConfig.getAccessJobMsgType()));
		if (!expMessages.isEmpty()) {
			exeServerInfo.setStarted(false);
			// singletonList wraps the whole list, so two messages a and b are stored as "[[a,
			// b]]".
			detail.put("exception", String.valueOf(Collections.singletonList(expMessages)));
		}

		exeServerInfo.setDetail(detail);
		return exeServerInfo;
	}

	/**
	 * 当handler有注册的时候才去监听对应的类型的消息
	 * 
	 * @param messageType
	 */
	private void prepareToCustomerMessage(MessageType messageType) {

		try {
			// Under the lock, the watcher is started and the pool created only if the type is in
			// the configured accepted set; otherwise this only warns, and the handler stays in its
			// map.
			lock.lock();
			log.info("Schedule***开始注册消费");

			if (ZkConfig.getAccessJobMsgType().contains(messageType)) {
				log.info("Schedule***创建消息类型：" + messageType.name() + "的消费者和对应的线程池");
				objectFactory.getMessageWatcher().startToWatchMessage(messageType);
				// Creates the type's pool up front; processMessage fetches it again for each
				// message.
				getThreadPool(messageType);
			} else {
				log.warn("Schedule***配置中不支持这种类型的消息,请检查");
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void registHandler(MessageType messageType, MessageHandler handler) {
		// 禁用所有调度服务直接检测到没有服务启动直接返回
		log.info("Schedule***handler在执行中注册：" + handler.getClass().getSimpleName());
		// Skipped entirely on a node that may not work, so nothing is stored and no watcher
		// starts.
		if (!startExecutorNode()) {
			log.info("Schedule***当前节点不启用调度，禁止注册handler");
			return;
		}
		handler.setObjectFactory(objectFactory);
		// A second handler for a type already present is dropped, and the watcher is started only
		// on the first registration.
		if (!messageHandles.containsKey(messageType)) {
			messageHandles.put(messageType, handler);
			prepareToCustomerMessage(messageType);
		}
	}

	@Override
	public void unRegistHandler(MessageType messageType, MessageHandler handler) {
		// Removes whatever instance is stored for the type, whichever handler is passed.
		messageHandles.remove(messageType);
	}

	@Override
	public void registHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		log.info("Schedule***handler在执行中注册：" + handlerClass.getSimpleName());
		if (!startExecutorNode()) {
			log.info("Schedule***当前节点不启用调度，禁止注册handler");
			return;
		}

		if (!messageHandleClasss.containsKey(messageType)) {
			messageHandleClasss.put(messageType, handlerClass);
			prepareToCustomerMessage(messageType);
		}
	}

	@Override
	public void unRegistHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		// Removes the stored class for the type, whichever class is passed.
		messageHandleClasss.remove(messageType);
	}

	/**
	 * Returns at most two handlers: a new instance of the registered class first, then the
	 * registered instance. If creating the instance fails, the error is logged and that handler is
	 * left out, so the list can be empty.
	 */
	public List<MessageHandler> getMessageHandler(MessageType messageType) {
		List<MessageHandler> handlerList = new ArrayList<>();
		Class<? extends MessageHandler> clazz = messageHandleClasss.get(messageType);
		if (clazz != null) {
			try {
				handlerList.add(TypesContainer.createInstance(clazz));
			} catch (Exception e) {
				log.error(e);
			}
		}
		if(messageHandles.get(messageType)!=null) {
			handlerList.add(messageHandles.get(messageType));
		}
		return handlerList;
	}

	@Override
	public void processMessage(MessageInfo message, MessageAcker acker){

		//handler现在使用一个类型，不存在则没有注册对应的handler，提示
		List<MessageHandler> messageHandlers = getMessageHandler(message.getMessageType());
		// With no handler, the message is denied and reported only when an acker is present;
		// without one it is just logged and dropped.
		if (messageHandlers.isEmpty()) {
			log.error("Schedule***没有注册对应的handler,无法处理这个类型的消息:{}", message);
			if (acker != null) {
				acker.deny(message.getMessageMQId());
				SchObservableCollectData.collectData(message.getTenantId(),message.getAccountId(),"Client","haveNoMessageHandlers",message);
			}
			return;
		}
		
		//这里处理一个集团的消息，有可能配置了多个消息处理对象，这里需要对消息处理对象遍历然后借助线程池去执行。
		//处理对象不一定是一个
		for(MessageHandler handler : messageHandlers){
		    JobProcessor jobProc = new JobProcessor();
		    jobProc.setObjectFactory(getObjectFactory());
		    jobProc.setHandler(handler);
		    jobProc.setMessage(message);
		    jobProc.setAcker(acker);
    		//如果是广播任务，为本次执行生成任务id
    		if (message.getMessageType() == MessageType.BROADCASTJOB) {
    			message.setTaskId(genenateTaskId(message.fetchJobInfo()));
    		} 
    		
    		SchThreadPoolWrapper executorPool = getThreadPool(message.getMessageType());
    		executorPool.execute(jobProc);
		}
	}

	private void MessageTimeout(MessageInfo message) {
		MessageInfo messageTimeout = MessageCreator.createStatusMessage(message, "TIMEOUT", null);
		messageTimeout.setTarget(ZkConfig.getExecutorServerName());
		ExecutorService.getInstance().getObjectFactory().getMessageSender().send(messageTimeout);

	}

	/**
	 * 生成TaskId,taskId是跟一次job的执行相对应
	 */
	private String genenateTaskId(JobInfo jobInfo) {
		
		//如果已经声生成过,直接返回,这主要是为了解决如果是广播任务,
		//到一台机器启动一个任务，而不是像普通任务那样，只能发送的Client上启动任务
		boolean isBroadcast = jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST;
		// The condition reduces to "broadcast routing, or no task id yet". SHARDINGBROADCAST jobs
		// get a new id from DB.genLongId("T_SCH_TASK") on every call, while other jobs keep any id
		// they already have.
		if ((jobInfo.getTaskId() == null && !isBroadcast) || isBroadcast) {
			jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
		}

		return jobInfo.getTaskId();
	}

	/**
	 * Returns the zkStore field held by AbstractService.
	 */
	public ActiveKeyValueStore getStore() {
		return this.zkStore;
	}
	
	
}
