/*
 * KDTX service registered by TaxDataBasicBatchListener: on commit it lets the listener run
 * (recounts the source references of the tax personnel rows).
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;

public class TaxDataBasicBatchListenerService extends BatchListenerService {

    @Override
    protected TaxTaskGuideOpBatchListener listener() {
        return new TaxDataBasicBatchListener();
    }
}
