// Stand-in for the HR base app's MQ consumer base: the host hands each message to consumeMessage.
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {

    public abstract void consumeMessage(Object msg, String msgId, boolean resend, MessageAcker acker);
}
