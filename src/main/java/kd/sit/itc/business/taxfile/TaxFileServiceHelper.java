/*
 * Provides static helpers for tax file (itc_taxfile) records and their sub-entities. They query
 * the latest archived file of a person and the persons who already have an effective file, and
 * they validate and filter the province, city and county pickers on the edit form. They clear
 * sub-entry data such as bank cards or investor information, after checking tax task references
 * inside a new transaction, and they cache base-data lookups in maps supplied by the caller. They
 * also start tax data basic initialization for a tax task, either synchronously or asynchronously.
 * The methods hold no state of their own: shared state is only the caller's maps and the view's
 * page cache. The picker flow runs getLevelByField, then the three-argument getQFilterByFlag,
 * which delegates to the two-argument overload for parent filtering.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.impl.gather.AbstractInfoGather;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtaskguide.task.InitTaxDataBasicTask;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.EmployeeHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.business.watch.lock.TaxTaskInitLock;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 新、旧个税档案服务帮助类
 */
public class TaxFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxFileServiceHelper.class);

    /**
     * 查找人员最新旧档案（排除当前档案）
     * @param personId 人员id
     * @param excludeTaxFileId  排除的档案id
     * @return  最新旧档案
     */
    public static DynamicObject findLatestOldFileOfPerson(long personId, long excludeTaxFileId){

        // Every call builds a fresh helper bound to itc_taxfile; nothing is cached between calls.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");

        // 时间倒序 + 下面基础过滤条件，取第一条即最新旧档案
        List<QFilter> qFilters = new ArrayList(10);
        // Excludes the caller's own file, so it cannot be returned even when it has the latest
        // bsed.
        qFilters.add(new QFilter("id", "!=", excludeTaxFileId));
        qFilters.add(new QFilter("employee.id", "=", personId));
        // Only audited ("C"), current-version rows whose datastatus is "1" qualify; all five
        // conditions are ANDed because they are passed as a filter array.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
        qFilters.add(new QFilter("datastatus", "=", DataStatusEnum.EFFECTING.getCode()));

        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("itc_taxfile");
        // The select list is derived from the entity's metadata under the default filter, so the
        // returned object carries the file's full queried property set rather than just id.
        String props = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        // Rows are sorted by bsed descending, so element 0 is the qualifying file with the latest
        // bsed; rows with equal bsed come back in whatever order the query yields.
        DynamicObject[] taxfiles = serviceHelper.query(props, qFilters.toArray(new QFilter[0]), "bsed desc");

        // Returns null rather than an empty object when no other qualifying file exists, so
        // callers must null-check.
        return ArrayUtils.isEmpty(taxfiles) ? null : taxfiles[0];
    }

    /**
     * 更改实体字段信息
     *
     * @param entityName 实体id
     * @param entityIds  实体数据id
     * @param fieldKey   字段key
     * @param value      修改后字段的值
     */
    private static void updateAfterModifyDyobjs(String entityName, List<Long> entityIds, String fieldKey,
                                                String value) {
        // Loads only the single fieldKey column for the given ids, sets every loaded row to the
        // same string value, then writes them back in one update call.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("id", "in", entityIds);
        DynamicObject[] dyobjs = serviceHelper.query(fieldKey, new QFilter[]{qFilter});
        for (DynamicObject dyobj : dyobjs) {
            dyobj.set(fieldKey, value);
        }
        serviceHelper.update(dyobjs);
    }

    /**
     * 给档案批量赋扩展信息
     *
     * @param taxFiles 档案列表
     * @return 批量赋值结果
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles,
                                                             TaxFileOpContext taxFileOpContext) {

        // 避免报空指针问题
        if (CollectionUtils.isEmpty(taxFiles)) {
            // An empty or null list short-circuits to a successful result with null data, before
            // taxFileOpContext is touched, so the context is not used in that case.
            return new BatchResult<>(true, null);
        }
        // 添加扩展信息
        taxFileOpContext.addExtraInfo(taxFiles.toArray(new DynamicObject[0]), e -> e.getLong("id"));

        // 赋扩展信息
        return AbstractInfoGather.gatherExtraInfo(taxFiles, taxFileOpContext);
    }

    /**
     * 根据地区字段判断维度层级
     *
     * @param flag 各级地区的字段
     * @return 区县是3 市是2 省是1，其他是0
     */
    public static int getLevelByField(String flag) {

        // Maps a region field key to its division level. For example, "habitrescity" gives 2 and
        // "addresscounty" gives 3, while any key not listed gives 0. A null flag throws
        // NullPointerException, as any switch on a null String does.
        int level = 0;
        switch (flag) {
            case "regpermres":
            case "habitres":
            case "address":
            case "province":
                level = 1;
                break;
            case "regpermrescity":
            case "habitrescity":
            case "addresscity":
                level = 2;
                break;
            case "habitrescounty":
            case "regpermrescounty":
            case "addresscounty":
                level = 3;
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * 本函数判断字段属性对应的地区是否是中国。
     * @param flag 待判断的字段属性
     * @param countryId 字段属性对应的地区
     * @return 是否是中国
     */
    public static boolean validateIsBelongToChina(String flag, long countryId) {

        // Only the three province-level keys can yield true, and only when countryId equals the
        // fixed id 1000001L. A city or county key such as "habitrescity" always returns false,
        // whatever the country id.
        boolean isChina = false;
        switch (flag) {
            case "regpermres":
            case "habitres":
            case "address":
                if (1000001L == countryId) {
                    isChina = true;
                }
                break;
            default:
                break;
        }
        return isChina;
    }

    /**
     * 该方法对字段依赖的上级地区进行校验，看是否填写。
     * @param field  待校验的字段属性
     * @param formView 界面
     * @return 校验是否通过
     */
    public static boolean validateAdmindivisionIsEmpty(String field, IFormView formView) {

        // 当前界面的数据实体
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        // Defaults to true, so province-level keys and unknown keys always pass. Each city or
        // county key checks only its direct parent, so a county field checks the city value, not
        // the province.
        boolean flag = true;
        switch (field) {
            case "regpermrescity":
                // When the parent value is missing the user sees an error notification
                // immediately, in addition to the false result; callers should not show a second
                // message.
                if (null == dataEntity.get("regpermres")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（省）。",
                            "TaxFileServiceHelper_3", "sit-itc-business", new Object[0]));
                }
                break;
            case "regpermrescounty":
                if (null == dataEntity.get("regpermrescity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（市）。",
                            "TaxFileServiceHelper_4", "sit-itc-business", new Object[0]));
                }

                break;
            case "habitrescity":
                if (null == dataEntity.get("habitres")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（省）。",
                            "TaxFileServiceHelper_5", "sit-itc-business", new Object[0]));
                }
                break;
            case "habitrescounty":
                if (null == dataEntity.get("habitrescity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（市）。",
                            "TaxFileServiceHelper_6", "sit-itc-business", new Object[0]));
                }

                break;
            case "addresscity":
                if (null == dataEntity.get("address")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（省）。",
                            "TaxFileServiceHelper_7", "sit-itc-business", new Object[0]));
                }
                break;
            case "addresscounty":
                if (null == dataEntity.get("addresscity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（市）。",
                            "TaxFileServiceHelper_8", "sit-itc-business", new Object[0]));
                }
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * 查询条件过滤方法：按所在层级和是否启用过滤，市、区县字段再加上级地区过滤
     * @param flag  待查询的字段
     * @param level  与字段对应的层级
     * @param formView 当前界面
     * @return 返回过滤条件
     */
    public static QFilter  getQFilterByFlag(String flag, int level, IFormView formView) {
        // Every picker is restricted to divisions of the requested level that are enabled ("1").
        // Province-level keys receive only these two conditions.
        QFilter qFilter = new QFilter("level", "=", level);
        qFilter.and(new QFilter("enable", "=", "1"));

        // 当前界面实体
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        switch (flag) {
            case "regpermrescity":
            case "regpermrescounty":
            case "habitrescity":
            case "habitrescounty":
            case "addresscity":
            case "addresscounty":
                // City and county keys are further narrowed to children of the parent already
                // chosen. For example, "regpermrescounty" with level 3 gives level = 3 AND enable
                // = 1 AND parent.id = value of regpermrescity.id.
                qFilter.and(getQFilterByFlag(flag, dataEntity));
                break;
            default:
                break;
        }
        return qFilter;
    }

    /**
     * 计算字段对应的地区过滤条件
     * @param flag 待过滤地区的字段
     * @param dataEntity 界面数据实体
     * @return 过滤条件
     */
    public static QFilter getQFilterByFlag(String flag, DynamicObject dataEntity) {

        // Maps each city or county field to the property path of its parent field. The map is
        // rebuilt on every call.
        Map<String, String> filterMap = new HashMap<>(16);
        filterMap.put("regpermrescity", "regpermres.id");
        filterMap.put("regpermrescounty", "regpermrescity.id");
        filterMap.put("habitrescity", "habitres.id");
        filterMap.put("habitrescounty", "habitrescity.id");
        filterMap.put("addresscity", "address.id");
        filterMap.put("addresscounty", "addresscity.id");

        // For example, flag "addresscounty" reads dataEntity.getLong("addresscity.id") and returns
        // parent.id = that id. The three-argument overload only calls this for the six mapped
        // keys.
        return new QFilter("parent.id", "=", dataEntity.getLong(filterMap.get(flag)));
    }

    /**
     * 判断档案关联的个税任务中是否存在任务状态为“0”的任务。
     *
     * @param taxFileId 档案id
     * @param qFilter   附加的过滤条件
     * @return boolean
     */
    public static boolean validateTaxDataStatus(long taxFileId, QFilter qFilter) {

        // Works in two queries: first the distinct tax task ids referenced by this file's
        // itc_taxdata rows (optionally narrowed by the extra filter), then those tasks' statuses.
        boolean flag = false;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        // A null extra filter means every tax data row of the file is considered.
        if (null != qFilter) {
            filter.and(qFilter);
        }
        DynamicObject[] taxDataDyObj = serviceHelper.query("taxtask.id", new QFilter[]{filter});
        // The set removes duplicates when several tax data rows point at the same task, so the
        // second query lists each task id once.
        Set<Long> taxTaskIdsSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : taxDataDyObj) {
            long taxTaskId = dynamicObject.getLong("taxtask.id");
            taxTaskIdsSet.add(taxTaskId);
        }
        // When the file has no tax data rows the method returns false without querying
        // itc_taxtask.
        if (!taxTaskIdsSet.isEmpty()) {
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            QFilter taskFilter = new QFilter("id", "in", taxTaskIdsSet);
            DynamicObject[] taxTaskDyObj = taxTaskHelper.query("id,taskstatus", new QFilter[]{taskFilter});
            for (DynamicObject dynamicObject : taxTaskDyObj) {
                // Returns true at the first task whose taskstatus is "0"; the remaining tasks are
                // not examined.
                if (HRStringUtils.equals("0", dynamicObject.getString("taskstatus"))) {
                    flag = true;
                    return flag;
                }
            }
            return flag;
        } else {
            return flag;
        }
    }

    /**
     * 查询关联实体。（根据页面号和档案id查询相关的关联实体）
     *
     * @param pageNum   页面号
     * @param taxFileId 档案id
     * @return 关联实体
     */
    public static DynamicObject queryRealteDynamicObject(String pageNum, long taxFileId) {

        // The pageNum argument is used directly as the entity name, and the single object whose
        // taxfile equals the given id is loaded.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNum);
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        return serviceHelper.loadDynamicObject(filter);
    }

    /**
     * 根据页面缓存中的pageids获取子页面 formView
     *
     * @param view 界面
     * @return 子页面
     */
    public static Map<String, IFormView> getChildFormView(IFormView view) {

        HRPageCache pageCache = new HRPageCache(view);
        // The page cache entry "pageids" maps a child page key to the page id used to look up the
        // view.
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        // The cache must already hold the pageids entry, because this log call dereferences the
        // map.
        LOGGER.info("pageIds is {}", pageIds.toString());
        for (Map.Entry<String, String> pageNumber : pageIds.entrySet()) {
            IFormView baseView = view.getViewNoPlugin(pageIds.get(pageNumber.getKey()));
            // Keys whose page id no longer resolves to a view are skipped, so the returned map can
            // hold fewer entries than the cached pageids.
            if (baseView == null) {
                continue;
            }
            childViewMap.put(pageNumber.getKey(), baseView);
        }
        return childViewMap;
    }

    /**
     * 地区弹窗打开方法。弹出地区窗口，选择地区。
     *
     * @param event    页面事件
     * @param view     界面
     * @param fieldKey 待选择的字段
     */
    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {

        // Repoints the F7 list to bd_admindivision and passes the fixed id 1000001L as both custom
        // parameters.
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.setBillFormId("bd_admindivision");
        param.setCustomParam("id", 1000001L);
        param.setCustomParam("countryId", 1000001L);
        ListFilterParameter listFilterParameter = param.getListFilterParameter();

        // 根据单据体不同字段的所在层级过滤
        int level = TaxFileServiceHelper.getLevelByField(fieldKey);
        // Builds the level, enable and, for city or county fields, the parent filter from the
        // current form values, as described for getQFilterByFlag.
        QFilter qFilter = TaxFileServiceHelper.getQFilterByFlag(fieldKey, level, view);
        // 只显示中国的行政区划
        qFilter.and(new QFilter("country.id", "=", 1000001L));
        // Replaces whatever filter the list parameter carried with this combined filter before the
        // form is shown.
        listFilterParameter.setFilter(qFilter);
        view.showForm(param);
    }

    /**
     * 查询当前生效档案中的人员集合
     *
     * @param taxFileIds 档案id
     * @param employeeIds          人员id
     * @param numbers              工号
     * @param countryId            国家
     * @return 人员id
     */
    public static List<Long> getCurFileEffectPersonIds(List<Long> taxFileIds, List<Long> employeeIds,
                                                       List<String> numbers, Long countryId) {
        // Stays null unless at least one file matches, so callers receive null, not an empty list,
        // when nothing is found.
        List<Long> resultList = null;
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        HRBaseServiceHelper fileService = new HRBaseServiceHelper("itc_taxfile");
        // First branch: files of the given employees whose number is not in numbers, within the
        // tax region countryId, with taxstatus "1" and status "C".
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        filter.and(new QFilter("number", "not in", numbers));
        filter.and(new QFilter("taxregion.id", "=", countryId));
        filter.and(new QFilter("taxstatus", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // Second branch: files whose number is in numbers but whose id is not in taxFileIds, with
        // the same region and status conditions.
        QFilter qfilter = new QFilter("id", "not in", taxFileIds);
        qfilter.and(new QFilter("number", "in", numbers));
        qfilter.and(new QFilter("taxregion.id", "=", countryId));
        qfilter.and(new QFilter("taxstatus", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));

        // The two branches are ORed, so a file qualifies by either employee or number.
        DynamicObject[] fileDys = fileService.query("id,employee,employee.id,iscurrentversion,bsed,datastatus", new QFilter[] {filter.or(qfilter)});
        if (ArrayUtils.isNotEmpty(fileDys)) {
            resultList = Arrays.stream(fileDys)
                    .filter(dy -> {
                        Boolean iscurrentversion =  dy.getBoolean("iscurrentversion");
                        Date bsed = dy.getDate("bsed");
                        String datastatus = dy.getString("datastatus");
                        // Keeps current versions, or non-current versions that take effect after
                        // today and have datastatus "0". For example, a non-current row with bsed
                        // tomorrow passes, but one with bsed today fails because after() is
                        // strict. Employee ids are collected into a list, so a person with several
                        // qualifying files appears several times.
                        return iscurrentversion
                                || !iscurrentversion && bsed.after(today) && datastatus.equals("0");})
                    .map(dy -> dy.getLong("employee.id"))
                    .collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * 验证引入的人员必填信息。
     *
     * @param iitEmployee 导入/引用人员信息
     * @param dataSource  人员来源（“0”或“-1”）
     * @return 人员必填基础信息缺失错误
     */
    public static String validateEmployeeMustInput(DynamicObject iitEmployee, String dataSource) {

        // Builds a list of the display names of required fields that are empty on the employee,
        // then turns it into a message chosen by the data source.
        StringBuilder fieldsName = new StringBuilder();
        // 分隔符
        String split = ResManager.loadKDString("、", "TaxFilePlugin_17", "sit-itc-formplugin",
                new Object[0]);
        // Iterates every property of the employee's entity type, not just the fields known to the
        // form.
        for (IDataEntityProperty property : iitEmployee.getDataEntityType().getProperties()) {
            // 证件类型不校验
            if ("taxcrdltype".equals(property.getName())) {
                continue;
            }
            // 必录字段为空时记录字段名
            if (isMustInput(property) && (iitEmployee.get(property) == null || "".equals(iitEmployee.get(property)))) {
                fieldsName.append(property.getDisplayName()).append(split);
            }
        }

        String failMsg = "";
        // 说明不为空 证明 有某些信息没有填写
        if (!Strings.isNullOrEmpty(fieldsName.toString())) {

            // Removes the trailing separator. For example, "A、B、" becomes "A、B" by deleting
            // split.length() characters from the end.
            int length = fieldsName.length();
            fieldsName.delete(length - split.length(), length);
            // 引入人员缺基础信息
            if (StringUtils.equals(dataSource, "0")) {
                // Data source "0" produces the "cannot be selected" wording and "-1" the plain
                // wording. Any other source returns an empty string even when fields are missing.
                failMsg = MessageFormat.format(ResManager.loadKDString(
                        "{0}（工号{1}）的人员信息“{2}”未维护，无法选中。",
                        "TaxFileServiceHelper_9", "sit-itc-business", new Object[0]), iitEmployee.getString("name"), iitEmployee.getString("number"), fieldsName);
            } else if (StringUtils.equals(dataSource, "-1")) {
                failMsg = MessageFormat.format(
                        ResManager.loadKDString("{0}（工号{1}）的人员信息“{2}”未维护。",
                                "TaxFileServiceHelper_10", "sit-itc-business", new Object[0]), iitEmployee.getString("name"), iitEmployee.getString("number"), fieldsName);
            }
        }
        // An empty string means no required field is missing, or the data source was neither "0"
        // nor "-1".
        return failMsg;
    }

    /**
     * 判断property是否必填
     *
     * @param property 字段属性
     * @return boolean
     */
    private static boolean isMustInput(IDataEntityProperty property) {

        // Only FieldProp and BasedataProp carry a must-input flag here; every other property type
        // is treated as optional.
        if (property instanceof FieldProp) {
            return ((FieldProp) property).isMustInput();
        }
        return property instanceof BasedataProp && ((BasedataProp) property).isMustInput();
    }

    /**
     * 清空档案-单据体下条数据
     * @param taxFileId 税务档案id
     * @param entityName 实体名称
     * @param displayName 子实体名称
     * @return 处理结果
     */
    public static BaseResult<?> deleteTaxFileSubInfo(Long taxFileId, String entityName, String displayName) {
        // 境外人员信息, 国籍信息在人员上, 校验在档案上是否能操作
        if ("itc_overseasperson".equals(entityName)) {
            // For overseas person info the file is looked up by its boid, and clearing is refused
            // when the employee's nationality id differs from the fixed id 1010L.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
            QFilter taxFileFilter = new QFilter("boid", "=", taxFileId);
            DynamicObject taxFile = helper.queryOne(
                    "status,employee.nationality.id,employee.nationality.name", new QFilter[]{taxFileFilter});
            // When no file matches the boid, this check is skipped and processing continues with
            // the sub-entity query.
            if (null != taxFile && 1010L != taxFile.getLong("employee.nationality.id")) {
                return BaseResult.fail(ResManager.loadKDString(
                        "国籍（地区）是{0}，不能清空境外人员信息。",
                        "TaxFileServiceHelper_21", "sit-itc-business",
                        new Object[]{taxFile.getString("employee.nationality.name")}));
            }
        }
        // Loads every sub-entity row of the file that is not already in status "E".
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] dys = helper.query("boid,id,status,taxfile.employee.nationality", new QFilter[]{filter, statusFilter});
        // No such rows means there is nothing to clear, reported as possibly deleted data.
        if (null == dys || 0 == dys.length) {
            return BaseResult.fail(ResManager.loadKDString(
                    "当前档案信息可能被删除，请检查。",
                    "TaxFileServiceHelper_22", "sit-itc-business", new Object[0]));
        } else {
            // The ids of all loaded rows are collected once and reused for the reference check and
            // the physical delete.
            Set<Long> pIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            // The first row's status decides the path for all rows: "B" is refused, "A" is
            // physically deleted, anything else is marked "E".
            String status = dys[0].getString("status");
            if ("B".equals(status)) {
                return BaseResult.fail(ResManager.loadKDString(
                        "已提交的数据不可删除。",
                        "TaxFileServiceHelper_13", "sit-itc-business", new Object[0]));
            }
            DynamicObject[] taxDataBasics = new DynamicObject[0];
            // For audited rows, task references are checked first; on success the returned detail
            // rows already have their reference cleared and only need saving.
            if ("C".equals(status)) {
                // 校验是否被任务引用
                BaseResult<DynamicObject[]> result = getSubInfoUsedByTask(pIds, taxFileId, entityName, displayName);
                if (!result.isSuccess()) {
                    return BaseResult.fail(result.getMessage());
                } else {
                    taxDataBasics = result.getData();
                }
            }
            // A new transaction wraps the status update and the detail save, so both commit
            // together or roll back together when an exception occurs.
            TXHandle txHandle = TX.requiresNew();
            try {
                // Status "A" rows are removed physically, so no detail references are touched in
                // that branch.
                if ("A".equals(status)) {
                    helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", pIds)});
                } else {
                    // Other statuses are marked "E" and saved, keeping the rows but excluding them
                    // from later queries that filter out "E".
                    for (DynamicObject entry : dys) {
                        entry.set("status", "E");
                    }
                    helper.save(dys);
                    // Saves the detail rows whose reference field was set to 0 by
                    // getSubInfoUsedByTask; an empty array skips this save.
                    if (null != taxDataBasics && taxDataBasics.length > 0) {
                        // 修改明细引用
                        helper = new HRBaseServiceHelper("itc_taxdatabasic");
                        helper.save(taxDataBasics);
                    }
                }
                // Returns from inside the try; the finally block still closes the transaction
                // handle afterwards.
                return BaseResult.success(null);
            } catch (Exception e) {
                // Any failure marks the transaction for rollback before it is wrapped in a
                // KDBizException with the delete-failed message.
                txHandle.markRollback();
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("删除失败，发生异常。",
                        "TaxFileSubInfoList_0", "sit-itc-formplugin", new Object[0])));
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Maps the sub-entity name to the itc_taxdatabasic field that references it. It fails when a
     * detail row referencing the sub-entry is used or declared, and otherwise returns those rows
     * with the reference zeroed.
     */
    private static BaseResult<DynamicObject[]> getSubInfoUsedByTask(Set<Long> pIds, Long taxFileId, String entityName, String displayName) {
        QFilter filter = null;
        String propertis = null;
        switch (entityName) {
            case "itc_investor":
                filter = new QFilter("investor", "in", pIds);
                propertis = "investor";
                break;
            case "itc_overseasperson":
                filter = new QFilter("overseasperson", "in", pIds);
                propertis = "overseasperson";
                break;
            case "itc_bankcard":
                filter = new QFilter("bankcard", "in", pIds);
                propertis = "bankcard";
                break;
            case "itc_specialinfo":
                filter = new QFilter("specialinfo", "in", pIds);
                propertis = "specialinfo";
                break;
            default:
                break;
        }
        // Entity names outside the four supported ones leave the filter null and yield a failure
        // result, not an exception.
        if (null == filter) {
            return BaseResult.fail(ResManager.loadKDString(
                    "当前档案信息可能被删除，请检查。",
                    "TaxFileServiceHelper_11", "sit-itc-business", new Object[0]));
        }
        // Only audited ("C") detail rows are checked and returned.
        QFilter statusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] taxDataBasics = helper.query("id,srcrefnum,declarestatus," + propertis,
                new QFilter[] { filter, statusFilter });
        // No referencing detail rows gives success with an empty array, so the caller saves no
        // details.
        if (null == taxDataBasics || 0 == taxDataBasics.length) {
            return BaseResult.success(new DynamicObject[0]);
        } else {
            // A single row that is referenced by calculation or already declared blocks clearing
            // of the whole set.
            if (checkCalStatus(taxDataBasics) || checkPersonDeclare(taxDataBasics)) {
                return BaseResult.fail(ResManager.loadKDString(
                        "{0}已被个税任务引用，不能清空。",
                        "TaxFileServiceHelper_15", "sit-itc-business", new Object[] { displayName }));
            }
            // Sets the reference field to 0L on the loaded objects only; the caller persists them
            // inside its transaction.
            for (DynamicObject taxDataBasic : taxDataBasics) {
                taxDataBasic.set(propertis, 0L);
            }
            return BaseResult.success(taxDataBasics);
        }
    }

    /**
     * 判断明细使用情况是否被使用
     * @param taxDataBasics  明细行集合
     * @return 明细行是否在使用状态
     */
    private static boolean checkCalStatus(DynamicObject[] taxDataBasics) {
        // True as soon as any row's srcrefnum differs from the NO_REF code; an empty array gives
        // false.
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            if (!SrcRefNumEnums.NO_REF.getCode().equals(dynamicObject.getString("srcrefnum"))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断明细声明情况是否被申报
     * @param taxDataBasics 明细数据集合
     * @return 明细数据是否被申报
     */
    private static boolean checkPersonDeclare(DynamicObject[] taxDataBasics) {
        // True as soon as any row's declarestatus equals the YES code; an empty array gives false.
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            if (YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("declarestatus"))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 基础资料map获取
     * @param entities 基础资料类型
     * @return map
     */
    public static Map<String, Map<Object, DynamicObject>> getBaseDataMap(List<String> entities) {
        // Returns, per entity name, one map that holds each audited, enabled row twice: under its
        // number as a String and under its id as a Long.
        Map<String, Map<Object, DynamicObject>> baseDataMap = Maps.newHashMapWithExpectedSize(entities.size());
        for (String entity : entities) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query("id,number", new QFilter[] { filter });

            // A repeated entity name in the input reuses the existing inner map, so its rows are
            // added again into the same map.
            Map<Object, DynamicObject> objectMap = baseDataMap.computeIfAbsent(entity,
                    k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                // Number and id keys differ in type, so they never collide. For example, a row
                // with number "01" and id 123 is reachable by "01" and by 123L. Rows sharing a
                // number overwrite one another, the last one winning.
                objectMap.put(object.getString("number"), object);
                objectMap.put(object.getLong("id"), object);
            }
        }
        return baseDataMap;
    }

    /**
     * dynamicObject 获取
     * @param serviceHelper    serviceHelper
     * @param selectProperties selectProperties
     * @param filters          filters
     * @return dynamicObject
     */
    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper serviceHelper, String selectProperties,
                                                   QFilter[] filters) {
        // A plain pass-through to the helper's query with the given select list and filters.
        return serviceHelper.query(selectProperties, filters);
    }

    /**
     * 基础资料获取
     *
     * @param entity 基础资料标识
     * @param pk 主鍵
     * @param baseDataMap 基础资料
     * @return DynamicObject
     */
    public static DynamicObject getBaseDataById(String entity, Long pk,
                                                Map<String, Map<Long, DynamicObject>> baseDataMap) {
        // Works as a lazy cache: the first call for an entity queries it and fills the caller's
        // map, and later calls only read that map.
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);

        // A missing or empty entry triggers the query, so an entity that has no matching rows is
        // queried again on every call.
        if (CollectionUtils.isEmpty(entityMap)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");

            // Employee groups are limited to the business field id 107030L.
            if (StringUtils.equals("hbss_empgroup", entity)) {
                // 按业务领域过滤
                filter.and("bussinessfield.id", "=", 107030L);
            }

            // Bank cards whose isdelete is not "0" are left out.
            if (StringUtils.equals("hsbs_perbankcard", entity)) {
                filter.and("isdelete", "=", "0");
            }
            // Only id and number are loaded, so cached objects carry nothing else.
            DynamicObject[] query = helper.query("id,number", new QFilter[] { filter });

            entityMap = baseDataMap.computeIfAbsent(entity,
                    k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                entityMap.put(object.getLong("id"), object);
            }
        }
        // Returns null when pk is not among the cached ids, including when pk is null.
        return entityMap.get(pk);
    }

    /**
     * 地点获取
     *
     * @param entity 基础资料标识
     * @param pk 主键
     * @param baseDataMap 基础资料
     * @return DynamicObject
     */
    public static DynamicObject getAreaInfo(String entity, Long pk, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        // Follows the same lazy-cache pattern as getBaseDataById but loads the division fields
        // (country, fullname, level, longnumber, parent and others). Because both methods share a
        // map keyed by entity, whichever fills an entity first decides which properties its cached
        // objects carry.
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);
        if (CollectionUtils.isEmpty(entityMap)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query(
                    "id,country.id,fullname,level,longnumber,masterid,name,number,parent.id",
                    new QFilter[] { filter });

            entityMap = baseDataMap.computeIfAbsent(entity,
                    k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                entityMap.put(object.getLong("id"), object);
            }
        }
        return entityMap.get(pk);
    }

    /**
     * 基础转换
     * @param obj 对象
     * @return date
     */
    public static Date convert(Object obj) {
        // Converts any value to a Date, then normalises it through the "yyyy-MM-dd" pattern to
        // keep only the day. Any failure, whether a parse error or another exception, yields null
        // instead of being thrown.
        Date empDate = null;
        try {
            empDate = SITDateTimeUtils.formatDateToDate(BaseDataConverter.convert(obj, Date.class), "yyyy-MM-dd");
        } catch (ParseException e) {
            empDate = null;
        } catch (Exception e) {
            empDate = null;
        }
        return empDate;
    }

    /**
     * 批量人员任职经历主任职获取
     * @param assignmentIds  人员任职id
     * @return map<工号，任职信息>
     */
    public static Map<String, List<DynamicObject>> getExperiences(Set<Long> assignmentIds) {
        //  人员任职经历结果集
        DynamicObject[] empposorgrelDys = null;
        // Loads only primary positions that are the latest record of the given assignments,
        // ordered by employee and then by newest start date first.
        try {
            // 查询的字段
            String selectFields = "id,employee,assignment,startdate,createtime,iscurrentdata";
            QFilter qFilter = getQFilter(assignmentIds);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
            // 加载数据
            empposorgrelDys = serviceHelper.load(selectFields, new QFilter[] { qFilter }, " employee,startdate desc");
        } catch (KDBizException exception) {
            // Only KDBizException is logged and rewrapped with its own message; other exceptions
            // propagate unchanged.
            LOGGER.error(MessageFormat.format("axFileServiceHelper-getExperiences listFieldsFilterInfo exception:{0}", exception));
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        // 如果没任职信息数据直接返回一个空map
        if (ArrayUtils.isEmpty(empposorgrelDys)) {
            // No rows gives an empty mutable map, never null.
            return new HashMap<>(1);
        }
        // 按工号将查询到的任职信息进行分组
        Map<String, List<DynamicObject>> employeeExperiencesMap
                = Arrays.stream(empposorgrelDys).collect(Collectors.groupingBy(employeeExperience -> employeeExperience.getString("employee.empnumber")));
        return employeeExperiencesMap;
    }

    /**
     * 构造过滤条件
     * @param assignmentIds 人员任职id
     * @return qFilter
     */
    private static QFilter getQFilter(Set<Long> assignmentIds) {
        // 只查主任职
        QFilter defaultFilter = new QFilter("isprimary", "=", "1");

        // An empty or null id set adds an always-false condition, so the query returns nothing
        // instead of every primary position.
        if (CollectionUtils.isEmpty(assignmentIds)) {
            defaultFilter.and(QFilter.of("1 != 1"));
        } else {
            defaultFilter.and(new QFilter("assignment.id", "in", assignmentIds));
            // 拼装取最新记录条件
            defaultFilter.and(EmployeeHelper.getEmpposLatestRecordFilter());
        }
        return defaultFilter;
    }

    /**
     * 查询主任职经历里的最后一条记录
     * @param empposorgrelDys 多行任职经历
     * @return 最后一条任职经历
     */
    public static DynamicObject getLastEmpPosorgrel(List<DynamicObject> empposorgrelDys) {
        // Null or empty input returns null.
        if (CollectionUtils.isEmpty(empposorgrelDys)) {
            return null;
        }

        DynamicObject resultDy = null;
        List<DynamicObject> lastDys = Lists.newArrayListWithExpectedSize(2);
        DynamicObject effectDy = null;
        for (DynamicObject empposorgrelDy : empposorgrelDys) {
            lastDys.add(empposorgrelDy);
            // Keeps the row with the strictly latest startdate, so on a tie the earlier row in the
            // list stays. For example, start days 1, 5, 5 pick the first row with day 5. A null
            // startdate on a later row throws.
            if (null != resultDy && !empposorgrelDy.getDate("startdate").after(resultDy.getDate("startdate"))) {
                continue;
            }
            resultDy = empposorgrelDy;
        }
        // 取开始日期最晚的一条
        if (lastDys.size() > 0 && null == effectDy) {
            // This pass applies the same rule over the collected rows, again keeping the first of
            // tied latest start dates.
            DynamicObject lastDy = null;
            for (DynamicObject dy : lastDys) {
                if (null != lastDy && !dy.getDate("startdate").after(lastDy.getDate("startdate"))) {
                    continue;
                }
                lastDy = dy;
            }
            resultDy = lastDy;
        }
        return resultDy;
    }

    /**
     * 互斥锁检测
     *
     * @param taxFileId 税务档案id
     * @param entityName 实体名称
     * @return 互斥锁检测结果
     */
    public static BaseResult<MutexLockInfo> muTextLock(Long taxFileId, String entityName) {
        // Finds the sub-entity row of the file that is current in history and not in status "E";
        // that row's id is the mutex key.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter isCurrentVersionQFilter = BaseDataHisHelper.getHisCurrFilter();
        DynamicObject dy = helper.queryOne("id", new QFilter[] { filter, statusFilter, isCurrentVersionQFilter });
        if (null == dy) {
            // No such row is reported as a failure result rather than an exception.
            return BaseResult.fail("data is null");
        }
        // Queries the lock for that row under the "modify" operation key, the same key that
        // showMutexNotification checks.
        return MutexServiceHelper.getMutexLockInfo(entityName, dy.getString("id"), "modify");
    }

    /**
     * 编辑态提示
     * @param view 界面
     * @param lockInfo 锁详情
     */
    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        // Shows nothing for a null lock, a lock without a user, or a lock held for any operation
        // other than "modify".
        if (null != lockInfo) {
            String userId = lockInfo.getUserId();
            String operateKey = lockInfo.getOpKey();
            if (!SITStringUtils.isEmpty(userId)
                    && SITStringUtils.equals(operateKey, "modify")) {
                // The lock's user id is parsed as a long to look the user up; when no user info
                // comes back, no notification is shown.
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
                if (null != userInfo) {
                    String userName = (String)userInfo.get("name");
                    // Uses the holder's name when it has one and falls back to a generic message
                    // when the name is empty.
                    if (!SITStringUtils.isEmpty(userName)) {
                        view.showTipNotification(ResManager.loadKDString(
                                "{0}正在编辑该记录，当前无法进行修改。", "TaxFileServiceHelper_18",
                                "sit-itc-business", new Object[] { userName }));
                    } else {
                        view.showTipNotification(ResManager.loadKDString(
                                "网络互斥检测出有人正在编辑该记录，当前无法进行修改。",
                                "TaxFileServiceHelper_19", "sit-itc-business", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 根据任职id获取人员经历信息
     * @param assignmentId 任职id
     * @return 人员经历信息
     */
    public static DynamicObject[] getExperiencesByAssignmentIdId(Long assignmentId) {
        // Unlike getExperiences, this query has no primary-position condition, so it returns every
        // latest-record position of the assignment, newest start date first.
        String selectFields = "id,employee,startdate,createtime,iscurrentdata";
        QFilter filter = new QFilter("assignment.id", "=", assignmentId);
        QFilter empPostLatestRecordFilter = EmployeeHelper.getEmpposLatestRecordFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
        return serviceHelper.load(selectFields, new QFilter[] { filter, empPostLatestRecordFilter }, "startdate desc");
    }

    /**
     * 获取人员和任职信息
     * @param params 工号集合
     * @return 包含人员和任职信息的集合
     */
    public static DynamicObject[] getEmployeeIdOrPIDsByEmpNumber(Set<String> params) {
        HRBaseServiceHelper service = new HRBaseServiceHelper("hsbs_employee");
        // Only the current history version of each employee number is returned, so each empnumber
        // maps to its live record.
        QFilter qFilter = new QFilter("empnumber", "in", params);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        // 获取当前版本数据
        return service.query("id,assignment,employee.globalperson.id,number,empnumber", new QFilter[]{qFilter});
    }

    /**
     * 根据个税任务id初始化档案信息-多线程
     * @param taxTaskId 个税任务id
     */
    public static void initTaxDataBasicData(Long taxTaskId){
        // Loads the task, builds a lightweight entity from it, and asks which tax files still need
        // their basic data initialised.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTaskDy = helper.queryOne(taxTaskId);
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.lightWeightInitBy(taxTaskDy);
        Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);
        // The logged size is the number of map entries, which the message itself marks as not the
        // real count.
        LOGGER.info("available taxfile count (not real count) is {}", initedTaxFileIdMap.size());
        // This status is set only on the in-memory task; it is persisted here only through
        // updateTaskStatus in the empty branch.
        taxTaskDy.set("status", "C");
        if (!CollectionUtils.isEmpty(initedTaxFileIdMap)) {
            int size = initedTaxFileIdMap.size();
            // Locks the task with a fresh uuid and hands the same uuid to the task object.
            String lockUuid = TaxTaskInitLock.getLockUuid();
            TaxTaskInitLock.lock(taxTaskDy.getLong("id"), lockUuid);
            // At most 500 files run with the async flag false and more run with it true. For
            // example, 500 files run synchronously and 501 run asynchronously. Both branches build
            // the task the same way and hand over all file ids from the map's values.
            if (size <= 500) {
                LOGGER.info("start initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
                // 同步执行
                InitTaxDataBasicTask initTaxDataBasicTask = new InitTaxDataBasicTask(taxTaskEntity, null, lockUuid);
                initTaxDataBasicTask.addData(500, Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("finish initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
            } else {
                LOGGER.info("start initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());
                InitTaxDataBasicTask initTaxDataBasicTask = new InitTaxDataBasicTask(taxTaskEntity, null, lockUuid);
                initTaxDataBasicTask.addData(500, Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("end initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());
            }

        } else {
            // 无可初始化的档案，直接更新任务状态为初始化完成
            updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INIT_FINISH.getCode());
        }
    }

    /**
     * 个税任务初始化更新每次任务的状态
     * @param taxTaskDy 任务数据
     * @param status 初始化任务状态
     */
    private static void updateTaskStatus(DynamicObject taxTaskDy, String status) {
        // Sets the given task status and status "C" on the passed object, then updates that single
        // record.
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        taxTaskDy.set("taskstatus", status);
        taxTaskDy.set("status", "C");
        taskHelper.updateOne(taxTaskDy);
    }

    /**
     * 更新任职经历字段的必录性
     *
     * @param empType 任职类型对应的基础资料，如是正式，实习等
     * @param fieldKey 受影响字段key
     * @param formView 修改界面
     */
    public static void updateMustInput(DynamicObject empType, String fieldKey, IFormView formView) {
        // The control for fieldKey must be a DateEdit, or the cast fails.
        DateEdit empTypeTmp = formView.getControl(fieldKey);
        if (empType == null) {
            empTypeTmp.setMustInput(false);
        } else {
            // The field stays optional when no employment type is chosen, when its id is 0, or
            // when it equals EMP_TYPE_1050; every other type makes it required.
            Long empTypeId = empType.getLong("id");
            // 任职类型id为0或为EMP_TYPE_1050时，该字段非必录
            if (empTypeId.longValue() == 0L || empTypeId.longValue() == EmpTypeEnum.EMP_TYPE_1050.getId()) {
                empTypeTmp.setMustInput(false);
            } else {
                empTypeTmp.setMustInput(true);
            }
        }
        // Refreshes the control so the changed required flag shows on the form.
        formView.updateView(fieldKey);
    }

    /**
     * 获取证件类型
     *
     * @param taxCredentialTypesMap 证件map
     * @param credentialstypeId     根据级联对象，获取证件类型key
     * @param nationality           根据人员档案的国籍，获取国籍类型
     * @return 证件类型
     */
    public static DynamicObject getCredentialsType(Map<Long, List<DynamicObject>> taxCredentialTypesMap, long credentialstypeId,
                                                   long nationality) {
        // Returns null when there is no map or no candidates for the credential type.
        if (taxCredentialTypesMap == null) {
            return null;
        }
        List<DynamicObject> list = taxCredentialTypesMap.get(credentialstypeId);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // A single candidate is returned whatever its nationality settings.
        if (list.size() == 1) {
            return list.get(0);
        }
        // With several candidates, one bound to the person's nationality (nationalitytype "1" with
        // a matching nationality id) is preferred. Otherwise the first general one
        // (nationalitytype "0") is used, and otherwise null. For example, candidates [general,
        // bound to nationality 7] with nationality 7 return the bound one, and with nationality 8
        // return the general one.
        Optional<DynamicObject> assignedResult
                = list.stream().filter(d -> "1".equals(d.getString("nationalitytype"))
                && d.getLong("nationality.id") == nationality).findFirst();
        if (assignedResult.isPresent()) {
            return assignedResult.get();
        }
        Optional<DynamicObject> generalResult
                = list.stream().filter(d -> "0".equals(d.getString("nationalitytype"))).findFirst();
        return generalResult.orElse(null);
    }
}
