// The host's part, played in production by the platform that loads the executor: starts the executor service,
// sends each MessageInfo JSON line of standard input with its MessageSender, and stops once everything has run.
package demo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.message.ReadyTasks;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.message.mq.MQObjectFactory;

public class ExecutorMain {
	public static void main(String[] args) throws Exception {
		ExecutorService service = new ExecutorService();
		service.start();
		MessageSender sender = service.getObjectFactory().getMessageSender();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Blank lines are skipped; every other line must parse as one MessageInfo JSON object.
			if (!line.isBlank()) {
				sender.send(JSON.parseObject(line, MessageInfo.class));
			}
		}
		// Stopping right after the last send could cut off messages still queued or running. The
		// cast fails unless the factory is an MQObjectFactory.
		waitUntilIdle((MQObjectFactory) service.getObjectFactory());
		service.stop();
	}

	/** Waits until nothing is queued, ready or running for two seconds in a row. */
	private static void waitUntilIdle(MQObjectFactory mq) throws InterruptedException {
		// Four idle checks 500 ms apart make the two seconds; any busy check sets the count back
		// to zero.
		for (int quiet = 0; quiet < 4;) {
			Thread.sleep(500);
			boolean idle = mq.pending() == 0;
			for (MessageType type : MessageType.values()) {
				idle &= ReadyTasks.getInstance(type).size() == 0 && RunningTasks.getInstance(type).size() == 0;
			}
			quiet = idle ? quiet + 1 : 0;
		}
	}
}
