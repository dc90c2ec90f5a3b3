/*
 * Dispatches tax task guide operations to their listeners. ServiceLoader discovers every batch
 * listener and operation listener once, when the class initializes, and each list is sorted by
 * ascending priority. After an operation, the caller's arguments are serialized to Base64 into one
 * CommonParam. Every listener whose match accepts the operation record then registers with the
 * distributed transaction session under its own key. The five-argument afterOperation first begins
 * the session for a scene inside a new transaction, then dispatches.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.api.TaxTaskGuideOpListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxTaskGuideOpListenerFactory {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideOpListenerFactory.class);
    /**
     * The KDTX_S_ keys are the ones the listeners pass to ECGlobalSession.register; the rest are
     * plain service or scene codes.
     */
    public static final String KDTX_ITC_SAVETAXDATA = "itc_savetaxdata";
    public static final String KDTX_ITC_RAWDATAREFER = "itc_rawdatarefer";
    public static final String KDTX_ITC_ROLLBACKRAWDATAREFER = "itc_rollbackrawdatarefer";
    public static final String KDTX_S_ITC_TAXDATA_LOCKSTATUS = "itc_taxdata_lockstatus";
    public static final String KDTX_S_ITC_TAXDATA_SALARYDATASTATUS = "itc_taxdata_salarydatastatus";
    public static final String KDTX_S_ITC_TAXDATA_TAXDATABASIC = "itc_taxdata_taxdatabasic";
    public static final String KDTX_S_ITC_TAXDATA_TAXTASKSTATUS = "itc_taxdata_taxtaskstatus";
    public static final String KDTX_ITC_RAWDATAREFER_END = "itc_rawdatarefer_end";
    public static final String KDTX_ITC_ROLLBACKRAWDATAREFER_END = "itc_rollbackrawdatarefer_end";
    public static final String KDTX_S_ITC_TAXDATA_TAXDATASRCSTATUS = "itc_taxdata_taxdatasrcstatus";

    public static final String KDTX_ITC_FEEDBACK = "itc_taxdatafeedback";
    public static final String KDTX_ITC_ROLLBACKFEEDBACK = "itc_rollbacktaxdatafeedback";


    /**
     * Both lists are filled and sorted in the static initializer, which completes before any
     * static method here runs. They are only iterated afterwards.
     */
    private static final List<TaxTaskGuideOpBatchListener> BATCH_LISTENERS = new ArrayList<>(10);
    private static final List<TaxTaskGuideOpListener> OP_LISTENERS = new ArrayList<>(10);

    private TaxTaskGuideOpListenerFactory() {
    }

    static {
        ServiceLoader<TaxTaskGuideOpBatchListener> loadBatch = ServiceLoader.load(TaxTaskGuideOpBatchListener.class);

        for(Iterator<TaxTaskGuideOpBatchListener> iteratorBatch = loadBatch.iterator(); iteratorBatch.hasNext();) {
            BATCH_LISTENERS.add(iteratorBatch.next());
        }

        ServiceLoader<TaxTaskGuideOpListener> loadOp = ServiceLoader.load(TaxTaskGuideOpListener.class);

        for(Iterator<TaxTaskGuideOpListener> iteratorOp = loadOp.iterator(); iteratorOp.hasNext();) {
            OP_LISTENERS.add(iteratorOp.next());
        }

        // The sort is ascending, so a listener returning 10 registers before one returning 10000.
        // List.sort is stable, so equal priorities keep their ServiceLoader order.
        BATCH_LISTENERS.sort(Comparator.comparingInt(TaxTaskGuideOpBatchListener::priority));
        OP_LISTENERS.sort(Comparator.comparingInt(TaxTaskGuideOpListener::priority));
    }

    public static void afterBatchOperation(BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        CommonParam param = new CommonParam();
        // Each argument is serialized once, and the same param is given to every matching
        // listener. Registration therefore carries serialized values, not live objects, and every
        // argument must be serializable.
        param.put("data", SerializationUtils.serializeToBase64(data));
        param.put("srcDataMap", SerializationUtils.serializeToBase64(srcDataMap));
        param.put("taxTaskOpRecord", SerializationUtils.serializeToBase64(taxTaskOpRecord));
        param.put("taxTaskEntity", SerializationUtils.serializeToBase64(taxTaskEntity));
        param.put("caseInfo", SerializationUtils.serializeToBase64(caseInfo));


        // Listeners are tried in priority order. One that fails to register is logged and its
        // exception rethrown, so the caller's transaction is rolled back.
        for (TaxTaskGuideOpBatchListener listener : BATCH_LISTENERS) {
            if(!listener.match(taxTaskOpRecord)) {
                continue;
            }

            try {
                listener.registerKDTX(param);
            } catch (Exception e) {
                LOGGER.warn("Error occurs when TaxTaskGuideOpListenerFactory.afterBatchOperation", e);
                throw e;
            }
        }
    }

    public static void afterOperation(BatchResult<?> finalResult, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String scenesCode) {
        // The session for scenesCode is begun inside the new transaction before any listener
        // registers.
        try (TXHandle tx = TX.requiresNew()){
            try {
                ECGlobalSession.begin(scenesCode, new DBRoute("swc"));
                afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
            } catch (Exception e) {
                // Rollback is marked and the exception rethrown so the caller sees it; registration
                // errors inside the loop are logged there and rethrown to this handler.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Same flow as the batch dispatch but without srcDataMap, applied to the operation listeners.
     */
    public static void afterOperation(BatchResult<?> data, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        CommonParam param = new CommonParam();
        param.put("data", SerializationUtils.serializeToBase64(data));
        param.put("taxTaskOpRecord", SerializationUtils.serializeToBase64(taxTaskOpRecord));
        param.put("taxTaskEntity", SerializationUtils.serializeToBase64(taxTaskEntity));
        param.put("caseInfo", SerializationUtils.serializeToBase64(caseInfo));

        for (TaxTaskGuideOpListener listener : OP_LISTENERS) {
            if(!listener.match(taxTaskOpRecord)) {
                continue;
            }

            try {
                listener.registerKDTX(param);
            } catch (Exception e) {
                LOGGER.warn("Error occurs when TaxTaskGuideOpListenerFactory.afterDoOperation", e);
                throw e;
            }
        }
    }

}
