// Stand-in for the host platform's message acknowledger: a consumer confirms a message by id.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String msgId);
}
