/*
 * Creates tax tasks for a tax period from the enabled, approved current tax task templates that
 * cover any of the given tax units. The method validates its inputs and loads the matching
 * templates. It runs TaxTaskNewSheduleTask once per template with one shared params map, then
 * reads the created task ids back from that map. The result is a map with success, message and, on
 * success, data.
 */
package kd.sit.itc.business.taxtasktpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.task.TaxTaskNewSheduleTask;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

public class TaxTaskTplServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskTplServiceHelper.class);

    public static final Map<String, Object> creteTaxTaskByTaxTpl(
            Long taxPeriodId, Collection<Long> taxUnitIds, String taxTaskType) {
        LOGGER.info("kd.sit.itc.business.taxtasktpl.TaxTaskTplServiceHelper - taxPeriodId : {}", taxPeriodId);

        Map<String, Object> resultMap = new HashMap<>(8);
        // The result starts as a failure; every early return below only overrides message.
        resultMap.put("success", Boolean.FALSE);
        resultMap.put("message", "invoke microservice itc ITaxTaskService fail. ");

        if (null == taxPeriodId) {
            String msg = ResManager.loadKDString("接口入参个税期间为空。",
                    "TaxTaskTplServiceHelper_0", "sit-itc-business", new Object[0]);
            resultMap.put("message", msg);
            return resultMap;
        }

        if (CollectionUtils.isEmpty(taxUnitIds)) {
            String msg = ResManager.loadKDString("接口入参纳税单位集合为空。",
                    "TaxTaskTplServiceHelper_1", "sit-itc-business", new Object[0]);
            resultMap.put("message", msg);
            return resultMap;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtasktpl");

        QFilter qFilter = BaseDataHisHelper.getHisCurrFilter();
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        // The task type narrows the query only when it equals the LOCAL_CAL or TAX_IMPORT code. A
        // null or any other value adds no task type condition, so templates of every type match.
        if (SITStringUtils.equals(TaxTaskTypeEnum.LOCAL_CAL.getCode(), taxTaskType)) {
            qFilter.and(new QFilter("taxtasktype", "=", TaxTaskTypeEnum.LOCAL_CAL.getCode()));
        } else if (SITStringUtils.equals(TaxTaskTypeEnum.TAX_IMPORT.getCode(), taxTaskType)) {
            qFilter.and(new QFilter("taxtasktype", "=", TaxTaskTypeEnum.TAX_IMPORT.getCode()));
        }
        qFilter.and(new QFilter("datastatus", "=", DataStatusEnum.EFFECTING.getCode()));
        qFilter.and("taxtasktplunitent.taxunit.id", "in", taxUnitIds);

        DynamicObject[] tplDys = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        // No matching template means no task can be created, so the method returns failure before
        // any task is run.
        if (null == tplDys || tplDys.length == 0) {
            resultMap.put("message", "TaxTaskTpl is empty fail.");
            LOGGER.info("kd.sit.itc.business.taxtasktpl.TaxTaskTplServiceHelper TaxTaskTpl is empty fail.");
            return resultMap;
        }

        // One params map is passed to every executeBiz call, so whatever one run puts into it is
        // visible to the later runs and to the read after the loop.
        Map<String, Object> params = new HashMap<>(16);
        params.put("taxPeriodId", taxPeriodId);
        params.put("taxTaskCreateType", "CAL");
        for (DynamicObject tplDy : tplDys) {
            TaxTaskNewSheduleTask taxTaskNewSheduleTask = new TaxTaskNewSheduleTask();
            taxTaskNewSheduleTask.executeBiz(RequestContext.get(), params, tplDy.getLong("id"));
        }

        // Success depends only on taxTaskIds being present in params after all templates ran. Its
        // value is returned as data without being checked.
        Object taxTaskIds = params.get("taxTaskIds");
        if (null == taxTaskIds) {
            resultMap.put("message", "create TaxTask fail.");
        } else {
            resultMap.put("data", taxTaskIds);
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "");
        }
        return resultMap;

    }


}
