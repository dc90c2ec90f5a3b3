/*
 * Loads each selected tax file's tax calculation data and raw source data for the current tax task
 * and month, decides per file whether its raw data may be referenced, and writes the merged result
 * back. beforePrepareDataBatch sets the operation record and the withholding-unit permission set
 * that queryData and handleData later read, so it has to run first. queryData builds one
 * TaxCalUnit per file, with marker values in its extra params; handleData checks those markers,
 * then builds or updates the tax data and saves everything in one transaction.
 * afterHandleDataBatch then caches per-file outcomes in the page cache for the two
 * refer-all/refer-special operations.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.RefResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 税务助手，通用引用获取原始数据任务
 */
public class TaskGuideRawDataReferTask extends AssignMultiThreadTask<TaxCalUnit> {
    /**
     * Used only by queryData for the unit count and by handleData when a batch save fails.
     */
    private static final Log LOGGER = LogFactory.getLog(TaskGuideRawDataReferTask.class);

    protected static final String TAX_FILE_ID = "taxfile.id";

    protected static final String TAX_FILE = "taxfile";
    /**
     * 当前视图
     */
    protected final IFormView view;
    /**
     * 当前算税任务
     */
    protected final TaxTaskEntity taxTaskEntity;
    /**
     * 步骤信息
     */
    protected final TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * 操作类型
     */
    protected final TaxTaskGuideOpEnum opEnum;
    /**
     * 任务日志
     */
    protected DynamicObject taxTaskOpRecord;

    /**
     * 有权限的扣缴义务人id，超级用户为空
     */
    protected Set<Long> taxUnitIds;

    /**
     * Only keeps the arguments; the operation record and permission set stay null until
     * beforePrepareDataBatch fills them.
     */
    public TaskGuideRawDataReferTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    /**
     * Creates the operation record for this step, collects the current user's permitted
     * withholding units, and loads the task's tax item map; the record result is returned as the
     * preparation result.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The created record's data is stored below in taxTaskOpRecord, which handleData passes to
        // each category handler and to the listeners.
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        // Super users keep taxUnitIds null, which queryData reads as "no unit restriction".
        if (!SITPermissionServiceHelper.isSuperUser()) {
            //当前用户具有的服务人权限
            taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(),
                    "17/+CT1QBPNP", "itc_taxdata", "47150e89000000ac");
        }
        this.taxTaskOpRecord = taxTaskRecord.getData();
        //加载税目
        TaxTaskServiceHelper.loadTaxItemMap(taxTaskEntity);
        // Returned even when creation was not successful; the caller decides what that status
        // means.
        return taxTaskRecord;
    }

    /**
     * 查询数据
     *
     * @param type  额外参数
     * @param param 档案id
     * @return 待计算数据
     */
    @Override
    protected List<TaxCalUnit> queryData(String type, List<?> param) {
        // The flag is set for the whole query and always removed in the finally block, so it never
        // leaks to later work on this thread even if a query throws.
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            // 年期 和 任务 公共过滤条件
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxTaskEntity.yearMonth());
            // Basic and raw basic rows are limited to this task and month, and rows with status
            // "E" are excluded at every level.
            QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
            QFilter statusFilter =new QFilter("status", "!=", "E");
            // The param values are matched against both taxfile.id and taxfile.boid, so callers
            // may pass either id form.
            QFilter taxFileFilter =new QFilter(TAX_FILE_ID, "in", param);
            taxFileFilter = taxFileFilter.or(new QFilter("taxfile.boid", "in", param));
            QFilter taxUnitFilter;
            // With a permission set, only its units pass; with null, the "!= 0" filter lets any
            // row with a nonzero unit through.
            if(taxUnitIds !=null){//权限
                taxUnitFilter =new QFilter("taxunit.id", "in", taxUnitIds);
            }else {
                taxUnitFilter =new QFilter("taxunit.id", "!=", 0L);
            }
            StringBuilder queryProps = new StringBuilder();
            queryProps.append("taxfile.boid,id,taxfile.taxunit.id,employment,employeevid,taxfile,percre,empposorgrel,company,srcrefnum,declarestatus,preparestatus,status,");
            queryProps.append("yearmonth,taxtask.id,taxtask,calstatus,employment");
            HRBaseServiceHelper taxdatabasicsHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            // Basic rows are the anchor: only files with a basic row get a TaxCalUnit, and the
            // raw-data lookups below read this map by boid.
            DynamicObject[] taxDataBasics = taxdatabasicsHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter, taxUnitFilter}, "");
            // Keyed by taxfile.boid; if two basic rows share a boid, the later one replaces the
            // earlier unit.
            Map<Long, TaxCalUnit> taxCalUnitOfFile = Maps.newHashMapWithExpectedSize(param.size());

            List<Long> basicIds = Lists.newArrayListWithCapacity(param.size());
            for (DynamicObject taxDataBasic : taxDataBasics) {
                // Each unit also carries isLocalCal from the task and the tax file object, which
                // handleData reads for error messages and afterHandleDataBatch for the file id.
                long taxFileId = taxDataBasic.getLong("taxfile.boid");
                TaxCalUnit calUnit = new TaxCalUnit();
                calUnit.setExtraParam("isLocalCal", taxTaskEntity.isLocalCal());
                taxCalUnitOfFile.put(taxFileId, calUnit);
                calUnit.setTaxDataBasic(taxDataBasic);
                DynamicObject taxFile = taxDataBasic.getDynamicObject("taxfile");
                calUnit.setExtraParam(TAX_FILE, taxFile);
                basicIds.add(taxDataBasic.getLong("id"));
            }

            // Tax data is fetched only when basic rows exist, because its filter lists those basic
            // ids.
            if (!CollectionUtils.isEmpty(basicIds)) {
                queryProps.setLength(0);
                queryProps.append("entryentity,entryyearmonth,taxitem,itemvalue,calvalue,diffvalue,taxfile.boid,taxcategory,taxcategory.id,endoprecord.optype,reportoprecord.optype,employment,");
                queryProps.append("yearmonth,taxfile,taxdatabasic.id,status,refoprecord,exportoprecord,lockoprecord,importoprecord,feedbackoprecord,confirmoprecord,bizstatus,employeevid");
                HRBaseServiceHelper taxdataHelper = new HRBaseServiceHelper("itc_taxdata");
                // Each tax data row is attached to the unit of its file and adds its category id
                // to the unit's category set.
                DynamicObject[] taxData = taxdataHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, new QFilter("taxdatabasic.id", "in", basicIds), statusFilter}, "");
                for (DynamicObject taxDatum : taxData) {
                    long taxFileId = taxDatum.getLong("taxfile.boid");
                    long catId = taxDatum.getLong("taxcategory.id");
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    calUnit.addTaxData(taxDatum);
                    calUnit.addCatIds(catId);
                    // Within one row only one marker is set, sealed before declared; across rows a
                    // unit can carry both, and handleData checks hasEnd first.
                    if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("endoprecord.optype"))) {
                        //已封存
                        calUnit.setExtraParam("hasEnd", "1");
                    } else if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("reportoprecord.optype"))) {
                        //已申报
                        calUnit.setExtraParam("hasDeclare", "1");
                    }
                }
            }
            queryProps.setLength(0);
            queryProps.append("id,taxfile.boid,rawdatakey,taxfile.id,yearmonth,taxtask.id,status,rawcaltask.id,employeevid");
            HRBaseServiceHelper taxrawdatabasicHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
            // Sorted by create time, newest first, so raw basics are attached to each unit in that
            // order; this query is not limited by the permission filter.
            DynamicObject[] taxRawDataBasic = taxrawdatabasicHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter}, "createtime desc");
            List<Long> rawBasicIds = Lists.newArrayListWithCapacity(taxRawDataBasic.length);
            for (DynamicObject taxDatum : taxRawDataBasic) {
                long taxFileId = taxDatum.getLong("taxfile.boid");
                // The unit is looked up by boid and was created only from basic rows above, so a
                // raw basic whose file has no permitted basic row is skipped with its raw data.
                TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                if (calUnit == null) {
                    continue;
                }
                calUnit.addTaxRawDataBasic(taxDatum);
                rawBasicIds.add(taxDatum.getLong("id"));
            }

            // Raw data rows are fetched only for the raw basics found above.
            if (!CollectionUtils.isEmpty(rawBasicIds)) {
                QFilter basicFilter = new QFilter("taxdatabasic.id", "in", rawBasicIds);

                queryProps.setLength(0);
                queryProps.append("id,entryentity,entryyearmonth,originalValue,taxitem,datadirect,itemvalue,calvalue,diffvalue,taxfile.boid,taxcategory.id,bizstatus,taxfile,taxfile.boid,employment,");
                queryProps.append("refoprecord,exportoprecord,lockoprecord,importoprecord,feedbackoprecord,reportoprecord,confirmoprecord,endoprecord,status,taxdatabasic.rawdatakey,yearmonth,taxdatabasic.id,");
                queryProps.append("refoprecord.optype,exportoprecord.optype,lockoprecord.optype,importoprecord.optype,feedbackoprecord.optype,reportoprecord.optype,confirmoprecord.optype,endoprecord.optype,");
                queryProps.append("empposorgrel,taxtask,taxdata,employeevid,modifytime");
                HRBaseServiceHelper taxrawdataHelper = new HRBaseServiceHelper("itc_taxrawdata");
                DynamicObject[] taxRawData = taxrawdataHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, basicFilter, statusFilter}, "");
                for (DynamicObject taxRawDatum : taxRawData) {
                    long taxFileId = taxRawDatum.getLong("taxfile.boid");
                    long rawCatId = taxRawDatum.getLong("taxcategory.id");
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    calUnit.addTaxRawData(taxRawDatum);
                    calUnit.addCatIds(rawCatId);
                    // Any unlocked raw row sets hasUnLock; locked rows instead feed minStatus,
                    // which is only used when no row of the unit is unlocked.
                    if (!TaxTaskGuideOpEnum.isYes(taxRawDatum.getString("lockoprecord.optype"))) {
                        //未锁定
                        calUnit.setExtraParam("hasUnLock", "1");
                    } else {
                        String bizStatus = taxRawDatum.getString("bizstatus");
                        //最前方的状态
                        String minStatus = (String) calUnit.getExtraParam("minStatus");
                        // Status codes are compared as strings, so the lexicographically smallest
                        // bizstatus among locked rows is kept; the first one seen is always taken.
                        if (StringUtils.isEmpty(minStatus) || bizStatus.compareTo(minStatus) < 0) {
                            calUnit.setExtraParam("minStatus", bizStatus);
                        }
                    }
                }
            }
            // One entry per file that had a basic row, in HashMap order, not in param order.
            List<TaxCalUnit> calList = new ArrayList<>(taxCalUnitOfFile.values());
            LOGGER.info("queryData size:{}", calList.size());
            return calList;
        } finally {
            // Removes the flag set at the start of this method.
            GlobalParam.remove();
        }
    }

    /**
     * 业务处理数据批
     *
     * @param dataBatch 数据批次
     * @return {@link BatchResult}<{@link TaxCalUnit}>
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        // An empty batch returns at once as a successful result.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }
        // 过滤数据
        BatchResult<TaxCalUnit> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        // First pass sorts units into success or fail; units with neither tax category data nor
        // raw data are dropped silently, in neither list.
        for (TaxCalUnit taxCalUnit : dataList) {
            TaxDataWrapper taxData = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            boolean dataEmpty = taxData == null || CollectionUtils.isEmpty(taxData.getCategoryData());
            if (dataEmpty && CollectionUtils.isEmpty(srcDataMap)) {
                // 数据为空，忽略处理
                continue;
            }
            // The tax file's number, employee number and name fill the placeholders of every
            // failure message below.
            DynamicObject taxFile = (DynamicObject) taxCalUnit.getExtraParam(TAX_FILE);
            String taxFileNumber = taxFile.getString("number");
            String employeeEmpNumber = taxFile.getString("employee.empnumber");
            String employeeName = taxFile.getString("employee.name");
            //算薪数据不为空
            if (taxData != null) {
                // Existing tax data that is sealed or declared cannot be overwritten; the status
                // name is passed as the message argument.
                if (YesOrNoEnum.isYes((String) taxCalUnit.getExtraParam("hasEnd"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR,
                            taxFileNumber, employeeEmpNumber, employeeName, TaxDataBizStatusEnum.END.getI18nParamString());
                    continue;
                } else if (YesOrNoEnum.isYes((String) taxCalUnit.getExtraParam("hasDeclare"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR,
                            taxFileNumber, employeeEmpNumber, employeeName, TaxDataBizStatusEnum.DECLARE.getI18nParamString());
                    continue;
                }
            }
            //算薪数据不为空 且 检查申报标志，未申报人员记为失败
            if (taxData != null) {
                // When the task requires declaration, a file whose basic row does not have
                // declarestatus set to yes fails as not declared.
                boolean needDeclare = taxTaskEntity.isNeedDeclare();
                if (needDeclare && !YesOrNoEnum.isYes(taxData.getBasicData().getString("declarestatus"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.PERSON_NOT_DECLARE,
                            taxFileNumber, employeeEmpNumber, employeeName);
                    continue;
                }
            }

            // A unit with raw data succeeds only when at least one raw row is unlocked. When none
            // is, more than one raw group gives a raw-data status error; otherwise the error names
            // the earliest status kept in minStatus. A unit without raw data goes on to have its
            // tax data categories cleared.
            if (!CollectionUtils.isEmpty(srcDataMap) && !YesOrNoEnum.isYes((String) taxCalUnit.getExtraParam("hasUnLock"))) {
                //锁定
                if (srcDataMap.size() > 1) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_RAW_DATA_STATUS_ERROR,
                            taxFileNumber, employeeEmpNumber, employeeName);
                    continue;
                }

                // fromCode resolves the smallest locked bizstatus collected in queryData into its
                // status enum for the message.
                String minStatus = (String) taxCalUnit.getExtraParam("minStatus");
                TaxDataBizStatusEnum statusEnum = TaxDataBizStatusEnum.fromCode(minStatus);
                result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR,
                        taxFileNumber, employeeEmpNumber, employeeName, statusEnum.getI18nParamString());
                continue;
            }
            // Units passing every check go on to the save pass below.
            result.addSuccessResult(taxCalUnit);
        }
        //有效数据
        List<TaxCalUnit> successResult = result.getSuccessResult();
        // With no valid units nothing is saved and the filter result is returned as is.
        if (CollectionUtils.isEmpty(successResult)) {
            return result;
        }
        // 待保存的算薪数据及基础数据
        List<DynamicObject> oldList = new ArrayList<>(dataList.size()), newList = new ArrayList<>(dataList.size()), newBasicList = new ArrayList<>(dataList.size()), oldBasicList = new ArrayList<>(dataList.size());
        HRBaseServiceHelper dataBasicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size() >> 1));
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        List<DynamicObject> srcDataListAll = new ArrayList<>(dataList.size() * 4);
        List<DynamicObject> srcDataBasicListAll = new ArrayList<>(dataList.size() * 4);
        ORM ormBasic = ORM.create();
        // One id is reserved per batch entry; new basics are at most the successful units, so
        // index stays within the array.
        long[] ids = ormBasic.genLongIds("itc_taxdatabasic", dataList.size());
        int index = 0;
        //entryId -> rawdata List
        Map<Long, List<DynamicObject>> rawDataListMap = new HashMap<>(dataList.size());
        // Second pass: builds the missing tax data or reuses the existing one, merges raw values
        // into it, and links each category to its effective raw categories.
        for (TaxCalUnit taxCalUnit : successResult) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            Collection<TaxDataWrapper> srcValues = srcDataMap.values();
            Map<Long, DynamicObject> categoryData;
            // With no tax data yet, a new basic row is filled from the first raw group and set on
            // the unit, so later steps always have a wrapper.
            if (taxDataWrapper == null) {
                //生成算薪数据
                DynamicObject basicData = dataBasicServiceHelper.generateEmptyDynamicObject();
                basicData.set("id", ids[index++]);
                TaxDataServiceHelper.updateTaxDataBasicFromRawDataBasic(basicData, srcValues.iterator().next(), taxTaskEntity);
                taxDataWrapper = new TaxDataWrapper(basicData);
                categoryData = taxDataWrapper.getCategoryData();
                taxCalUnit.setTaxData(taxDataWrapper);
                newBasicList.add(basicData);
            } else {
                // Existing basics are always saved again. When no raw data is attached, every
                // category is set to status "E" and saved with the old tax data; no merge happens.
                oldBasicList.add(taxDataWrapper.getBasicData());
                categoryData = taxDataWrapper.getCategoryData();
                if (CollectionUtils.isEmpty(srcDataMap)) {
                    if (!CollectionUtils.isEmpty(categoryData)) {
                        categoryData.forEach((k, v) -> v.set("status", "E"));
                        oldList.addAll(categoryData.values());
                    }
                    continue;
                }
            }
            // The helper fills oldList, newList and srcDataListAll, which are saved in the
            // transaction below.
            TaxDataServiceHelper.updateTaxDataFromRawData(taxTaskEntity, taxDataWrapper, srcValues, oldList, newList, srcDataListAll, dataServiceHelper);

            for (TaxDataWrapper srcValue : srcValues) {
                srcDataBasicListAll.add(srcValue.getBasicData());
            }

            // calStatus records whether any category kept an effective source; multiStatus is
            // overwritten per category, so it reflects the last one that had sources.
            boolean calStatus = false, multiStatus = false;
            //按分类关联有效的原始数据
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                // The map key is the tax data category row id, and every category is registered,
                // even one that ends with an empty list; the listener receives this map.
                List<DynamicObject> srcEffect = new ArrayList<>(srcValues.size());
                rawDataListMap.put(entry.getValue().getLong("id"), srcEffect);
                for (TaxDataWrapper srcData : srcValues) {
                    DynamicObject category = srcData.getCategory(entry.getKey());
                    // A raw group counts for a category only if it has that category id and its
                    // row is not marked "E".
                    if (category != null && !"E".equals(category.get("status"))) {
                        srcEffect.add(category);
                    }
                }
                // A category with no effective raw source is marked "E" and gets no operation
                // handling.
                if (CollectionUtils.isEmpty(srcEffect)) {
                    entry.getValue().set("status", "E");
                    continue;
                }
                // The operation handler runs before the status rollback, and both use the same
                // effective raw category list.
                opEnum.handle(entry.getValue(), srcEffect, taxTaskOpRecord, taxTaskEntity);
                TaxDataBizStatusEnum.rollbackStatusFromRawData(entry.getValue(), srcEffect);
                calStatus = true;
                multiStatus = srcEffect.size() > 1;
            }
            // With no effective category, srcrefnum and calstatus are set to "0"; otherwise
            // srcrefnum becomes "2" for more than one source, else "1".
            if (!calStatus) {
                taxDataWrapper.setBasicProp("srcrefnum", SrcRefNumEnums.NO_REF.getCode());
                taxDataWrapper.setBasicProp("calstatus", YesOrNoEnum.NO.getCode());
            } else {
                taxDataWrapper.setBasicProp("srcrefnum", multiStatus ? "2" : "1");
            }
        }
        // 在同一事务中保存数据
        TXHandle required = TX.required();
        // All lists are saved, then the batch listener runs, inside one transaction; an exception
        // in any step rolls back the whole batch.
        try {
            // Starts the global session named itc_rawdatarefer for these saves.
            ECGlobalSession.begin(TaxTaskGuideOpListenerFactory.KDTX_ITC_RAWDATAREFER);
            if (!CollectionUtils.isEmpty(newBasicList)) {
                dataServiceHelper.save(newBasicList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(oldBasicList)) {
                dataServiceHelper.save(oldBasicList.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(newList)) {
                dataServiceHelper.save(newList.toArray(new DynamicObject[0]));
                taxDataResult.getSuccessResult().addAll(newList);
            }
            if (!CollectionUtils.isEmpty(oldList)) {
                dataServiceHelper.save(oldList.toArray(new DynamicObject[0]));
                taxDataResult.getSuccessResult().addAll(oldList);
            }
            if (!CollectionUtils.isEmpty(srcDataListAll)) {
                dataServiceHelper.save(srcDataListAll.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(srcDataBasicListAll)) {
                dataServiceHelper.save(srcDataBasicListAll.toArray(new DynamicObject[0]));
            }
            //操作结果监听
            TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, rawDataListMap, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        } catch (Exception e) {
            // The batch index is logged with the exception so a failed batch can be found.
            LOGGER.warn("handle data error By Morgan " + dataBatch.getBatchIndex(), e);
            result.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("导入算薪数据失败：{0}。", "TaxTaskGuideServiceHelper_8", "sit-itc-business",
                            e.getLocalizedMessage()));
            // Saved tax data is moved from success to fail with the error message before rollback;
            // the filtered units in result stay in their lists, but the result itself is marked
            // failed.
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            // 事务回滚
            required.markRollback();
            // Rollback is only marked here; it takes effect when the handle is closed in the
            // finally block.
            return result;
        } finally {
            // Always closes the transaction handle, committing or rolling back as marked.
            required.close();
        }
        return result;
    }

    /**
     * 打开进度条
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        // The progress dialog is opened on the stored view with an empty field map, a callback
        // named parentProcess and a title label.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导入算薪数据", "TaskGuideSrcDataReferTask_1", "sit-itc-formplugin"));
        //进度条默认标题
        processHandler.open(view, ResManager.loadKDString("导入进度条", "TaskGuideSrcDataReferTask_2", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    /**
     * 引用完成后串连动作
     *
     * @param status 终止状态
     * @return 完成结果
     */
    @Override
    protected BaseResult<TaxCalUnit> afterHandleDataBatch(int status) {
        //自动引用
        if (TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.equals(opEnum) || TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA.equals(opEnum)) {
            // Runs only for the refer-all and refer-special operations; other operations go
            // straight to the parent method.
            TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
            // 引用后监听
            TaxTaskGuideOpListenerFactory.afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpListenerFactory.KDTX_ITC_RAWDATAREFER_END);
            // 取值 失败数据
            List<ResultItem<TaxCalUnit>> failItemList = finalResult.getFailResultOriginal();
            Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
            Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
            // Failed units are grouped by tax file id; if a file fails more than once, its last
            // message is kept, while its id appears once per failure in its status list.
            for (ResultItem<TaxCalUnit> item : failItemList) {
                TaxCalUnit dataSrcGroup = item.getData();
                DynamicObject taxFile = (DynamicObject) dataSrcGroup.getExtraParam(TAX_FILE);
                long id = taxFile.getLong("id");
                idMsgMap.put(id, item.getMessage());
                int errorCode = item.getStatus();
                List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
                ids.add(id);
            }
            // 成功数据
            List<TaxCalUnit> successResult = finalResult.getSuccessResult();
            // Successful files are listed under the INFO status code, using the taxfile.id of
            // their tax data basic row.
            List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
            successResult.forEach(e -> ids.add(e.getTaxData().getBasicData().getLong(TAX_FILE_ID)));
            from.setIdMsgMap(idMsgMap);
            //状态码 -> 档案id列表
            from.setStatusIdMap(statusIdMap);

            // The cached JSON under dataOfPrevRequest lives in this view's page cache, where a
            // later request on the same page can read it.
            PageCache pageCache = new PageCache(view.getPageId());
            pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        }
        // The parent method builds the returned result in every case, after any caching above.
        return super.afterHandleDataBatch(status);
    }

    /**
     * 关闭回调
     *
     * @param status 终止状态
     * @return 回调参数
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        // The same callback operation name is returned whatever the end status is.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
