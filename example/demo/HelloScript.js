// A sample KS task: greets the job's "name" param and counts its letters.
var taskId;
new Packages.kd.bos.schedule.api.Task({
	setTaskId: function (id) { taskId = id; },
	setMessageHandle: function (handler) {},
	execute: function (rc, params) {
		var name = String(params.get("name"));
		java.lang.System.out.println("HelloScript task " + taskId + ": hello " + name + ", " + name.length + " letters");
	}
});
