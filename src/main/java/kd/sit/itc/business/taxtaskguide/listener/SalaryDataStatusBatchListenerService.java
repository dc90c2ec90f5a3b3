/*
 * KDTX service registered by SalaryDataStatusBatchListener: on commit it lets the listener run
 * (publishes the source rows' status changes).
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;

public class SalaryDataStatusBatchListenerService extends BatchListenerService {

    @Override
    protected TaxTaskGuideOpBatchListener listener() {
        return new SalaryDataStatusBatchListener();
    }
}
