/*
 * Creates, synchronizes and queries individual income tax files, and checks tax files for
 * overlapping date ranges. saveTaxFile turns flat maps into new draft entities and runs one save.
 * synTaxFileData sorts records by effective date and puts repeats of the same employee, tax region
 * and tax unit key into successive batches. Each batch is validated against looked-up employees,
 * base data and current files, classified by the stored file's status, and saved by save or
 * saveafteraudit, with one result map per record. The query methods go through findTaxFilesBy,
 * which filters, groups versions by boid and hands property gathering to per-entity services from
 * TaxFileInfoServiceFactory.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.api.ItcTaxFileService;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.Supplier;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields, so each call works only on its arguments and on the maps and helpers
 * it creates itself.
 */
public class ItcTaxFileServiceImpl implements ItcTaxFileService {

    private static final Log LOGGER = LogFactory.getLog(ItcTaxFileServiceImpl.class);

    /**
     * Application name that ResManager uses to resolve the "parameters incomplete" message
     * returned by both save entry points.
     */
    private static final String SIT_ITC_M_SERVICE = "sit-itc-mservice";

    /**
     * packageData copies this key from each input map onto its entity, and validateAndSave copies
     * it back into every result entry, so callers can match results to their inputs.
     */
    public static final String TMP_ID = "tmpid";

    /**
     * Expects params.data as a list of flat maps, one per tax file; ITCFILE_ACTIONWAY and action
     * are passed unchanged to the save operation. The top-level success and status stay TRUE and
     * 200 even when single items fail; per-item outcomes are in the data list, which
     * validateAndSave fills in input order.
     */
    @Override
    public Map<String, Object> saveTaxFile(Map<String, Object> params) {
        String actionWay = MapUtils.getString(params, "ITCFILE_ACTIONWAY");
        String action = MapUtils.getString(params, "action");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("data");
        // Only a missing list is rejected. An empty list passes through and saves an empty array,
        // giving an empty data list.
        if (dataList == null) {
            String msg = ResManager.loadKDString("参数不完整", "HSASService_03", SIT_ITC_M_SERVICE);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        Map<String, Object> result = new HashMap<>(8);
        int size = dataList.size();
        List<Map<String, Object>> resData = new ArrayList<>(size);
        result.put("data", resData);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        // 1.数据打包, 批量校验
        List<DynamicObject> allData = new ArrayList<>(size);
        // Loaded once for the whole call, so packageData can resolve taxpayertype and emptype from
        // a String or Long value without a query per record.
        Map<String, Map<Object, DynamicObject>> baseDataMap = TaxFileServiceHelper.getBaseDataMap(
            Lists.newArrayList("itc_taxpayertype", "itc_emptype"));

        // Every record is converted before any save so that all of them go through a single
        // operation call. packageData also converts the date fields of each input map in place.
        for (Map<String, Object> map : dataList) {
            allData.add(packageData(map, baseDataMap));
        }

        // 2.批量保存
        validateAndSave(resData, allData, actionWay, action);

        LOGGER.info("by dev saveTaxFile result = {}", result);
        return result;
    }

    /**
     * Synchronization entry point. Records whose key fields are missing fail during grouping; the
     * rest are processed batch by batch. skippermck equal to "1" turns on the permission-skip
     * options in opTaxFileEntity. The result order follows processing, not input order, so callers
     * match entries by sourceid.
     */
    @Override
    public Map<String, Object> synTaxFileData(Map<String, Object> params) {
        String actionWay = MapUtils.getString(params, "ITCFILE_ACTIONWAY");
        String action = MapUtils.getString(params, "action");
        String skipPermCheck = MapUtils.getString(params, "skippermck");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("data");
        if (dataList == null) {
            String msg = ResManager.loadKDString("参数不完整", "HSASService_03", SIT_ITC_M_SERVICE);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        Map<String, Object> result = new HashMap<>(8);
        List<Map<String, Object>> resData = new ArrayList<>(8);
        result.put("data", resData);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);

        // The same map instance goes to every batch, so whatever TaxFileServiceHelper stores in it
        // is visible to batches processed later.
        Map<String, Map<Long, DynamicObject>> baseDataMap = Maps.newHashMapWithExpectedSize(8);
        // Each batch holds at most one record per employee, tax region and tax unit key, so no
        // operation call saves two records for the same file. businessDeal reloads existing files
        // for every batch, so a batch processed after another one sees the files the earlier batch
        // saved.
        Map<Integer, List<Map<String, Object>>> batchMap = groupByUniqueKey(dataList, resData);
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : batchMap.entrySet()) {
            businessDeal(baseDataMap, entry.getValue(), resData, action, actionWay, skipPermCheck);
        }
        LOGGER.info("by dev synTaxFileData result = {}", result);
        return result;
    }

    //同一人员-个税管理属地-纳税单位的多条数据分到不同批次
    private Map<Integer, List<Map<String, Object>>> groupByUniqueKey(List<Map<String, Object>> dataList, List<Map<String, Object>> resData) {
        // 1.将原始数据按照生效日期进行排序
        dataList.sort((first, second) -> {
            // Sorts the caller's list in place by taxfile.bsed ascending, so the n-th batch of a
            // key receives that key's n-th earliest record. bsed must already be a java.util.Date
            // for the cast. A record with no taxfile map or no bsed compares equal to any other
            // record.
            if(first != null && second != null &&
                    MapUtils.getObject(MapUtils.getMap(first, "taxfile"), "bsed") != null && MapUtils.getObject(MapUtils.getMap(second, "taxfile"), "bsed") != null){
                return ((Date) MapUtils.getMap(first, "taxfile").get("bsed")).compareTo((Date) MapUtils.getMap(second, "taxfile").get("bsed"));
            }
            return 0;
        });
        // 2.同一唯一键第n次出现的数据放入第n个批次
        Map<Integer, List<Map<String, Object>>> batchDyMap = new HashMap<>(8);
        // Remembers, for each business key, the index of the last batch that key went to.
        Map<String, Integer> batchRls = new HashMap<>(8);
        for (Map<String, Object> info : dataList) {

            // Passing null for baseDataMap limits this to presence checks of taxfile, employee,
            // taxregion and taxunit. The tax unit existence check runs later in validateData.
            // Records that fail here are reported at once and never join a batch.
            String validateMsg = validateTaxFileUniqueKey(info, null);
            if (StringUtils.isNotEmpty(validateMsg)) {
                setResultMapValfail(info, validateMsg, resData);
                continue;
            }

            // Example: employee 1001, tax region 7 and tax unit 30 give the key "1001_7_30".
            String uniqueKey = bizKeyByInfo(info);
            Integer batch = batchRls.get(uniqueKey);
            // A key's first occurrence starts at -1, so the pre-increment below sends it to batch
            // 0. Traced: three records for "1001_7_30" with rising bsed go to batches 0, 1 and 2,
            // while a single record for another key also lands in batch 0.
            if(batch == null){
                batch = -1;
            }
            batchRls.put(uniqueKey, ++batch);
            // The list is put back into the map on every pass. This is needed only the first time
            // a batch index is seen, but it does no harm.
            List<Map<String, Object>> dys = batchDyMap.get(batch);
            if (dys == null) {
                dys = new ArrayList<>(10);
            }
            dys.add(info);
            batchDyMap.put(batch, dys);
        }
        return batchDyMap;
    }

    //一批一批的处理以及进行响应
    private void businessDeal(Map<String, Map<Long, DynamicObject>> baseDataMap,
                              List<Map<String, Object>> dataList,
                              List<Map<String, Object>> resData,
                              String action,
                              String actionWay, String skipPermCheck) {
        // 投射具体的业务逻辑, 分类一批数据的状态
        Map<String, List<Map<String, Object>>> groupMap = Maps.newHashMapWithExpectedSize(8);
        // 0. 查询人员信息
        List<Long> employeeIdList = dataList
                .stream()
                .map(item -> (Long)MapUtils.getMap(item, "taxfile").get("employee"))
                .collect(Collectors.toList());
        // Processes one batch. It looks up the employees and the current non-discarded files by
        // key once, validates and classifies each record, builds entities per operation and saves
        // them. taxfile.employee must hold a Long for the cast above. An employee the iit service
        // does not return is missing from this map, and validateEmployeeByTaxFile then rejects the
        // record.
        Map<Long, DynamicObject> employeeMap = queryEmployeeInfo(employeeIdList);
        // 1. 查询人员现有的档案, 以业务唯一键为key
        Map<String, DynamicObject> taxFileMap = queryTaxFileByPlist(employeeIdList);
        // Maps each business key to the raw input record for records that passed validation and
        // classification. It is serialized into the operation option, and later maps every saved
        // entity back to its sourceid. Keys cannot collide because a batch holds each key only
        // once.
        Map<String, Object> outerInfo = Maps.newHashMapWithExpectedSize(8);

        for (Map<String, Object> info : dataList) {
            // Validation stops at the first message. It also replaces area ids and emptype in the
            // input with DynamicObjects, and setInfo2TaxFile later reads those objects, so it must
            // run before the entities are built.
            String validateMsg = validateData(info, employeeMap, baseDataMap, taxFileMap);
            if (StringUtils.isNotEmpty(validateMsg)) {
                setResultMapValfail(info, validateMsg, resData);
                continue;
            }
            // Classification can still reject a record, for example when the stored file is in
            // status B.
            String errorMsg = GroupByCondition(groupMap, taxFileMap, info);
            if (StringUtils.isNotEmpty(errorMsg)) {
                setResultMapValfail(info, errorMsg, resData);
                continue;
            }
            // Only records that reach this line are passed to the operation and reported through
            // setResultMapValByResult.
            outerInfo.put(bizKeyByInfo(info), info);
        }

        Map<String, List<DynamicObject>> opMap = buildGroupData2Entity(groupMap, taxFileMap);
        // Copies the employee number from the employee service result onto each entity's employee
        // reference. This happens only when both the reference and the queried employee exist.
        opMap.forEach((key, value) -> {
            value.forEach(taxFile -> {
                DynamicObject employee = taxFile.getDynamicObject("employee");
                if(employee != null){
                    DynamicObject queryEmployee = employeeMap.get(employee.getLong("id"));
                    if(queryEmployee != null){
                        employee.set("number", queryEmployee.get("number"));
                    }
                }
            });
        });
        opTaxFileEntity(resData, opMap, action, actionWay, skipPermCheck, outerInfo);
    }

    /**
     * Builds the failure entry for a record rejected before any operation: operationstatus "0",
     * errorcode "1020" and taxfileid null. sourceid comes from the top level of the input record,
     * not from its taxfile section.
     */
    private void setResultMapValfail(Map<String, Object> info, String errorMsg, List<Map<String, Object>> resData) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        resultMap.put("operationstatus", "0");
        resultMap.put("sourceid", MapUtils.getLong(info, "sourceid"));
        resultMap.put("errorcode", "1020");
        resultMap.put("errormsg", errorMsg);
        resultMap.put("taxfileid", null);
        resData.add(resultMap);
    }

    /**
     * Runs one local operation per operation group. Every group shares one option object; only its
     * status variable changes between calls. After each call, one result entry per entity is added
     * to resData.
     */
    private void opTaxFileEntity(List<Map<String, Object>> resData,
                                 Map<String, List<DynamicObject>> opMap,
                                 String action,
                                 String actionway,
                                 String skipPermCheck,
                                 Map<String, Object> outerInfo) {
        // The raw input records go along as JSON under outerInfo, together with the SYNAPI source
        // marker, so that operation plugins can read what the caller sent.
        String jsonString = SerializationUtils.toJsonString(outerInfo);
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "SYNAPI");
        option.setVariableValue("outerInfo", jsonString);
        option.setVariableValue("ITCFILE_ACTIONWAY", actionway);
        option.setVariableValue("action", action);
        // Only the exact string "1" sets the three permission-skip variables. Any other value,
        // including null, leaves permission checks as they are.
        if ("1".equals(skipPermCheck)) {
            // 跳过数据权限校验
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        opMap.forEach((key, val) -> {
            // saveAfterAuditOp runs the saveafteraudit operation. savaOp and saveAndCOp both run
            // save.
            String dataOp = StringUtils.equals(key, "saveAfterAuditOp") ? "saveafteraudit" : "save";
            // The status variable is empty only for savaOp. saveAndCOp and saveAfterAuditOp both
            // run with status "C".
            if (StringUtils.equals(key, "savaOp")) {
                option.setVariableValue("status", "");
            } else {
                // C
                option.setVariableValue("status", "C");
            }
            LOGGER.info("Trace By Dev opTaxFileEntity: {} - {}", key, dataOp);
            // A new OperationServiceImpl is created for each group, and the entities are invoked
            // locally as one array in list order.
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult opRes = opImpl.localInvokeOperation(dataOp, val.toArray(new DynamicObject[0]), option);
            List<IOperateInfo> errorOrValidateInfo = opRes.getAllErrorOrValidateInfo();
            // With no error or validation info, every entity in the group is reported with
            // operationstatus "1", and taxfileid is the id the entity has after the operation.
            if (CollectionUtils.isEmpty(errorOrValidateInfo)) {
                //未出现保存信息, 直接填充返回信息
                for (DynamicObject obj : val) {
                    setResultMapValByResult(obj, outerInfo, resData, "", "1");
                }
            } else {
                //获取异常信息, 然后进行逻辑处理
                //执行有误的集合
                Map<Integer, String> errorMap = Maps.newHashMapWithExpectedSize(errorOrValidateInfo.size());
                for (IOperateInfo info : errorOrValidateInfo) {
                    // The cast assumes that every reported info is an OperateErrorInfo.
                    OperateErrorInfo errorInfo = (OperateErrorInfo) info;
                    int ri = errorInfo.getDataEntityIndex();
                    errorMap.put(ri, errorInfo.getMessage());
                }
                // The list index matches the array index used by the operation. Example: errors at
                // index 1 of three entities report entities 0 and 2 as "1" and entity 1 as "0"
                // with its message.
                for (int index = 0; index < val.size(); index++) {
                    DynamicObject taxFileInfo = val.get(index);
                    String message = errorMap.get(index);
                    if (StringUtils.isNotEmpty(message)) {
                        setResultMapValByResult(taxFileInfo, outerInfo, resData, message, "0");
                    } else {
                        setResultMapValByResult(taxFileInfo, outerInfo, resData, "", "1");
                    }
                }
            }
        });
    }

    /**
     * resultParams[0] is the message and resultParams[1] is the operation status ("0" or "1"). The
     * input record is found again through the entity's business key, so the entity's employee, tax
     * region and tax unit ids must match those of the record.
     */
    private void setResultMapValByResult(DynamicObject taxFileInfo,
                                         Map<String, Object> outerInfos,
                                         List<Map<String, Object>> resData,
                                         String... resultParams) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        // bizKey reads the ids as text from the entity, and bizKeyByInfo reads the same Long
        // values as text from the map. Both give, for example, "1001_7_30", so the lookup matches.
        Map<String, Object> outerinfo = MapUtils.getMap(outerInfos, bizKey(taxFileInfo));
        resultMap.put("operationstatus", resultParams[1]);
        resultMap.put("sourceid", MapUtils.getLong(outerinfo, "sourceid"));
        // Failures at the operation stage use errorcode "1040", which sets them apart from the
        // pre-save "1020" failures. Successes get an empty code.
        resultMap.put("errorcode", StringUtils.equals(resultParams[1], "0") ? "1040" : "");
        resultMap.put("errormsg", resultParams[0]);
        resultMap.put("taxfileid", taxFileInfo.get("id"));
        resData.add(resultMap);
    }

    /**
     * 分类数据, 并且构建需要的档案 key 操作的option => 一批数据
     * key => savaOp, saveAndCOp, saveAfterAuditOp
     * ① "savaOp" 新增或更新未审核的档案 => 调用save
     * ② "saveAndCOp" 新增或更新暂存档案, 且传入状态为已审核 => 调用save
     * ③ "saveAfterAuditOp" 档案已审核 => 调用saveafteraudit
     *
     * @param groupMap   分组的数据, 可以直接构建数据期间类型的档案放入map中
     * @param taxFileMap 存储了对应人员的档案期间信息
     * @return 包含结构entity数据的map
     */
    private Map<String, List<DynamicObject>> buildGroupData2Entity(Map<String, List<Map<String, Object>>> groupMap,
                   Map<String, DynamicObject> taxFileMap) {
        // Sized for the three possible operation keys. An empty groupMap returns this empty map,
        // and opTaxFileEntity then runs no operation.
        Map<String, List<DynamicObject>> opMap = Maps.newHashMapWithExpectedSize(3);
        if (CollectionUtils.isEmpty(groupMap)) {
            return opMap;
        }
        // 起始数据以存在的有效档案数据为主
        groupMap.forEach((key, value) -> {
            value.forEach(info -> {
                // Update groups change the stored entity from taxFileMap in place. Add groups
                // start from a new empty itc_taxfile object.
                DynamicObject taxFile = requireEntityInfo(key, info, taxFileMap);
                setInfo2TaxFile(info, taxFile);
                // 填充数据后, 需要按照具体的情况将数据放入不同的map中
                setTaxFile2OpMap(taxFile, opMap, key);
            });
        });
        return opMap;
    }

    /**
     * Copies one input record onto an entity: the header fields from the taxfile section and the
     * employment fields into the *tmp properties. Reference fields are built by
     * SitCommonServiceHelper.setDynamicObj from the id in the section for the named entity type.
     */
    private void setInfo2TaxFile(Map<String, Object> info, DynamicObject taxFile) {
        Map<String, Object> taxFileinfo = MapUtils.getMap(info, "taxfile");
        Map<String, Object> employment = MapUtils.getMap(info, "employment");

        // 1.基本信息
        String status = MapUtils.getString(taxFileinfo, "status");
        // A status ending in C, in either case, is copied. Any other value leaves the entity's
        // current status, so a stored audited file stays audited and a new entity keeps what
        // generateEmptyDynamicObject gave it.
        if (StringUtils.endsWithIgnoreCase(status, "C")) {
            // 若数据状态是已审核的状态, 则直接更新状态, 其他的状态不需要维护
            taxFile.set("status", status);
        }

        taxFile.set("employee", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo,
            "employee", "hsbs_employee"));
        taxFile.set("org", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo,
            "org", "bos_org"));
        taxFile.set("taxunit", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo,
            "taxunit", "hbss_taxunit"));
        taxFile.set("taxregion", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo,
            "taxregion", "bd_country"));
        taxFile.set("empgroup", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo,
            "empgroup", "hbss_empgroup"));
        taxFile.set("taxstatus", MapUtils.getString(taxFileinfo, "taxstatus"));
        String number = MapUtils.getString(taxFileinfo, "number");
        // The input number is used only when the entity has none, so a stored file's number is
        // never overwritten.
        if (StringUtils.isNotEmpty(number) && StringUtils.isEmpty(taxFile.getString("number"))) {
            taxFile.set("number", number);
        }
        taxFile.set("bsed", MapUtils.getObject(taxFileinfo, "bsed"));
        // 失效日期不由外部传入, 清空
        taxFile.set("bsled", null);
        taxFile.set("isescrowstaff", MapUtils.getString(taxFileinfo, "isescrowstaff"));

        // 2. 任职受雇从业信息
        taxFile.set("taxpayertypetmp", SitCommonServiceHelper.setDynamicObj(taxFile, employment,
            "taxpayertype", "itc_taxpayertype"));
        // The emptype value here is the DynamicObject that validateEmployment put into the
        // employment map. taxpayertype is still an id and is resolved by setDynamicObj above.
        taxFile.set("emptypetmp", employment.get("emptype"));
        taxFile.set("empdatetmp", MapUtils.getObject(employment, "empdate"));
        taxFile.set("empsituationtmp", MapUtils.getString(employment, "empsituation"));
        taxFile.set("isdeductexpstmp", MapUtils.getString(employment, "isdeductexps"));
    }

    /**
     * Maps classification groups to operation keys: auditedTaxFile goes to saveAfterAuditOp,
     * addAndCTaxFile and updateAndCTaxFile go to saveAndCOp, and every other group goes to savaOp.
     */
    private void setTaxFile2OpMap(DynamicObject taxFile, Map<String, List<DynamicObject>> opMap,
                                  String groupType) {
        List<DynamicObject> taxFileList = null;
        if (StringUtils.equals(groupType, "auditedTaxFile")) {
            taxFileList = opMap.computeIfAbsent("saveAfterAuditOp", key -> Lists.newArrayListWithCapacity(8));
        } else if (StringUtils.equals(groupType, "addAndCTaxFile")
                || StringUtils.equals(groupType, "updateAndCTaxFile")) {
            taxFileList = opMap.computeIfAbsent("saveAndCOp", key -> Lists.newArrayListWithCapacity(8));
        } else {
            taxFileList = opMap.computeIfAbsent("savaOp", key -> Lists.newArrayListWithCapacity(8));
        }
        taxFileList.add(taxFile);
    }

    /**
     * GroupByCondition puts records into the three update groups only when taxFileMap holds a file
     * for their key, so the lookup below finds an entity for them.
     */
    private DynamicObject requireEntityInfo(String groupType,
        Map<String, Object> info, Map<String, DynamicObject> taxFileMap) {
        //已审核或者是更新或者是更新并提交的待办档案的情况下
        if (StringUtils.equals(groupType, "auditedTaxFile")
            || StringUtils.equals(groupType, "updateTaxFile")
            || StringUtils.equals(groupType, "updateAndCTaxFile")) {
            return taxFileMap.get(bizKeyByInfo(info));
        } else {
            HRBaseServiceHelper taxFileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
            return taxFileServiceHelper.generateEmptyDynamicObject();
        }
    }

    /**
     * 查询人员当前版本的未废弃档案
     *
     * @param employeeIdList 员工id
     * @return 结果信息集合
     */
    private Map<String, DynamicObject> queryTaxFileByPlist(List<Long> employeeIdList) {
        // 1.查询现有的个税档案
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        // Loads the full current, non-discarded tax files of every employee in the batch. Files
        // with status E are excluded by the filter added to the current-version filter.
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIdList);
        QFilter defaultFilter = BaseDataHisHelper.getHisCurrFilter();
        defaultFilter.and(new QFilter("status", "!=", "E"));
        DynamicObject[] existTaxFiles = serviceHelper.loadDynamicObjectArray("itc_taxfile",
            new QFilter[]{employeeFilter, defaultFilter});
        // key => 员工id_个税管理属地id_纳税单位id
        Map<String, DynamicObject> existsBizKeyMap = Maps.newHashMapWithExpectedSize(existTaxFiles.length);
        // If two loaded files share the same key, the one processed last replaces the earlier one
        // in the map.
        Arrays.stream(existTaxFiles).forEach(obj -> {
            existsBizKeyMap.put(bizKey(obj), obj);
        });
        return existsBizKeyMap;
    }

    /**
     * Business key of a loaded entity, in the form employee id, tax region id and tax unit id
     * joined by underscores.
     */
    private String bizKey(DynamicObject obj) {
        return String.format("%s_%s_%s", obj.getString("employee.id"),
            obj.getString("taxregion.id"), obj.getString("taxunit.id"));
    }

    /**
     * The same key built from an input record. A missing value is formatted as the text "null",
     * for example "1001_null_30".
     */
    private String bizKeyByInfo(Map<String, Object> info) {
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        return String.format("%s_%s_%s", MapUtils.getString(taxfile, "employee"),
            MapUtils.getString(taxfile, "taxregion"), MapUtils.getString(taxfile, "taxunit"));
    }

    /**
     * Fetches employees through the iit IitEmployeeService findByIdList call and indexes them by
     * id. If the result held two objects with the same id, toMap would throw
     * IllegalStateException.
     */
    private Map<Long, DynamicObject> queryEmployeeInfo(List<Long> employeeIdList) {
        List<DynamicObject> employeeList = (List<DynamicObject>)SITMServiceUtils.invokeSITService("iit",
            "IitEmployeeService", "findByIdList", new Object[]{employeeIdList, null});
        Map<Long, DynamicObject> employeeMap = employeeList.stream().collect(Collectors.toMap(employee -> {return employee.getLong("id");}, employee -> {return employee;}));
        return employeeMap;
    }

    /**
     * Chooses a group from the stored file's status and the input status. No file and input C
     * gives addAndCTaxFile; no file otherwise gives addTaxFile; stored A with input C gives
     * updateAndCTaxFile; stored B is rejected; stored C gives auditedTaxFile whatever the input
     * says; stored A otherwise gives updateTaxFile. A stored file in any other status matches no
     * branch, so the record joins no group. Example: stored A with input C leads to save with
     * status "C".
     */
    private String GroupByCondition(Map<String, List<Map<String, Object>>> groupMap,
                                    Map<String, DynamicObject> taxFileMap, Map<String, Object> info) {
        // 判定, 变化数据的分类
        // 0.查询档案信息
        DynamicObject taxFile = taxFileMap.get(bizKeyByInfo(info));
        // 校验是否包含有效的待办信息 status == C,
        String status = MapUtils.getString(MapUtils.getMap(info, "taxfile"), "status");
        // 1.档案库不存在当前人员档案
        if (Objects.isNull(taxFile) && StringUtils.isNotEmpty(status) && StringUtils.equals(status,"C")) {
            //② addAndCTaxFile 档案不存在, 且传入状态为已审核, 需要新增一个档案
            setInfo2GroupMap(groupMap, info, "addAndCTaxFile");
            return "";
        }
        if (Objects.isNull(taxFile)) {
            //① addTaxFile, 可以校验数据
            setInfo2GroupMap(groupMap, info, "addTaxFile");
        } else if (StringUtils.equals(taxFile.getString("status"), "A")
                && StringUtils.isNotEmpty(status) && StringUtils.equals(status, "C")) {
            //② updateAndCTaxFile 暂存档案存在, 且传入状态为已审核
            setInfo2GroupMap(groupMap, info, "updateAndCTaxFile");
        }else if(StringUtils.equals(taxFile.getString("status"),"B")){
            return ResManager.loadKDString("个税档案状态为已提交,操作失败。", "ItcTaxFileServiceImpl_30", "sit-itc-business");
        }else if (StringUtils.equals(taxFile.getString("status"), "C")) {
            //② auditedTaxFile 只进行存量数据的更新
            setInfo2GroupMap(groupMap, info, "auditedTaxFile");
        } else if (StringUtils.equals(taxFile.getString("status"), "A")) {
            //③ updateTaxFile 更新暂存档案
            setInfo2GroupMap(groupMap, info, "updateTaxFile");
        }
        return "";
    }

    /**
     * Adds the record to the list for the group key, creating the list the first time the key
     * appears.
     */
    private void setInfo2GroupMap(Map<String, List<Map<String, Object>>> groupMap,
        Map<String, Object> info, String keyStr) {
        List<Map<String, Object>> infoList = groupMap.get(keyStr);
        if (Objects.isNull(infoList)) {
            infoList = new ArrayList<>();
            groupMap.put(keyStr, infoList);
        }
        infoList.add(info);
    }

    /**
     * Runs the section validators in a fixed order and returns the first non-empty message, or ""
     * when all pass. The taxfile check must come first because the later checks rely on the
     * employee it confirms.
     */
    private String validateData(Map<String, Object> info, Map<Long, DynamicObject> employeeMap,
        Map<String, Map<Long, DynamicObject>> baseDataMap,
        Map<String, DynamicObject> taxFileMap) {
        String validateMsg = validateTaxFile(info, employeeMap, baseDataMap, taxFileMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        validateMsg = validateTaxcontact(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        validateMsg = validateEmployment(info, employeeMap, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        validateMsg = validateOverseasperson(info, employeeMap, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        validateMsg = validateInvestor(info);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateBankcard(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateSpecialinfo(info);
        return validateMsg;
    }

    /**
     * The specialinfo section is optional. When disability or martyrsfamily is "1", the matching
     * certificate number must be non-empty; any other value needs no number.
     */
    private String validateSpecialinfo(Map<String, Object> info) {
        Map<String, Object> specialinfo = MapUtils.getMap(info, "specialinfo");
        if (CollectionUtils.isEmpty(specialinfo)) {
            return "";
        }
        String disability = MapUtils.getString(specialinfo, "disability");
        if (StringUtils.isNotEmpty(disability)
            && StringUtils.equals(disability, "1")
            && StringUtils.isEmpty(MapUtils.getString(specialinfo, "disabilitynum"))) {
            return ResManager.loadKDString(
                "残疾选择为是 , 参数 残疾证号（disabilitynum）不能为空。",
                "ItcTaxFileServiceImpl_28", "sit-itc-business");
        }

        String martyrsfamily = MapUtils.getString(specialinfo, "martyrsfamily");
        if (StringUtils.isNotEmpty(martyrsfamily)
            && StringUtils.equals(martyrsfamily, "1")
            && StringUtils.isEmpty(MapUtils.getString(specialinfo, "martyrsfamilynum"))) {
            return ResManager.loadKDString(
                "烈属选择为是 , 参数 烈属证号（martyrsfamilynum）不能为空。",
                "ItcTaxFileServiceImpl_29", "sit-itc-business");
        }
        return "";
    }

    /**
     * The bankcard section is optional. When present, username must be non-empty and perbankcard
     * must resolve to a valid hsbs_perbankcard record through the shared base data map.
     */
    private String validateBankcard(Map<String, Object> info, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> bankcard = MapUtils.getMap(info, "bankcard");
        if (CollectionUtils.isEmpty(bankcard)) {
            return "";
        }
        if (StringUtils.isEmpty(MapUtils.getString(bankcard, "username"))) {
            return ResManager.loadKDString("参数 开户人（username）为空。",
                "ItcTaxFileServiceImpl_37", "sit-itc-business");
        }
        Long perbankcard = MapUtils.getLong(bankcard, "perbankcard");
        if (Objects.isNull(perbankcard)) {
            return ResManager.loadKDString("参数 开户银行（perbankcard）为空。",
                "ItcTaxFileServiceImpl_38", "sit-itc-business");
        }
        DynamicObject perbankcardObj = TaxFileServiceHelper.getBaseDataById("hsbs_perbankcard", perbankcard, baseDataMap);
        if (Objects.isNull(perbankcardObj)) {
            return ResManager.loadKDString("参数 开户银行（perbankcard）不存在或不是有效状态。",
                "ItcTaxFileServiceImpl_36", "sit-itc-business");
        }
        return "";
    }

    /**
     * The investor section is optional. When present, investtotal and investratio must both be
     * non-null; their values are not range-checked.
     */
    private String validateInvestor(Map<String, Object> info) {
        Map<String, Object> investor = MapUtils.getMap(info, "investor");
        if (CollectionUtils.isEmpty(investor)) {
            return "";
        }
        //判断个人投资金额是否为空
        if (Objects.isNull(investor.get("investtotal"))) {
            return ResManager.loadKDString("参数 个人投资总额（investtotal）为空。",
                "ItcTaxFileServiceImpl_39", "sit-itc-business");
        }
        if (Objects.isNull(investor.get("investratio"))) {
            return ResManager.loadKDString("参数 个人投资比例（investratio）为空。",
                "ItcTaxFileServiceImpl_40", "sit-itc-business");
        }
        return "";
    }

    /**
     * Checks the overseas-person section. The employee lookup cannot return null here because
     * validateTaxFile has already rejected records without a known employee.
     */
    private String validateOverseasperson(Map<String, Object> info,
                                          Map<Long, DynamicObject> employeeMap,
                                          Map<String, Map<Long, DynamicObject>> baseDataMap) {
        // 校验境外人员的信息, 重点校验基本信息
        String status = MapUtils.getString(MapUtils.getMap(info, "taxfile"), "status");
        DynamicObject employee = getEmployeeByTaxFile(info, employeeMap);
        Map<String, Object> overseasperson = MapUtils.getMap(info, "overseasperson");
        // A record whose employee has the credential type accepted by CredentialsTypeEnum.isId1010
        // needs no overseas section.
        if (CollectionUtils.isEmpty(overseasperson)
            && CredentialsTypeEnum.isId1010(employee.getLong("credentialstype.id")) ) {
            // 证件类型为1010且未传境外人员信息时, 无需校验
            return "";
        }
        // 未传境外人员信息时, 只有已审核状态需要校验
        if (CollectionUtils.isEmpty(overseasperson) && !StringUtils.equals(status, "C")) {
            // For other credential types, a missing section is accepted unless the input status is
            // exactly "C", in which case the check below rejects it.
            return "";
        }
        if (CollectionUtils.isEmpty(overseasperson)) {
            return ResManager.loadKDString("参数 境外人员信息（overseasperson） 为空。",
                "ItcTaxFileServiceImpl_41", "sit-itc-business");
        }
        if (Objects.isNull(overseasperson.get("taxreason"))) {
            return ResManager.loadKDString("参数 涉税事由（taxreason）为空。",
                "ItcTaxFileServiceImpl_42", "sit-itc-business");
        }
        // otheridtype is required only when otheridnumber is given. A type without a number
        // passes.
        if (Objects.isNull(overseasperson.get("otheridtype"))
            && StringUtils.isNotEmpty(MapUtils.getString(overseasperson, "otheridnumber"))) {
            return ResManager.loadKDString("其他证件号码（otheridnumber）不为空时，"
                + "参数 其他证件类型（otheridtype）不允许为空。",
                "ItcTaxFileServiceImpl_43", "sit-itc-business");
        }
        if (Objects.isNull(overseasperson.get("birthplace"))) {
            return ResManager.loadKDString("参数 出生地（税局）（birthplace）为空。",
                "ItcTaxFileServiceImpl_44", "sit-itc-business");
        }
        if (Objects.isNull(overseasperson.get("firstentrydate"))) {
            return ResManager.loadKDString("参数 首次入境日期（firstentrydate）为空。",
                "ItcTaxFileServiceImpl_45", "sit-itc-business");
        }
        // Replaces the three address ids with bd_admindivision objects where they resolve. These
        // runs only after every required field has passed.
        setAreaInfoToInfo(overseasperson, baseDataMap, "address");
        setAreaInfoToInfo(overseasperson, baseDataMap, "addresscity");
        setAreaInfoToInfo(overseasperson, baseDataMap, "addresscounty");
        return "";
    }

    /**
     * The employment section is required. taxpayertype and emptype must be Long values for the
     * casts, and each must resolve to an active base data record.
     */
    private String validateEmployment(Map<String, Object> info,
                                      Map<Long, DynamicObject> employeeMap,
                                      Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> employment = MapUtils.getMap(info, "employment");
        if (CollectionUtils.isEmpty(employment)) {
            return ResManager.loadKDString("参数 任职受雇从业信息（employment） 为空。",
                "ItcTaxFileServiceImpl_46", "sit-itc-business");
        }
        Long taxpayertype = (Long) employment.get("taxpayertype");
        if (Objects.isNull(taxpayertype)) {
            return ResManager.loadKDString("参数 纳税人类型（taxpayertype）为空。",
                "ItcTaxFileServiceImpl_47", "sit-itc-business");
        }
        DynamicObject taxpayertypeObj = TaxFileServiceHelper.getBaseDataById("itc_taxpayertype", taxpayertype, baseDataMap);
        if (Objects.isNull(taxpayertypeObj)) {
            return ResManager.loadKDString("参数 纳税人类型（taxpayertype）不存在或不是有效状态。",
                "ItcTaxFileServiceImpl_48", "sit-itc-business");
        }
        Long emptype = (Long) employment.get("emptype");
        if (Objects.isNull(emptype)) {
            return ResManager.loadKDString("参数 任职受雇从业类型（emptype）为空。",
                "ItcTaxFileServiceImpl_49", "sit-itc-business");
        }
        DynamicObject emptypeObj = TaxFileServiceHelper.getBaseDataById("itc_emptype", emptype, baseDataMap);
        if (Objects.isNull(emptypeObj)) {
            return ResManager.loadKDString("参数 任职受雇从业类型（emptype）不存在或不是有效状态。",
                "ItcTaxFileServiceImpl_50", "sit-itc-business");
        }
        // emptype is replaced with its resolved object because setInfo2TaxFile copies
        // employment.emptype directly onto emptypetmp.
        employment.put("emptype", emptypeObj);
        return "";
    }

    /**
     * Returns the queried employee for the record, or null when the id is missing or was not
     * returned by the service.
     */
    private DynamicObject getEmployeeByTaxFile(Map<String, Object> info, Map<Long, DynamicObject> employeeMap) {
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        return employeeMap.get(MapUtils.getLong(taxfile, "employee"));
    }

    /**
     * Rejects a record whose taxfile.employee id was not returned by the employee service.
     */
    private String validateEmployeeByTaxFile(Map<String, Object> info, Map<Long, DynamicObject> employeeMap) {
        // 校验档案的人员在系统中存在
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        DynamicObject employee = employeeMap.get(MapUtils.getLong(taxfile, "employee"));
        if (Objects.isNull(employee)) {
            return ResManager.loadKDString("参数 企业人（emptype）在系统中不存在匹配的人员。",
                "ItcTaxFileServiceImpl_13", "sit-itc-business");
        }
        return "";
    }

    /**
     * The taxcontact section and its taxpayernum are required. Six residence area fields are then
     * converted to area objects in place.
     */
    private String validateTaxcontact(Map<String, Object> info,
                                      Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> taxContact = MapUtils.getMap(info, "taxcontact");
        if (CollectionUtils.isEmpty(taxContact)) {
            return ResManager.loadKDString("参数 联系信息对象（taxcontact） 为空。",
                "ItcTaxFileServiceImpl_8", "sit-itc-business");
        }
        if (StringUtils.isEmpty(MapUtils.getString(taxContact, "taxpayernum"))) {
            return ResManager.loadKDString("参数 纳税人识别号（taxpayernum）为空。",
                "ItcTaxFileServiceImpl_9", "sit-itc-business");
        }
        // 将地区id替换为地区对象
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermres");
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermrescity");
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermrescounty");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitres");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitrescity");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitrescounty");
        return "";
    }

    /**
     * Replaces an area id with its bd_admindivision object only when the lookup finds one. An id
     * that does not resolve stays a plain Long, and no error is returned.
     */
    private void setAreaInfoToInfo(Map<String, Object> subInfo,
                                   Map<String, Map<Long, DynamicObject>> baseDataMap,
                                   String propertyName) {
        Long areaPk = MapUtils.getLong(subInfo, propertyName);
        if (!Objects.isNull(areaPk)) {
            DynamicObject areaObj = TaxFileServiceHelper.getAreaInfo("bd_admindivision", areaPk, baseDataMap);
            if (!Objects.isNull(areaObj)) {
                subInfo.put(propertyName, areaObj);
            }
        }
    }

    /**
     * Checks the four fields that make up the business key. taxunit must be a Long for the cast.
     */
    private String validateTaxFileUniqueKey(Map<String, Object> info, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        // 校验档案基本信息
        Map<String, Object> taxFile = MapUtils.getMap(info, "taxfile");
        if (CollectionUtils.isEmpty(taxFile)) {
            return ResManager.loadKDString("参数 个税档案基本信息（taxfile） 为空。",
                "ItcTaxFileServiceImpl_51", "sit-itc-business");
        }

        if (Objects.isNull(taxFile.get("employee"))) {
            return ResManager.loadKDString("参数 企业人（employee） 为空。",
                "ItcTaxFileServiceImpl_52", "sit-itc-business");
        }

        if (Objects.isNull(taxFile.get("taxregion"))) {
            return ResManager.loadKDString("参数 个税管理属地（taxregion）为空。",
                "ItcTaxFileServiceImpl_53", "sit-itc-business");
        }
        Long taxunit = (Long) taxFile.get("taxunit");
        if (Objects.isNull(taxunit)) {
            return ResManager.loadKDString("参数 纳税单位（taxunit）为空。",
                "ItcTaxFileServiceImpl_31", "sit-itc-business");
        }

        // The grouping step passes null here, so only presence is checked. validateTaxFile later
        // passes the real map, and the tax unit must then also exist.
        if (null == baseDataMap) {
            return "";
        }

        DynamicObject taxUnitObj = TaxFileServiceHelper.getBaseDataById("hbss_taxunit", taxunit, baseDataMap);
        if (Objects.isNull(taxUnitObj)) {
            return ResManager.loadKDString("参数 纳税单位（taxunit）不存在或不是有效状态。",
                "ItcTaxFileServiceImpl_33", "sit-itc-business");
        }
        return "";
    }

    /**
     * Checks the taxfile section in this order: key fields and tax unit, known employee, org,
     * unchanged org for an existing file, empgroup, taxstatus, bsed.
     */
    private String validateTaxFile(Map<String, Object> info, Map<Long, DynamicObject> employeeMap,
                                   Map<String, Map<Long, DynamicObject>> baseDataMap,
                                   Map<String, DynamicObject> taxFileMap) {
        // 校验档案基本信息
        Map<String, Object> taxFile = MapUtils.getMap(info, "taxfile");

        String validateMsg = validateTaxFileUniqueKey(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        validateMsg = validateEmployeeByTaxFile(info, employeeMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        Long orgId = (Long) taxFile.get("org");
        if (Objects.isNull(orgId)) {
            return ResManager.loadKDString("{个税管理组织（org）}为空。",
                "ItcTaxFileServiceImpl_54", "sit-itc-business");
        }

        DynamicObject taxFileObj = taxFileMap.get(bizKeyByInfo(info));
        // create
        if (!Objects.isNull(taxFileObj)) {
            // For a file that already exists under the same key, the input org must equal the
            // stored one. Example: stored org 100 and input 200 is rejected. A new file accepts
            // any org.
            if (!taxFileObj.get("org.id").equals(orgId)) {
                // update 但组织发生了变化
                return ResManager.loadKDString("参数 个税管理组织（org）不能被修改。",
                    "ItcTaxFileServiceImpl_35", "sit-itc-business");
            }
        }

        Long empgroup = (Long) taxFile.get("empgroup");
        if (Objects.isNull(empgroup)) {
            return ResManager.loadKDString("参数 个税档案分组（empgroup）为空。",
                "ItcTaxFileServiceImpl_5", "sit-itc-business");
        }
        DynamicObject empgroupObj = TaxFileServiceHelper.getBaseDataById("hbss_empgroup", empgroup, baseDataMap);
        if (Objects.isNull(empgroupObj)) {
            return ResManager.loadKDString("参数 个税档案分组（empgroup）不存在或不是有效状态。",
                "ItcTaxFileServiceImpl_34", "sit-itc-business");
        }

        if (StringUtils.isEmpty(MapUtils.getString(taxFile, "taxstatus"))) {
            return ResManager.loadKDString("参数 算税状态（taxstatus）为空。",
                "ItcTaxFileServiceImpl_6", "sit-itc-business");
        }
        if (Objects.isNull(taxFile.get("bsed"))) {
            return ResManager.loadKDString("参数 生效日期（bsed）为空。",
                "ItcTaxFileServiceImpl_7", "sit-itc-business");
        }
        return "";
    }

    /**
     * With useHis true the ids are treated as boids, otherwise as version ids. Status E is always
     * excluded. Results are keyed by boid, so several version ids of one boid collapse into a
     * single entry.
     */
    @Override
    public Map<String, Object> findTaxFiles(List<Long> taxFileIds, Set<String> props, boolean includeStop, boolean useHis) {
        return findTaxFilesBy(props, includeStop,
            ()->{
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(new QFilter("status", "not in", new String[]{"E"}));
                // 判断使用档案版本id or 档案id
                if (useHis) {
                    //根据boId 进行查询
                    filters.add(new QFilter("boid", "in", taxFileIds));
                } else {
                    //根据id 进行查询
                    filters.add(new QFilter("id", "in", taxFileIds));
                }
                return filters;
            }, "bsed desc", null);
    }

    /**
     * Returns the current versions of one employee's non-discarded files, leaving out the ids in
     * excludeFiles when it is non-empty.
     */
    @Override
    public Map<String, Object> findTaxFilesOfEmployee(Long employeeId, Set<String> props, boolean includeStop, Set<Long> excludeFiles) {
        return findTaxFilesBy(props, includeStop,
            ()->{
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(new QFilter("status", "not in", new String[]{"E"}));
                filters.add(new QFilter("employee.id", "=", employeeId));
                filters.add(BaseDataHisHelper.getHisCurrFilter());
                if (!CollectionUtils.isEmpty(excludeFiles)) {
                    filters.add(new QFilter("id", "not in", excludeFiles));
                }
                return filters;
            }, "bsed desc", null);
    }

    /**
     * Reads props, data (the file ids), includeStop, useHis, dataStatus and includeAbandon from
     * params. Results are keyed by version id because useBoId is false.
     */
    @Override
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        Set<String> props = Sets.newHashSet((Collection<String>)params.get("props"));
        Set<Long> fileIds = Sets.newHashSet((Collection<Long>)params.get("data"));
        boolean includeStop = MapUtils.getBooleanValue(params, "includeStop", false);
        int useHis = MapUtils.getIntValue(params, "useHis", 0);
        int dataStatus = MapUtils.getIntValue(params, "dataStatus", 1);
        int includeAbandon = MapUtils.getIntValue(params, "includeAbandon", 0);

        return findTaxFilesBy(props, includeStop, () -> {
          List<QFilter> filters = new ArrayList<>(2);
          // includeAbandon 0, the default, excludes status E. Any other value keeps discarded
          // files.
          if (includeAbandon == 0) {
            filters.add(new QFilter("status", "not in", new String[] {"E"}));
          }
          // useHis codes: 0 matches by boid, 1 by version id, -1 by boid limited to non-current
          // versions, -2 by boid limited to current versions. Any other value adds no id filter at
          // all.
          if (useHis == 0) {
            // 使用boid查询
            filters.add(new QFilter("boid", "in", fileIds));
          } else if (useHis == 1) {
            // 使用档案id, 查询id对应的档案版本(有可能是历史版本)
            filters.add(new QFilter("id", "in", fileIds));

          } else if (useHis == -1) {
            //以档案boid,查询出当前档案为历史版本的数据
            filters.add(new QFilter("boid", "in", fileIds));
            filters.add(new QFilter("iscurrentversion", "=", "0"));
          } else if (useHis == -2) {
            //以档案boid,查询出当前档案为当前版本的数据
            filters.add(new QFilter("boid", "in", fileIds));
            filters.add(new QFilter("iscurrentversion", "=", "1"));
          }

          // dataStatus 1, the default, keeps effecting, expired and to-effect rows. 2 excludes
          // deleted and invalid rows. Any other value adds no datastatus filter.
          if (dataStatus == 1) {
            filters.add(
                new QFilter(
                    "datastatus",
                    "in",
                    new String[] {
                      DataStatusEnum.EFFECTING.getCode(),
                      DataStatusEnum.EXPIRED.getCode(),
                      DataStatusEnum.TO_EFFECT.getCode()
                    }));
          } else if (dataStatus == 2) {
            filters.add(
                new QFilter("datastatus", "not in", new String[]{
                                DataStatusEnum.DELETE.getCode(),
                                DataStatusEnum.INVALID.getCode()
            }));
          }
          return filters;
          }, "bsed desc", null, false);
    }

    /**
     * params.oldTaxFileIds must be a mutable Set of boids; newTaxFileId is added to it. The check
     * passes at once when that set is empty. Otherwise either newTaxFileId or newTaxFileBsed must
     * be present, and the first overlap found ends the call with status 400 and the old file's
     * number.
     */
    @Override
    public Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params) {
        Set<Long> oldTaxFileIds = (Set<Long>)params.get("oldTaxFileIds");
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        if(CollectionUtils.isEmpty(oldTaxFileIds)){
            return result;
        }
        boolean addById = true;
        // 检查新档案的时间交叉情况
        Long newTaxFileId = BaseDataConverter.convert(params.get("newTaxFileId"), Long.class);
        Date newTaxFileBsed = null;
        // An id of 0 counts as absent, and the check falls back to the new effective date.
        if (newTaxFileId !=null && newTaxFileId!= 0L) {
            oldTaxFileIds.add(newTaxFileId);
        } else {
            // Without an id, the new file is checked as the range from newTaxFileBsed with no end
            // date. A missing date returns status 400.
            newTaxFileBsed = BaseDataConverter.convert(params.get("newTaxFileBsed"), Date.class);
            if (newTaxFileBsed == null) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("参数不完整。", "ItcTaxFileServiceImpl_0", "sit-itc-business"));
                result.put("status", 400);
                return result;
            }
            addById = false;
        }

        // 交叉判定
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        // Loads every non-discarded version of the listed files that has normal tax status and a
        // datastatus outside -1 and -2, ordered by bsed. Current and historical versions are both
        // included.
        DynamicObject[] query = serviceHelper.query("id,boid,number,bsed,bsled", new QFilter[]{
                new QFilter("boid", "in", oldTaxFileIds),
                new QFilter("status", "not in", new String[]{"E"}),
                new QFilter("taxstatus", "=", "1"),
                new QFilter("datastatus", "not in", new String[]{"-1", "-2"})
        }, "bsed");

        if (ArrayUtils.isEmpty(query)) {
            return result;
        }

        // 以id为标准，进行判定
        if (addById) {
            // Versions whose boid equals the new file's id are compared pairwise with every other
            // version, using SitDateUtil.isDateRangeOverlap. If none of the new file's versions
            // pass the query filters, newList is empty and the check succeeds.
            List<DynamicObject> oldList = Lists.newArrayListWithExpectedSize(query.length);
            List<DynamicObject> newList = Lists.newArrayListWithExpectedSize(query.length);
            for (DynamicObject object : query) {
                if (newTaxFileId.equals(object.getLong("boid"))) {
                    newList.add(object);
                } else {
                    oldList.add(object);
                }
            }

            for (DynamicObject newData : newList) {
                for (DynamicObject oldData : oldList) {
                    if (SitDateUtil.isDateRangeOverlap(newData.getDate("bsed"), newData.getDate("bsled"),
                        oldData.getDate("bsed"), oldData.getDate("bsled"))) {
                        result.put("success", Boolean.FALSE);
                        result.put("message",
                            ResManager.loadKDString(
                                "在同一时间段内已关联正常算税的个税档案{0}，请重新选择。",
                                "ItcTaxFileServiceImpl_1", "sit-itc-business",
                                new Object[]{oldData.getString("number")}));
                        result.put("status", 400);
                        return result;
                    }
                }
            }
        } else {
            // 以新档案生效日期, 查询是否存在时间交叉的情况
            for (DynamicObject oldData : query) {
                // Each old version is compared with the open range starting at newTaxFileBsed.
                if (SitDateUtil.isDateRangeOverlap(newTaxFileBsed, null,
                    oldData.getDate("bsed"), oldData.getDate("bsled"))) {
                    result.put("success", Boolean.FALSE);
                    result.put("message",
                        ResManager.loadKDString(
                            "在同一时间段内已关联正常算税的个税档案{0}，请重新选择。",
                            "ItcTaxFileServiceImpl_1", "sit-itc-business",
                            new Object[]{oldData.getString("number")}));
                    result.put("status", 400);
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Looks up files by boid for a tax period. The props needed for period matching are always
     * added to a copy of the caller's set.
     */
    @Override
    public Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> props) {
        Set<String> propsTemp = Sets.newHashSet(props);

        propsTemp.add("employee");
        propsTemp.add("iscurrentversion");
        propsTemp.add("taxunit");
        propsTemp.add("boid");

        propsTemp.add("bsed");
        propsTemp.add("bsled");

        // Outside tax calculation, the caller's period object is changed so that its end date
        // becomes the system maximum date. The period filter then only requires bsled to be at or
        // after the period start, or empty.
        boolean calSense = taxPeriodEntity.isCalSense();
        if(!calSense){
            //非算税场景, 将结束日期调整为最大
            taxPeriodEntity.setEndDate(HRDateTimeUtils.getSysMaxDate());
        }
        // In tax calculation only files with taxstatus "1" are kept, because includeStop is false.
        // Otherwise stopped files are included.
        return findTaxFilesBy(propsTemp, !calSense, () -> {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("boid", "in", taxFileIds));
            // In tax calculation only status C rows whose iscurrentversion equals YesOrNoEnum.NO's
            // code are kept. Otherwise every status except E is kept.
            if (calSense) {
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode()));
            } else {
                filters.add(new QFilter("status", "not in", new String[]{"E"}));
            }
            filters.add(new QFilter("datastatus", "not in", new String[]{"-1", "-2"}));
            return filters;
        }, "bsed desc", taxPeriodEntity);
    }

    /**
     * Forwards to TaxFileInfoServiceFactory unchanged.
     */
    @Override
    public Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        return TaxFileInfoServiceFactory.loadTaxFileKeyInfo(relateIds, taxFile, editStatus);
    }

    /**
     * Forwards to TaxFileInfoServiceFactory with the fixed namespace "itc".
     */
    @Override
    public Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> idGroup, Map<String, Set<String>> propGroup) {
        return TaxFileInfoServiceFactory.findPropOfTaxFile("itc", idGroup, propGroup);
    }

    /**
     * @param props         需要查询的字段, 不包含 id,boid,iscurrentversion,bsed,bsled
     * @param includeStop   是否包含算税状态为 停止
     * @param filterSupplier 过滤条件提供者
     * @param orderBy       排序
     * @param taxPeriodEntity 期间, 为空时不按期间过滤
     * @return 符合以上过滤条件的, 所有的个税档案信息
     * format:
     * {
     * success:true/false,
     * status:200/40x,
     * data:
     * {
     * 下为具体的个税档案信息
     * key(长整型) => 个税的主版本id, value:
     * {
     * id:档案的id,
     * boid:档案的主版本id,
     * bsed:档案的开始日期,
     * bsled:档案的结束日期,
     * iscurrentversion: 是否为当前版本,
     * [,props]
     * }
     * }
     * }
     */
    private Map<String, Object> findTaxFilesBy(Set<String> props, boolean includeStop, Supplier<List<QFilter>> filterSupplier, String orderBy, TaxPeriodEntity taxPeriodEntity) {
        // Keys results by boid, the form that findTaxFiles, findTaxFilesOfEmployee and
        // matchCalTaxFiles use.
        return findTaxFilesBy(props, includeStop, filterSupplier, orderBy, taxPeriodEntity, true);
    }

    /**
     * Groups the requested props by entity, queries the header rows, and builds a map entry for
     * each key with id, boid, bsed, bsled and iscurrentversion. Each entity group's service then
     * adds its props to those entries in place.
     */
    private Map<String, Object> findTaxFilesBy(Set<String> props, boolean includeStop,
                                               Supplier<List<QFilter>> filterSupplier, String orderBy,
                                               TaxPeriodEntity taxPeriodEntity, boolean useBoId) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        // 0. 准备数据
        // 0.1 props 按照实体划分
        Map<String, Map<String, String>> groupProps = TaxFileInfoServiceFactory.propGroup(props, "itc");
        // 0.2 表头的字段名称指向处理
        Map<String, String> fileProps = groupProps.get("itc_taxfile");
        // The itc_taxfile group must be present in groupProps. The four version fields are forced
        // into it so every entry carries them, whatever props asked for.
        fileProps.put("boid", "boid");
        fileProps.put("iscurrentversion", "iscurrentversion");
        fileProps.put("bsed", "bsed");
        fileProps.put("bsled", "bsled");

        // 0.3 本体档案的提取内容
        PropertiesQueryInfo queryInfo = PropertiesQueryInfo.special("itc_taxfile", fileProps.values().toArray(new String[0]));
        // The supplier's list is extended below, so it must be modifiable. Every supplier in this
        // class returns a new ArrayList.
        List<QFilter> filters = filterSupplier.supply();
        if (!includeStop) {
            // 不包含已停止算税的档案
            filters.add(new QFilter("taxstatus", "=", "1"));
        }

        // Keeps files whose range touches the period: bsed on or before the period end, and bsled
        // on or after the period start or empty. Example: a file ending before the period start is
        // dropped, and an open-ended file starting before the period end is kept.
        if (taxPeriodEntity != null) {
            // 排除结束日期在目标期间前的数据以及开始日期在结束日期后的数据
            filters.add(new QFilter("bsed", "<=", taxPeriodEntity.getEndDate()));
            filters.add(new QFilter("bsled", ">=", taxPeriodEntity.getStartDate())
                .or("bsled", "is null", null));
        }

        // 1. find taxfiles
        DynamicObject[] taxFiles = SitDataServiceHelper.commonQuery(queryInfo, filters.toArray(new QFilter[0]), orderBy);
        // No match still counts as success, with an empty data map.
        if (ArrayUtils.isEmpty(taxFiles)) {
            result.put("data", Collections.emptyMap());
            return result;
        }

        // 2. group by bo id
        Map<Long, List<DynamicObject>> taxFileGroupByBo = Maps.newHashMapWithExpectedSize(taxFiles.length);
        // key => boid 或 档案id
        Map<Long, Map<String, Object>> data = Maps.newHashMapWithExpectedSize(taxFiles.length);
        // When keyed by boid, each version of a file overwrites the previous entry. With rows in
        // bsed descending order, the entry finally holds the version with the earliest bsed.
        // Example: versions starting on days 9, 5 and 2 leave the day-2 version.
        for (DynamicObject taxFile : taxFiles) {
            long boId = taxFile.getLong("boid");
            List<DynamicObject> objects = taxFileGroupByBo.computeIfAbsent(boId, key -> Lists.newArrayListWithExpectedSize(4));
            objects.add(taxFile);

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(props.size());
            long id = taxFile.getLong("id");
            map.put("id", id);
            map.put("boid", boId);
            map.put("bsed", taxFile.getDate("bsed"));
            map.put("bsled", taxFile.getDate("bsled"));
            map.put("iscurrentversion", taxFile.getBoolean("iscurrentversion"));
            if (useBoId) {
                data.put(boId, map);
            } else {
                data.put(id, map);
            }
        }

        // 3. 档案按照生效日期排序
        for (Map.Entry<Long, List<DynamicObject>> entry : taxFileGroupByBo.entrySet()) {
            // Each boid's versions are re-sorted oldest first before they go to the gathering
            // services.
            entry.getValue().sort(Comparator.comparing(taxFile -> taxFile.getDate("bsed")));
        }

        // Every entity group, the header included, is filled by the service that
        // TaxFileInfoServiceFactory picks by entity number, writing into the shared data map.
        for (Map.Entry<String, Map<String, String>> entry : groupProps.entrySet()) {
            try {
                TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber(entry.getKey());
                infoService.gatherInfoOf(data, taxFileGroupByBo, entry.getValue(), taxPeriodEntity, useBoId);
            } catch (Exception ext) {
                // Any failure is logged and thrown again as KDBizException with the same message,
                // so one failing group ends the whole query.
                LOGGER.error("gatherInfo error by ns:", ext);
                throw new KDBizException(ext.getMessage());
            }
        }

        result.put("data", data);
        return result;
    }

    /**
     * Runs a single save on itc_taxfile with src API, with the three data-permission skip
     * variables always set. It adds one result entry per entity in the same order as allData.
     */
    private void validateAndSave(List<Map<String, Object>> resData, List<DynamicObject> allData, String actionWay, String action) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "API");
        option.setVariableValue("ITCFILE_ACTIONWAY", actionWay);
        option.setVariableValue("action", action);
        // 跳过数据权限校验
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationResult opRes = OperationServiceHelper.executeOperate("save", "itc_taxfile",
                allData.toArray(new DynamicObject[0]), option);

        List<IOperateInfo> errorOrValidateInfo = opRes.getAllErrorOrValidateInfo();
        // Without errors, every entity gets a success entry carrying its tmpid.
        if (errorOrValidateInfo.isEmpty()) {
            List<Object> successPkIds = opRes.getSuccessPkIds();
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> itemRes = BaseResult.packageResult(true,
                        ResultStatusEnum.INFO.getCode(), null, null);
                // The id is read from successPkIds by position, which assumes the list is in the
                // same order as allData. If that list is empty, id is -1 only when actionWay is
                // "1"; otherwise no id is set.
                if (!CollectionUtils.isEmpty(successPkIds)) {
                    // 返回数据的明细id
                    itemRes.put("id", successPkIds.get(i));
                } else {
                    if ("1".equals(actionWay)) {
                        itemRes.put("id", -1);
                    }
                }
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                resData.add(itemRes);
            }
        } else {
            // 发生异常的情况
            Map<Integer, StringBuilder> errorMsgMap = new HashMap<>(errorOrValidateInfo.size());
            String fieldTipsSplit = "，";
            for (IOperateInfo info : errorOrValidateInfo) {
                OperateErrorInfo errorInfo = (OperateErrorInfo)info;
                int ri = errorInfo.getDataEntityIndex();
                StringBuilder errorBuilder = errorMsgMap.computeIfAbsent(ri, index -> new StringBuilder());
                errorBuilder.append(errorInfo.getMessage()).append(fieldTipsSplit);
                String logMsg = "by dev validateAndSave key = " + info.getPkValue() + " msg = " + info.getMessage();
                LOGGER.info(logMsg);
            }

            for (int i = 0; i < allData.size(); i++) {
                StringBuilder message = errorMsgMap.get(i);
                if (message != null && message.length() > 0) {
                    // 去除最后一个分隔符
                    message.delete(message.length() - fieldTipsSplit.length(), message.length());
                }
                // An entity with no collected message is reported as successful, with its tmpid
                // and the id it holds after the failed operation.
                boolean success = message == null;
                Map<String, Object> itemRes = BaseResult.packageResult(success,
                        ResultStatusEnum.ERROR.getCode(), success? null : message.toString(), null);
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                itemRes.put("id", allData.get(i).getLong("id"));
                resData.add(itemRes);
            }
        }
    }

    /**
     * Builds a new itc_taxfile entity from one flat input map. Every entity starts as status "A"
     * with enable 1 and taxstatus "1".
     */
    private DynamicObject packageData(Map<String, Object> data, Map<String, Map<Object, DynamicObject>> baseDataMap) {
        HRBaseServiceHelper taxFileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        // Converts bsed, createtime and modifytime in the input map itself before they are copied.
        SitDateUtil.convertDate(data, new String[]{"bsed", "createtime", "modifytime"});
        DynamicObject result = taxFileServiceHelper.generateEmptyDynamicObject();
        result.set("number", data.get("number"));
        result.set("employee", data.get("employee"));
        result.set("org", data.get("org"));
        result.set("taxregion", data.get("taxregion"));
        result.set("empgroup", data.get("empgroup"));
        result.set("taxunit", data.get("taxunit"));
        result.set("bsed", data.get("bsed"));
        result.set("isescrowstaff", data.get("isescrowstaff"));

        // 传入的是编码或id时, 转换为基础资料对象
        Object taxPayerType = data.get("taxpayertype");
        // A String or Long is looked up in the preloaded base data, and an unknown key sets null.
        // A DynamicObject is used as it is. Any other type, such as Integer, leaves
        // taxpayertypetmp unset.
        if (taxPayerType instanceof String || taxPayerType instanceof Long) {
            DynamicObject taxPayerTypeObj = baseDataMap.get("itc_taxpayertype").get(taxPayerType);
            result.set("taxpayertypetmp", taxPayerTypeObj);
        } else if (taxPayerType instanceof DynamicObject) {
            result.set("taxpayertypetmp", taxPayerType);
        }

        Object empType = data.get("emptype");
        // emptype follows the same rules as taxpayertype, using the itc_emptype map.
        if (empType instanceof String || empType instanceof Long) {
            DynamicObject empTypeObj = baseDataMap.get("itc_emptype").get(empType);
            result.set("emptypetmp", empTypeObj);
        } else if (empType instanceof DynamicObject) {
            result.set("emptypetmp", empType);
        }

        result.set("empdatetmp", data.get("empdate"));
        result.set("empsituationtmp", data.get("empsituation"));
        result.set("isdeductexpstmp", data.get("isdeductexps"));
        result.set("createtime", data.get("createtime"));
        result.set("modifytime", data.get("modifytime"));
        result.set("creator", data.get("creator"));
        result.set("modifier", data.get("modifier"));
        result.set(TMP_ID, data.get(TMP_ID));
        result.set("enable", 1);
        result.set("taxstatus", "1");
        result.set("status", "A");
        return result;
    }

    /**
     * Forwards to TaxFileInfoServiceFactory unchanged.
     */
    @Override
    public Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> relateIds,
        DynamicObject taxFile, int editStatus) {
        return TaxFileInfoServiceFactory.loadTaxFileKeyInfoByVid(relateIds, taxFile, editStatus);
    }

    /**
     * taxFileId is a boid, and 0 returns an empty data map. Only non-current, non-discarded
     * versions with datastatus outside -1 and -2 are returned, shaped as boid mapped to version id
     * mapped to the requested props.
     */
    @Override
    public Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean includeStop) {
        // 0. 准备返回的保存结果
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        // 1. 判定查询值是否存在
        if(0L == taxFileId){
            // 查询值不存在
            result.put("data", Collections.emptyMap());
            return result;
        }

        // 2. 构建过滤的返回值
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("boid", "=", taxFileId));
        filters.add(new QFilter("status", "!=", "E"));
        // 只查询非当前版本的数据
        filters.add(new QFilter("iscurrentversion", "!=", "1"));
        filters.add(new QFilter("datastatus", "not in", new String[]{"-1", "-2"}));
        if (!includeStop) {
            filters.add(new QFilter("taxstatus", "=", "1"));
        }

        // 3. 查询字段默认包含boid
        if (props == null) {
            props = Sets.newHashSet();
        }
        // "boid" is added to the caller's own set, or to a new set when props is null, because it
        // is needed to key the result.
        props.add("boid");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        // The props are joined into the field list of the query, so every entry must be a valid
        // itc_taxfile field name.
        DynamicObject[] taxFiles = helper.query(String.join(",", props), filters.toArray(new QFilter[0]));
        // 4. 没有查询到
        if (ArrayUtils.isEmpty(taxFiles)) {
            result.put("data", Collections.emptyMap());
            return result;
        }
        // 5. 结构数据
        Map<Long, Map<Long, Object>> data = Maps.newHashMapWithExpectedSize(taxFiles.length);
        // One inner map is shared by every row. That works because the boid filter gives all rows
        // the same boid, so data ends up with a single key.
        Map<Long, Object> map2 = Maps.newHashMapWithExpectedSize(props.size());
        for (DynamicObject dy : taxFiles)  {
            Map<String, Object> map1 = Maps.newHashMapWithExpectedSize(props.size());
            // 第一层为具体的属性
            for (String prop : props) {
                map1.put(prop, dy.get(prop));
            }
            map2.put(dy.getLong("id"), map1);
            data.put(dy.getLong("boid"), map2);
        }
        result.put("data", data);
        return result;
    }
}
