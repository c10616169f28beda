// A test KS task: records twice its "value" param.
var id;
new Packages.kd.bos.schedule.api.Task({
	setTaskId: function (taskId) { id = taskId; },
	setMessageHandle: function (handler) {},
	execute: function (rc, params) {
		Packages.kd.bos.schedule.executor.RecordingTask.runs.add(id + " ks " + params.get("value") * 2);
	}
});
