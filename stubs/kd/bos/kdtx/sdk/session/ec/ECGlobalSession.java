// Stand-in for the host's distributed-transaction (KDTX) session: a registered service runs when the transaction commits.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ServiceLoader;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.ECService;
import kd.bos.kdtx.common.Param;

public class ECGlobalSession {

    /** The session is the caller's transaction: what register records runs when that commits. */
    public static void begin(String scenesCode) {
    }

    public static void begin(String scenesCode, DBRoute route) {
        begin(scenesCode);
    }

    public static void register(String cloud, String app, String service, Param param, String key) {
        ECService target = null;
        for (ECService candidate : ServiceLoader.load(ECService.class)) {
            if (candidate.getClass().getSimpleName().equals(service)) {
                target = candidate;
            }
        }
        if (target == null) {
            throw new IllegalStateException("No KDTX service " + cloud + "/" + app + "/" + service + " for " + key);
        }
        ECService found = target;
        TX.onCommit(() -> {
            try (TXHandle tx = TX.requiresNew()) {
                found.execute(param);
            }
        });
    }
}
