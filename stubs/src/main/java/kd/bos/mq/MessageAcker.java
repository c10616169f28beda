// Stand-in for the platform MQ's acknowledgement: ack drops a delivery, deny hands it back for redelivery.
package kd.bos.mq;

public interface MessageAcker {
	void ack(String messageId);

	void deny(String messageId);
}
