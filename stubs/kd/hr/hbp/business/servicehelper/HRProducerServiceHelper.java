// Stand-in for the HR base app's MQ producer: published messages are kept in a static list that can be read back.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HRProducerServiceHelper {

    public record Published(String app, String topic, Object message) {
    }

    private static final List<Published> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    public static void publish(String app, String topic, Object message) {
        PUBLISHED.add(new Published(app, topic, message));
    }

    /** A copy of the messages published so far, in order. */
    public static List<Published> getPublished() {
        synchronized (PUBLISHED) {
            return new ArrayList<>(PUBLISHED);
        }
    }
}
