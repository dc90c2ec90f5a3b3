/*
 * Service helpers of the tax task guide page: it writes the operation record of a guide
 * operation, counts the selected personnel rows whose source data is introduced, adds the task,
 * tab and selection conditions to a list's filters, and loads the tax data rows to export.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 报税任务引导服务
 */
public class TaxTaskGuideServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideServiceHelper.class);

    /**
     * These are the tax data fields loaded for the export report. Fields missing from this list
     * are not on the returned rows.
     */
    private static final String TAX_DATA_FIELDS = "id,taxtask,yearmonth,taxfile,taxdatabasic,taxcategory,employment,employeevid,"
            + "status,bizstatus,entryentity,modifytime";

    private TaxTaskGuideServiceHelper() {
    }

    /**
     * 创建任务操作记录
     *
     * @param taxTaskEntity 个税任务
     * @param stepCaseInfo  步骤信息
     * @param opEnum        操作类型
     * @param result        操作结果，为空时不设置
     * @return the saved record, with its id
     */
    public static BaseResult<DynamicObject> createTaxTaskRecord(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                                TaxTaskGuideOpEnum opEnum, String result) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtaskrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        // The record is linked to the task by its id, and the operation is stored as its code.
        record.set("taxtask", taxTaskEntity.getId());
        record.set("optype", opEnum.getCode());
        // The step code is set only when step information is given.
        if (stepCaseInfo != null) {
            record.set("stepcode", stepCaseInfo.getStepCode());
        }
        if (result != null) {
            record.set("result", result);
        }
        // One timestamp is used for both showtime and createtime, so the two always match.
        Date now = new Date();
        record.set("showtime", now);
        record.set("createtime", now);
        // The creator is the current user of the request.
        record.set("creator", RequestContext.get().getCurrUserId());
        helper.saveOne(record);
        LOGGER.info("createTaxTaskRecord: task {}, optype {}, record {}", taxTaskEntity.getNumber(), opEnum.getCode(), record.getLong("id"));
        return BaseResult.success(record);
    }

    /**
     * 已引入原始数据的个税人员数量
     *
     * @param pks 个税人员id
     */
    public static int getIntroducedNum(Object[] pks) {
        // A null or empty id array gives 0 and runs no query.
        if (ArrayUtils.isEmpty(pks)) {
            return 0;
        }
        // Ids that match no row are simply not counted.
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id,srcrefnum",
                new QFilter[]{new QFilter("id", QCP.in, Arrays.asList(pks))});
        int num = 0;
        for (DynamicObject basic : basics) {
            String srcRefNum = basic.getString("srcrefnum");
            // A row counts only when srcrefnum is non-empty and is not the no-reference code. For
            // the values null, the no-reference code and any other code, the count is 1.
            if (StringUtils.isNotEmpty(srcRefNum) && !SrcRefNumEnums.NO_REF.getCode().equals(srcRefNum)) {
                num++;
            }
        }
        return num;
    }

    /**
     * 组装算薪数据过滤条件：任务、期间、有效数据、当前页签的所得项目、所选数据
     *
     * @param qFilters      过滤条件，原地追加
     * @param taxTaskEntity 个税任务
     * @param stepCaseInfo  步骤信息
     * @param ids           所选数据id，为空时不限制
     */
    public static void packageFiltersForData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] ids) {
        // Every list filter is tied to the task, to the task's year and month, and to rows whose
        // status is not E.
        qFilters.add(new QFilter("taxtask.id", QCP.equals, taxTaskEntity.getId()));
        qFilters.add(new QFilter("yearmonth", QCP.equals, taxTaskEntity.yearMonth()));
        qFilters.add(new QFilter("status", QCP.not_equals, "E"));
        // A tab value of null or 0 stands for no tax category, so all categories are shown.
        if (stepCaseInfo != null && stepCaseInfo.getTabValue() != null && stepCaseInfo.getTabValue() != 0L) {
            // 页签值为所得项目id
            qFilters.add(new QFilter("taxcategory.id", QCP.equals, stepCaseInfo.getTabValue()));
        }
        // With no ids selected, the filters are not narrowed to a selection.
        if (!ArrayUtils.isEmpty(ids)) {
            qFilters.add(new QFilter("id", QCP.in, Arrays.asList(ids)));
        }
    }

    /**
     * 加载导出报表的算薪数据
     */
    public static List<DynamicObject> loadTaxDataInExportReport(List<QFilter> qFilters, String orderBy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        // The order is applied only when orderBy is not empty; otherwise the default query order
        // is used.
        DynamicObject[] taxData = StringUtils.isEmpty(orderBy) ? helper.query(TAX_DATA_FIELDS, filters)
                : helper.query(TAX_DATA_FIELDS, filters, orderBy);
        // Arrays.asList returns a fixed-size list, so the rows are copied into an ArrayList that
        // the caller can add to and remove from.
        return new ArrayList<>(Arrays.asList(taxData));
    }
}
