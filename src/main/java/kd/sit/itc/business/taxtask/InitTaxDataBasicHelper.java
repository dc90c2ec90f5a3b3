/*
 * Builds and refreshes the tax personnel rows (itc_taxdatabasic) of a tax task. A row records the
 * tax file version of one person for the task and the versions of the file's sub-records it was
 * built from (contact, bank card, employment, ...). New rows are built from the tax file versions
 * in the task's scope that have no row yet. Refreshing moves a row to the file's new version and
 * sub-records; when the key business data differ (KeyBizInfoChangedHelper), the row is marked
 * changed and must be declared again. Rows whose source data is referred keep their version and
 * only get the change mark.
 */
package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 个税人员初始化
 */
public class InitTaxDataBasicHelper {

    private static final Log LOGGER = LogFactory.getLog(InitTaxDataBasicHelper.class);

    private static final String TAX_FILE = "itc_taxfile";

    /**
     * These are the fields setFromTaxFile and boidOf read. Every file row passed to them must come
     * from a query that selects them.
     */
    private static final String TAX_FILE_FIELDS = "id,boid,number,employee,employeevid,org,taxunit,percre,empposorgrel,taxstatus,status,bsed,bsled";

    /**
     * 变更类型：未变更 / 关键信息变更
     */
    private static final String CHANGE_TYPE_NONE = "0";

    /**
     * Values written to "changetype": markKeyInfoChanged sets the key-info value, and new or
     * unchanged rows get the none value.
     */
    private static final String CHANGE_TYPE_KEY_INFO = "1";

    /**
     * 个税人员字段 -> 档案子信息实体
     */
    private static final Map<String, String> SUB_INFO_ENTITIES = new LinkedHashMap<>(8);

    static {
        // The key is the personnel row field and the value the sub-entity. The value is also the
        // key used in the change comparison data. Insertion order fixes the order of queries and
        // comparisons.
        SUB_INFO_ENTITIES.put("taxcontact", "itc_taxcontact");
        SUB_INFO_ENTITIES.put("bankcard", "itc_bankcard");
        SUB_INFO_ENTITIES.put("overseasperson", "itc_overseasperson");
        SUB_INFO_ENTITIES.put("specialinfo", "itc_specialinfo");
        SUB_INFO_ENTITIES.put("investor", "itc_investor");
        SUB_INFO_ENTITIES.put("employment", "itc_employment");
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private InitTaxDataBasicHelper() {
    }

    /**
     * 任务范围内尚未生成个税人员的档案
     *
     * @param taxTaskEntity 个税任务
     * @return tax file boid -> the version covering the task's period
     */
    public static Map<Long, Long> getInitedTaxFileIdMap(TaxTaskEntity taxTaskEntity) {
        // The result stays empty when the task is missing, has no tax units, or no file version
        // covers its period.
        Map<Long, Long> result = new HashMap<>(16);
        DynamicObject taskDy = new HRBaseServiceHelper("itc_taxtask").loadOne(taxTaskEntity.getId());
        if (taskDy == null) {
            return result;
        }
        Set<Long> taxUnitIds = new HashSet<>(8);
        for (DynamicObject unitEntry : taskDy.getDynamicObjectCollection("taxtaskunitentry")) {
            taxUnitIds.add(unitEntry.getLong("taxunit.id"));
        }
        if (taxUnitIds.isEmpty()) {
            return result;
        }
        // Missing period dates are not an error: coversPeriod then accepts only current versions.
        Date startDate = taskDy.getDate("taxperiod.startdate");
        Date endDate = taskDy.getDate("taxperiod.enddate");
        QFilter unitFilter = new QFilter("taxunit.id", QCP.in, taxUnitIds);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        // Every status "C" version of the units' files is read, not just the current ones. The
        // choice among versions is made below.
        DynamicObject[] files = new HRBaseServiceHelper(TAX_FILE).query("id,boid,bsed,bsled,iscurrentversion",
                new QFilter[]{unitFilter, statusFilter});
        // 每个档案取覆盖纳税期间的最新版本；无期间时取当前版本
        Map<Long, DynamicObject> versionOfFile = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            if (!coversPeriod(file, startDate, endDate)) {
                continue;
            }
            long boid = boidOf(file);
            DynamicObject chosen = versionOfFile.get(boid);
            // For each boid, the latest covering version per isLater is kept. Example: versions 11
            // and 12 with the same bsed both cover the period, so 12 is chosen.
            if (chosen == null || isLater(file, chosen)) {
                versionOfFile.put(boid, file);
            }
        }
        if (versionOfFile.isEmpty()) {
            return result;
        }
        Set<Long> initedBoIds = new HashSet<>(16);
        // Existing rows of the task that are not abandoned mark their file as already done.
        // Abandoned rows do not block a file from being initialised again.
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id,taxfileboid,taxfile.boid",
                new QFilter[]{new QFilter("taxtask.id", QCP.equals, taxTaskEntity.getId()), new QFilter("status", QCP.not_equals, "E")});
        for (DynamicObject basic : basics) {
            initedBoIds.add(basicBoidOf(basic));
        }
        for (Map.Entry<Long, DynamicObject> entry : versionOfFile.entrySet()) {
            // The result is the files in scope minus those already done, each mapped to its chosen
            // version id.
            if (!initedBoIds.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue().getLong("id"));
            }
        }
        LOGGER.info("getInitedTaxFileIdMap: task {}, files in scope {}, to init {}", taxTaskEntity.getNumber(), versionOfFile.size(), result.size());
        return result;
    }

    /**
     * 根据档案版本id生成待初始化单元
     *
     * @param taxFileIds 档案版本id
     * @return tax file boid -> unit holding the version
     */
    public static Map<Long, PreTaxDataBasicUnit> getPreTaxDataBasicUnitMap(List<Long> taxFileIds) {
        Map<Long, PreTaxDataBasicUnit> result = new LinkedHashMap<>(taxFileIds.size());
        if (CollectionUtils.isEmpty(taxFileIds)) {
            return result;
        }
        DynamicObject[] files = new HRBaseServiceHelper(TAX_FILE).query(TAX_FILE_FIELDS,
                new QFilter[]{new QFilter("id", QCP.in, taxFileIds)});
        for (DynamicObject file : files) {
            // putIfAbsent keeps a single unit per boid. If two versions of one file are passed,
            // the first one the query returns wins. The unit has no personnel row yet.
            result.putIfAbsent(boidOf(file), new PreTaxDataBasicUnit(null, boidOf(file), file));
        }
        return result;
    }

    /**
     * 个税人员数据转换为单元；元素为个税人员数据或其id
     */
    public static List<PreTaxDataBasicUnit> taxDataBasicDyList2PreTaxDataBasicUnitList(List<?> taxDataBasics) {
        List<PreTaxDataBasicUnit> result = new ArrayList<>(taxDataBasics.size());
        List<Object> ids = new ArrayList<>(0);
        for (Object obj : taxDataBasics) {
            // Rows given directly become units right away. Any other non-null element is taken as
            // an id and loaded in one batch below; nulls are dropped.
            if (obj instanceof DynamicObject) {
                result.add(new PreTaxDataBasicUnit((DynamicObject) obj, basicBoidOf((DynamicObject) obj), null));
            } else if (obj != null) {
                ids.add(obj);
            }
        }
        // Loaded rows are appended after the given ones, so the result does not keep the input
        // order.
        if (!ids.isEmpty()) {
            DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").loadDynamicObjectArray(ids.toArray());
            for (DynamicObject basic : basics) {
                result.add(new PreTaxDataBasicUnit(basic, basicBoidOf(basic), null));
            }
        }
        return result;
    }

    /**
     * 生成新的个税人员数据（未保存）
     *
     * @param taxTaskEntity 个税任务
     * @param units         待初始化单元
     * @param extProps      每行额外设置的字段值，可为空
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taxTaskEntity, List<PreTaxDataBasicUnit> units,
                                                            Map<String, Object> extProps) {
        List<DynamicObject> result = new ArrayList<>(units.size());
        List<DynamicObject> files = new ArrayList<>(units.size());
        for (PreTaxDataBasicUnit unit : units) {
            // Units without a tax file version, such as those built from personnel rows, produce
            // no new row.
            if (unit.getTaxFileDy() != null) {
                files.add(unit.getTaxFileDy());
            }
        }
        // Sub-record ids are loaded once for all files instead of per row.
        Map<Long, Map<String, Long>> subInfoIds = loadSubInfoIds(files);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        for (DynamicObject file : files) {
            DynamicObject basic = helper.generateEmptyDynamicObject();
            basic.set("taxtask", taxTaskEntity.getId());
            setFromTaxFile(basic, file, subInfoIds.get(boidOf(file)));
            basic.set("yearmonth", taxTaskEntity.yearMonth());
            basic.set("srcrefnum", SrcRefNumEnums.NO_REF.getCode());
            basic.set("declarestatus", YesOrNoEnum.NO.getCode());
            basic.set("calstatus", YesOrNoEnum.NO.getCode());
            basic.set("preparestatus", YesOrNoEnum.NO.getCode());
            basic.set("changetype", CHANGE_TYPE_NONE);
            basic.set("status", "C");
            basic.set("createtime", new Date());
            if (extProps != null) {
                // extProps are applied last, so they override any value set above, status and
                // srcrefnum included.
                extProps.forEach(basic::set);
            }
            result.add(basic);
        }
        return result;
    }

    /**
     * 移出已废弃的个税人员数据
     *
     * @param taxDataBasicMap 档案boid -> 个税人员数据，原地移除
     * @param abandoned       收集已废弃的数据
     */
    public static void filterAbandonedTaxDataBasic(Map<Long, DynamicObject> taxDataBasicMap, List<DynamicObject> abandoned) {
        taxDataBasicMap.entrySet().removeIf(entry -> {
            // Removal happens on the caller's map through its entry set. Each removed row with
            // status "E" is appended to abandoned.
            if ("E".equals(entry.getValue().getString("status"))) {
                abandoned.add(entry.getValue());
                return true;
            }
            return false;
        });
    }

    /**
     * 移出不能更新档案版本的个税人员数据：已引用原始数据的
     *
     * @param taxDataBasicMap 档案boid -> 个税人员数据，原地移除
     * @param unUpdated       收集不更新的数据
     */
    public static void filterUpdatedTaxDataBasic(Map<Long, DynamicObject> taxDataBasicMap, Map<Long, DynamicObject> unUpdated) {
        taxDataBasicMap.entrySet().removeIf(entry -> {
            String srcRefNum = entry.getValue().getString("srcrefnum");
            // A row counts as referred when srcrefnum is non-empty and differs from the
            // no-reference code. Empty or no-reference rows stay in the map to be moved to the new
            // version.
            if (StringUtils.isNotEmpty(srcRefNum) && !SrcRefNumEnums.NO_REF.getCode().equals(srcRefNum)) {
                unUpdated.put(entry.getKey(), entry.getValue());
                return true;
            }
            return false;
        });
    }

    /**
     * 不更新档案版本的数据：与档案当前版本比较关键信息，变更时标记变更类型并置为未申报
     */
    public static void filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(Map<Long, DynamicObject> unUpdated) {
        if (CollectionUtils.isEmpty(unUpdated)) {
            return;
        }
        // Only current versions are read. A referred row whose file has no current version is left
        // out and gets no change mark.
        DynamicObject[] currentFiles = new HRBaseServiceHelper(TAX_FILE).query(TAX_FILE_FIELDS + ",iscurrentversion",
                new QFilter[]{new QFilter("boid", QCP.in, unUpdated.keySet()), new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE)});
        Map<Long, DynamicObject> currentFileMap = new HashMap<>(currentFiles.length);
        for (DynamicObject file : currentFiles) {
            currentFileMap.put(boidOf(file), file);
        }
        Map<Long, DynamicObject> rows = new HashMap<>(unUpdated.size());
        for (Map.Entry<Long, DynamicObject> entry : unUpdated.entrySet()) {
            if (currentFileMap.containsKey(entry.getKey())) {
                rows.put(entry.getKey(), entry.getValue());
            }
        }
        // These rows keep their stored file version and sub-record ids; only changetype and
        // declarestatus can change.
        markKeyInfoChanged(rows, currentFileMap, loadSubInfoIds(new ArrayList<>(currentFileMap.values())));
    }

    /**
     * 更新个税人员数据到档案的新版本
     *
     * @param taxTaskEntity       个税任务
     * @param updateMap           档案boid -> 要更新的数据
     * @param updatedTaxFileIdMap 档案boid -> 新的档案版本id
     * @param abandoned           废弃的数据（由调用方标记）
     * @param unUpdated           不更新版本的数据
     */
    public static void doUpdateTaxDataBasic(TaxTaskEntity taxTaskEntity, Map<Long, DynamicObject> updateMap, Map<Long, Long> updatedTaxFileIdMap,
                                            List<DynamicObject> abandoned, Map<Long, DynamicObject> unUpdated) {
        LOGGER.info("doUpdateTaxDataBasic: task {}, update {}, abandoned {}, unUpdated {}", taxTaskEntity.getNumber(),
                updateMap.size(), abandoned.size(), unUpdated.size());
        if (CollectionUtils.isEmpty(updateMap)) {
            return;
        }
        DynamicObject[] files = new HRBaseServiceHelper(TAX_FILE).query(TAX_FILE_FIELDS,
                new QFilter[]{new QFilter("id", QCP.in, new HashSet<>(updatedTaxFileIdMap.values()))});
        Map<Long, DynamicObject> fileById = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            fileById.put(file.getLong("id"), file);
        }
        // A boid is updated only if it is in updateMap and its new version id resolves to a file.
        // Other rows keep their old version and get no change mark.
        Map<Long, DynamicObject> newFileMap = new HashMap<>(updateMap.size());
        for (Map.Entry<Long, Long> entry : updatedTaxFileIdMap.entrySet()) {
            DynamicObject file = fileById.get(entry.getValue());
            if (file != null && updateMap.containsKey(entry.getKey())) {
                newFileMap.put(entry.getKey(), file);
            }
        }
        Map<Long, Map<String, Long>> subInfoIds = loadSubInfoIds(new ArrayList<>(newFileMap.values()));
        // This must run before setFromTaxFile. It reads the row's stored version and sub-record
        // ids as the old side, and after the copy both sides would be equal.
        markKeyInfoChanged(updateMap, newFileMap, subInfoIds);
        for (Map.Entry<Long, DynamicObject> entry : updateMap.entrySet()) {
            DynamicObject file = newFileMap.get(entry.getKey());
            if (file == null) {
                continue;
            }
            DynamicObject basic = entry.getValue();
            setFromTaxFile(basic, file, subInfoIds.get(entry.getKey()));
            basic.set("yearmonth", taxTaskEntity.yearMonth());
            basic.set("modifytime", new Date());
        }
    }

    /**
     * Compares each row's tax file version and sub-records with the new ones; a row whose key
     * business data changed gets changetype "1" and has to be declared again.
     */
    private static void markKeyInfoChanged(Map<Long, DynamicObject> rows, Map<Long, DynamicObject> newFileMap,
                                           Map<Long, Map<String, Long>> subInfoIds) {
        List<InfoChangeDo> infos = new ArrayList<>(rows.size());
        for (Map.Entry<Long, DynamicObject> entry : rows.entrySet()) {
            DynamicObject file = newFileMap.get(entry.getKey());
            if (file == null) {
                continue;
            }
            DynamicObject basic = entry.getValue();
            InfoChangeDo info = new InfoChangeDo(entry.getKey());
            // The new file id is passed first and the row's stored id second. The sub-records
            // below follow the same order.
            info.getData().put(TAX_FILE, new OldNewValue(idOrNull(file.getLong("id")), idOrNull(basic.getLong("taxfile"))));
            // A missing new sub-record and a zero stored id both end up as null, so a sub-record
            // absent on both sides compares as equal.
            Map<String, Long> newSubIds = subInfoIds.getOrDefault(entry.getKey(), new HashMap<>(0));
            for (Map.Entry<String, String> subInfo : SUB_INFO_ENTITIES.entrySet()) {
                info.getData().put(subInfo.getValue(), new OldNewValue(newSubIds.get(subInfo.getKey()),
                        idOrNull(basic.getLong(subInfo.getKey()))));
            }
            infos.add(info);
        }
        if (infos.isEmpty()) {
            return;
        }
        // The helper's verdict is read back per info through isInfoChange. Rows are found again by
        // the boid each info was built with.
        KeyBizInfoChangedHelper.judgeKeyBizInfoChanged(infos);
        for (InfoChangeDo info : infos) {
            DynamicObject basic = rows.get(info.getTaxFileBoId());
            if (info.isInfoChange()) {
                // A key-info change also resets the row to undeclared, so it has to be declared
                // again.
                basic.set("changetype", CHANGE_TYPE_KEY_INFO);
                basic.set("declarestatus", YesOrNoEnum.NO.getCode());
            } else if (StringUtils.isEmpty(basic.getString("changetype"))) {
                basic.set("changetype", CHANGE_TYPE_NONE);
            }
        }
    }

    private static void setFromTaxFile(DynamicObject basic, DynamicObject file, Map<String, Long> subIds) {
        basic.set("taxfile", file.getLong("id"));
        basic.set("taxfileboid", boidOf(file));
        // The file's employee version is preferred, with its employee as fallback.
        Object employee = file.get("employeevid") != null ? file.get("employeevid") : file.get("employee");
        basic.set("employeevid", employee);
        basic.set("org", file.get("org"));
        basic.set("taxunit", file.get("taxunit"));
        basic.set("percre", file.get("percre"));
        basic.set("empposorgrel", file.get("empposorgrel"));
        basic.set("personstatus", file.get("taxstatus"));
        // Every sub-record field is written, with null when the file has no live record of that
        // entity. Ids left from an older version are therefore cleared.
        for (String field : SUB_INFO_ENTITIES.keySet()) {
            Long id = subIds == null ? null : subIds.get(field);
            basic.set(field, id);
        }
    }

    /**
     * Per tax file boid, the id of the latest live record of each sub-entity.
     */
    private static Map<Long, Map<String, Long>> loadSubInfoIds(List<DynamicObject> files) {
        Map<Long, Map<String, Long>> result = new HashMap<>(files.size());
        if (files.isEmpty()) {
            return result;
        }
        Set<Long> boids = new HashSet<>(files.size());
        for (DynamicObject file : files) {
            boids.add(boidOf(file));
        }
        // One query per sub-entity, six in all, skipping status "E" records. A boid with no record
        // of any entity is absent from the result, so callers get a null map.
        for (Map.Entry<String, String> subInfo : SUB_INFO_ENTITIES.entrySet()) {
            DynamicObject[] rows = new HRBaseServiceHelper(subInfo.getValue()).query("id,taxfile.boid,bsed,bsled,status",
                    new QFilter[]{new QFilter("taxfile.boid", QCP.in, boids), new QFilter("status", QCP.not_equals, "E")});
            Map<Long, DynamicObject> latest = new HashMap<>(rows.length);
            for (DynamicObject row : rows) {
                long boid = row.getLong("taxfile.boid");
                DynamicObject chosen = latest.get(boid);
                // Among a file's records of one entity, the latest by isLater wins, the same rule
                // used for file versions.
                if (chosen == null || isLater(row, chosen)) {
                    latest.put(boid, row);
                }
            }
            latest.forEach((boid, row) -> result.computeIfAbsent(boid, key -> new HashMap<>(8)).put(subInfo.getKey(), row.getLong("id")));
        }
        return result;
    }

    private static boolean coversPeriod(DynamicObject file, Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            // Without both period dates, only the current version qualifies.
            return file.getBoolean("iscurrentversion");
        }
        Date bsed = file.getDate("bsed");
        Date bsled = file.getDate("bsled");
        // An inclusive overlap test with open ends for null dates. A version is excluded only if
        // it starts after the period ends or ends before the period starts; a version ending on
        // the start date still counts.
        return (bsed == null || !bsed.after(endDate)) && (bsled == null || !bsled.before(startDate));
    }

    /**
     * Later start date wins; on equal start dates the greater id.
     */
    private static boolean isLater(DynamicObject one, DynamicObject other) {
        Date oneBsed = one.getDate("bsed");
        Date otherBsed = other.getDate("bsed");
        // Different non-null start dates decide directly. A dated row beats an undated one. Equal
        // or both-null dates fall back to the greater id: ids 5 and 9 with the same bsed give 9.
        if (oneBsed != null && otherBsed != null && !oneBsed.equals(otherBsed)) {
            return oneBsed.after(otherBsed);
        }
        if (oneBsed != null && otherBsed == null) {
            return true;
        }
        if (oneBsed == null && otherBsed != null) {
            return false;
        }
        return one.getLong("id") > other.getLong("id");
    }

    private static long boidOf(DynamicObject file) {
        long boid = file.getLong("boid");
        // A zero boid falls back to the row's own id, so such a file counts as its own business
        // object.
        return boid == 0L ? file.getLong("id") : boid;
    }

    /**
     * The tax file boid of a personnel row: its taxfileboid, else the boid of its tax file version.
     */
    private static long basicBoidOf(DynamicObject basic) {
        long boid = basic.getLong("taxfileboid");
        // A zero taxfileboid falls back to the boid of the linked file version.
        return boid == 0L ? basic.getLong("taxfile.boid") : boid;
    }

    private static Long idOrNull(long id) {
        // Zero is turned into null so that a zero id and a missing id compare alike in the change
        // check.
        return id == 0L ? null : id;
    }
}
