/*
 * Looks up tax file records for a list of employee ids and returns them as maps, wrapped in a
 * result map with success, data or message keys. The public entry first normalizes the caller's
 * parameters. Validation can short-circuit by writing a failure into the result; otherwise the
 * core query runs, and any exception is logged and turned into a failure with a shortened message.
 * The core loads the employees and filters current-version records by status and by the requested
 * properties. It then attaches each employee object to its records and converts them to maps
 * without the fields in the ignore list.
 */
package kd.sit.itc.business.taxfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.DynamicTransformUtil;

/**
 * 涉税信息查询服务处理类
 *
 */
public class TaxFileQueryServiceHelper {

    /** 日志 */
    private static final Log LOG = LogFactory.getLog(TaxFileQueryServiceHelper.class);

    /** 涉税信息实体helper */
    private static final HRBaseServiceHelper FILE_HELPER =
            new HRBaseServiceHelper("itc_taxfile");


    /** 需要过滤掉的多余字段 */
    private static final List<String> IGNORE_LIST = Arrays.asList(
            "enable", "simplename",
            "index", "issyspreset",
            "disabler", "disabledate",
            "boid", "iscurrentversion",
            "datastatus", "bsed", "bsled",
            "salaryfile");


    /**
     * 查询TaxFile的核心方法
     *
     * @param param 查询条件：
     *              employees=员工ID，selectProperties=自定义显示字段，status=查询的状态（默认为C）
     *
     * @return 执行结果。
     */
    public static Map<String, Object> queryTaxFileBoByEmp(Map<String, Object> param) {

        // Callers check success first: false with a message on bad input or error, true with data
        // otherwise.
        Map<String, Object> result = new HashMap<>();

        try {

            // 参数校验
            validateParam(param, result);
            // validateParam writes success only when it fails, so the presence of that key means
            // the input was rejected.
            if (result.containsKey("success")) {
                return result;
            }

            // 查询核心逻辑
            List<Map<String, Object>> datas = queryFileBoByEmpCore(param);

            result.put("success", Boolean.TRUE);
            result.put("data", datas);

        } catch (Exception ex) {

            LOG.error("FileQueryServiceHelper...queryFile.error：", ex);
            String errorMsg =  ex.getMessage();
            // Messages of 100 or more characters are cut to their first 100 plus "...", so a
            // 150-character message becomes 103 characters; a null message is stored as null.
            if (errorMsg != null && errorMsg.length() >= 100) {
                errorMsg = errorMsg.substring(0, 100) + "...";
            }
            result.put("message", errorMsg);
            result.put("success",Boolean.FALSE);
        }

        return result;
    }


    private static void validateParam(Map<String,Object> param, Map<String, Object> result) {

        try {

            // employees must be a non-empty List; any other type, a null value or an empty list
            // fails here.
            if (!(param.get("employees") instanceof List)
                    || ((List<Object>) param.get("employees")).size() == 0 ) {

                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("参数错误。", "TaxFileQueryServiceHelper_1", "sit-itc-business"));
                return;
            }

            List<Object> employees = (List<Object>) param.get("employees");
            List<Long> employeesNew = new ArrayList<>(10);
            for (Object empId : employees) {
                // Each element goes through its string form, so 123, 123L and "123" all become
                // 123L; a non-numeric element throws NumberFormatException, which the catch below
                // reports as a parameter error.
                employeesNew.add(Long.parseLong(String.valueOf(empId)));
            }
            // Replaces the list in the caller's map, so the core query receives Long ids.
            param.put("employees", employeesNew);

            // These casts throw ClassCastException when status is not a List or selectProperties
            // is not a String, which also ends as a parameter error.
            List<String> status = (List<String>) param.get("status");
            String s = (String)param.get("selectProperties");

        } catch (Exception ex) {

            LOG.error("FileQueryServiceHelper...validateParam.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("参数错误。", "TaxFileQueryServiceHelper_1",
                    "sit-itc-business"));
        }
    }

    /**
     * 查询BO(数据包对象)的核心逻辑
     *
     * @param param  传入参数
     * @return 查询结果
     */
    private static List<Map<String, Object>> queryFileBoByEmpCore(Map<String, Object> param) {

        // 员工查询
        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter empIdFilter = new QFilter("id", "in", param.get("employees"));
        // Only id is loaded for each employee, so ids with no employee record are dropped here.
        DynamicObject[] empDys = empHelper.query("id", new QFilter[] {empIdFilter});
        // Both maps are keyed by employee id; a duplicate id keeps the first object.
        Map<Long, Long> empIdMap = Arrays.stream(empDys).collect(Collectors.toMap(dy -> dy
                .getLong("id"),
                dy -> dy.getLong("id"), (dy1, dy2) -> dy1));
        Map<Long, DynamicObject> empIdAndEmpDyMap = Arrays.stream(empDys).collect(Collectors.toMap(dy -> dy
                        .getLong("id"),
                dy -> dy, (dy1, dy2) -> dy1));

        // 查询过滤条件
        QFilter fileIdFilter = BaseDataHisHelper.getHisCurrFilter();
        // Records are narrowed to current versions by the history filter, and their employee id
        // must be among the employee ids found above.
        fileIdFilter.and("employee.id", "in", empIdMap.values());

        List<String> status = param.get("status") == null ? null : (List<String>) param.get("status");
        // A missing status list defaults to just C; an empty list is passed through as is.
        if (status == null) {
            status = new ArrayList<>(1);
            status.add("C");
        }
        fileIdFilter.and("status", "in", status);

        // 查询字段
        List<String> needKeys = null;
        String selectProperties = param.get("selectProperties") == null ? null
                : String.valueOf(param.get("selectProperties"));
        // With a custom property list, employee.id is appended when absent, and needKeys is built
        // with spaces removed and dots turned into underscores, e.g. "name, employee.id" becomes
        // [name, employee_id].
        if (selectProperties != null && !"".equals(selectProperties)) {
            if (!selectProperties.contains("employee.id")) {
                selectProperties = selectProperties + "," + "employee.id";
            }
            needKeys = Arrays.asList(selectProperties
                    .replace(" ", "").replace('.', '_').split(","));
            if (!selectProperties.contains("id")) {
                selectProperties = selectProperties + "," + "id";
            }
        } else {
            // Without a custom list, all properties the history helper gives for itc_taxfile are
            // queried, and needKeys stays null.
            selectProperties = BaseDataHisHelper.getSelectProperties(FILE_HELPER.getEntityName());
        }

        // 开始查询
        DynamicObject[] fileDys = FILE_HELPER.query(selectProperties, new QFilter[] {fileIdFilter});

        // 计算查询结果
        Map<Long, List<DynamicObject>> employeeFileDyMap = Arrays.stream(fileDys).collect(Collectors.groupingBy(
                dy -> dy.getLong("employee.id")));
        Set<String> ignoreKey = new HashSet<>(16);
        ignoreKey.addAll(IGNORE_LIST);
        List<Map<String, Object>> fileMaps = new ArrayList<>(10);
        // Results follow the employee map's iteration order; each employee id picks the records
        // grouped under their employee.id, and employees with none are skipped.
        for (Map.Entry<Long, Long> entry : empIdMap.entrySet()){
            Long empId = entry.getKey();
            Long employeeId = entry.getValue();

            List<DynamicObject> tmpFileDys = employeeFileDyMap.get(employeeId);
            if (tmpFileDys == null) {
                continue;
            }

            for (DynamicObject fileDy : tmpFileDys) {
                // Overwrites the record's employee field with the employee object loaded above,
                // which carries only its id.
                fileDy.set("employee", empIdAndEmpDyMap.get(empId));
                // The converter receives the ignore-list keys and needKeys, which is null when no
                // custom properties were given.
                Map<String, Object> fileMap = DynamicTransformUtil
                        .dynamicObjectToMap(fileDy, ignoreKey, needKeys);
                fileMaps.add(fileMap);
            }
        }

        return fileMaps;
    }
}
