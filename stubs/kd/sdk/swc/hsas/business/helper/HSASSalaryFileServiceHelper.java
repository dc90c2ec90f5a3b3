// Stand-in for the salary app's SDK helper: links salary files and tax files as hsas_salarytaxfilerel rows in the store.
package kd.sdk.swc.hsas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HSASSalaryFileServiceHelper {

    /**
     * param "data": [{taxFileId (tax file boid), salaryFileId}]. Saves an audited relation per pair that
     * has none yet; returns "success" and "data" (per pair: taxFileId, salaryFileId, relId, or "message" when refused).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> relateSalaryWithTaxFile(Map<String, Object> param) {
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hsas_salarytaxfilerel");
        HRBaseServiceHelper salaryHelper = new HRBaseServiceHelper("hsas_salaryfile");
        HRBaseServiceHelper taxHelper = new HRBaseServiceHelper("itc_taxfile");
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean success = true;
        for (Map<String, Object> item : (List<Map<String, Object>>) param.get("data")) {
            long taxFileId = Long.parseLong(String.valueOf(item.get("taxFileId")));
            long salaryFileId = Long.parseLong(String.valueOf(item.get("salaryFileId")));
            Map<String, Object> row = new HashMap<>(item);
            rows.add(row);
            DynamicObject salaryFile = salaryHelper.queryOne("id,status", salaryFileId);
            DynamicObject taxFile = taxHelper.queryOne("id,status", taxFileId);
            if (salaryFile == null || "E".equals(salaryFile.getString("status"))) {
                row.put("message", "薪资档案不存在：" + salaryFileId);
            } else if (taxFile == null || "E".equals(taxFile.getString("status"))) {
                row.put("message", "个税档案不存在：" + taxFileId);
            }
            if (row.containsKey("message")) {
                success = false;
                continue;
            }
            DynamicObject rel = relHelper.queryOne("id", new QFilter[]{new QFilter("salaryfile.id", "=", salaryFileId),
                    new QFilter("taxfile.id", "=", taxFileId), new QFilter("status", "=", "C")});
            if (rel == null) {
                rel = relHelper.generateEmptyDynamicObject();
                rel.set("salaryfile", salaryFileId);
                rel.set("taxfile", taxFileId);
                rel.set("status", "C");
                rel.set("createtime", new Date());
                relHelper.saveOne(rel);
            }
            row.put("relId", rel.getLong("id"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", rows);
        return result;
    }
}
