/*
 * Links a new employee's tax file to the salary file that the same coordinated change produced,
 * and this runs only when the operate type is "new". The handler finds the salary file through the
 * coordination rule parameter shared with the verification bill. It then checks which tax files
 * are already linked to that salary file. Overlapping tax files that are still taxing are either
 * left alone, ended and saved, or passed to a conflict handler from the context. Last, it calls
 * the salary-file service to create the link and turns any per-row messages into a failure result.
 */
package kd.sit.itc.business.taxfile.impl.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.swc.hsas.business.helper.HSASSalaryFileServiceHelper;
import kd.sit.itc.business.taxfile.api.CoordUniConflictHandler;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * @description:协同异动关联薪资档案
 */
public class DefaultRelateSalaryFileHandler implements CoordBizSaveHandler {

    @Override
    public Map<String, Object> handle(Map<String, DynamicObject> entities, Map<String, Map<String, Object>> params, DynamicObject verifBill,
                                      CoordBizContext coordBizContext) {

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        // A missing "operateType" counts as "new". Any other operate type returns an empty map
        // with no "success" key, so nothing is linked.
        String operateType = (String) coordBizContext.getCustomParam("operateType", "new");
        if (!"new".equals(operateType)) {
            return result;
        }

        long coordRuleParamId = verifBill.getLong("coordruleparam.id");
        // Finds the sibling verification bill with the same rule parameter whose coordinated
        // business object is the salary file. Its payroll group is what locates the salary file.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpdi_empcoordverifbill");
        DynamicObject salaryFileBill = serviceHelper.queryOriginalOne("id,payrollgroup_r11.id,coordruleparam.assignment.id"
                , new QFilter[]{new QFilter("coordruleparam.id", "=", coordRuleParamId),
                        new QFilter("coordbizobject.number", "=", "hsas_salaryfile")});

        if (salaryFileBill == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("个税档案关联薪资档案失败：未找到员工此次变动对应的薪资档案",
                    "DefaultRelateSalaryFileHandler_0", "sit-itc-business", new Object[0]));
            return result;
        }

        // The assignment comes from the incoming verification bill, not from the salary-file bill
        // found above.
        long assignmentId = verifBill.getLong("coordruleparam.assignment.id");
        long payRollGroup = salaryFileBill.getLong("payrollgroup_r11.id");

        serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        // Only the current version of a salary file whose status is not "E" can match, filtered by
        // both the payroll group and the assignment.
        DynamicObject salaryFile = serviceHelper.queryOriginalOne("id", new QFilter[]{
                new QFilter("payrollgroup.id", "=", payRollGroup),
                new QFilter("assignment.id", "=", assignmentId),
                new QFilter("status", "!=", "E"),
                new QFilter("iscurrentversion", "=", "1")});

        if (salaryFile == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("个税档案关联薪资档案失败：未找到员工此次变动对应的薪资档案",
                    "DefaultRelateSalaryFileHandler_0", "sit-itc-business", new Object[0]));
            return result;
        }

        // 个税档案或个税档案单
        DynamicObject taxFile = entities.get("itc_taxfile");
        if (taxFile == null) {
            taxFile = entities.get("itc_taxfilebill");
            if (taxFile == null) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString("个税档案关联薪资档案失败：未找到员工此次变动对应的薪资档案",
                        "DefaultRelateSalaryFileHandler_0", "sit-itc-business", new Object[0]));
                return result;
            }
        }

        //个税档案id
        long taxFileId = taxFile.getLong("boid");
        serviceHelper = new HRBaseServiceHelper("hsas_salarytaxfilerel");
        // Loads the salary file's relations with status "C" where neither the salary file nor the
        // tax file has status "E".
        DynamicObject[] salaryTaxFileRels = serviceHelper.load("id,salaryfile.id,taxfile.id", new QFilter[]{
                new QFilter("salaryfile.id", "=", salaryFile.getLong("id"))
                , new QFilter("status", "=", "C"), new QFilter("salaryfile.status", "!=", "E"),
                new QFilter("taxfile.status", "!=", "E")});

        Set<Long> stopTaxFileIds = Sets.newHashSetWithExpectedSize(salaryTaxFileRels.length);
        if (!ArrayUtils.isEmpty(salaryTaxFileRels)) {
            for (DynamicObject fileRel : salaryTaxFileRels) {
                long relTaxFileId = fileRel.getLong("taxfile.id");
                //该薪资档案已关联到当前的个税档案，直接返回成功
                if (relTaxFileId == taxFileId) {
                    // The link already exists, so the method returns an empty result without
                    // stopping anything or calling the service.
                    return result;
                }
                //该薪资档案关联的其他个税档案
                stopTaxFileIds.add(relTaxFileId);
            }
        }

        //停止关联的个税档案不为空，其他的个税档案需要停止算税
        if (!stopTaxFileIds.isEmpty()) {
            // The incoming file's bsed is the cutoff. Only other tax files with bsled on or after
            // it, tax status "1" and data status "0" or "1" are treated as conflicts.
            Date bsed = taxFile.getDate("bsed");
            serviceHelper = new HRBaseServiceHelper("itc_taxfile");
            //找到关联的、仍在算税的个税档案记录
            DynamicObject[] stopTaxFiles = serviceHelper.queryOriginalArray("id,boid,bsed,bsled",
                    new QFilter[]{new QFilter("boid", "in", stopTaxFileIds),
                            new QFilter("bsled", ">=", bsed),
                            new QFilter("taxstatus", "=", "1"),
                            new QFilter("datastatus", "in", new String[]{"0", "1"}),
                            new QFilter("iscurrentversion", "!=", "1")});
            if (!ArrayUtils.isEmpty(stopTaxFiles)) {

                // Narrows the set to the boids actually found. It then loads full objects by those
                // values as primary keys, so they can be changed and saved.
                stopTaxFileIds = Arrays.stream(stopTaxFiles).map(ele -> ele.getLong("boid"))
                        .collect(Collectors.toSet());
                stopTaxFiles = serviceHelper.loadDynamicObjectArray(stopTaxFileIds.toArray(new Long[0]));
                if (!ArrayUtils.isEmpty(stopTaxFiles)) {
                    // "0" leaves the conflicting files untouched and skips the linking. "1" ends
                    // them and saves them here. Any other value, including null, goes to the
                    // conflict handler in the context.
                    String handler = verifBill.getString("uniconflicthandler_r43");
                    //默认不处理
                    if ("0".equals(handler)) {
                        return result;
                    }
                    //结束前一个个税档案，开始新的个税档案
                    if ("1".equals(handler)) {
                        for (DynamicObject stopTaxFile : stopTaxFiles) {
                            // Each conflicting file gets tax status "0" and bsled set to the
                            // system maximum date before the save.
                            stopTaxFile.set("taxstatus", "0");
                            stopTaxFile.set("bsled", HRDateTimeUtils.getSysMaxDate());
                        }
                        OperationServiceImpl opImpl = new OperationServiceImpl();
                        // The options carry the new file's start date and a stopEmployment flag to
                        // the save operation, and they turn off data-permission checks for it.
                        OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                        operateOption.setVariableValue("bsed", HRDateTimeUtils.formatDate(bsed));
                        operateOption.setVariableValue("stopEmployment", "1");
                        operateOption.setVariableValue("ishasright", "true");
                        operateOption.setVariableValue("skipCheckDataPermission", "true");
                        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                        //保存操作，停止原关联的个税档案算税
                        OperationResult operation = opImpl.localInvokeOperation("saveafteraudit", stopTaxFiles, operateOption);
                        // When the save fails, the returned result uses message key
                        // "DefaultRelateSalaryFileHandler_1" and includes the operation's resolved
                        // messages, and no link is made.
                        if (!operation.isSuccess()) {
                            result.put("success", false);
                            result.put("message", ResManager.loadKDString("关联薪资档案对原关联的个税档案停止算税失败：{0}",
                                    "DefaultRelateSalaryFileHandler_1", "sit-itc-business",
                                    new Object[]{SitDataServiceHelper.resolveMessage(operation)}));
                            return result;
                        }
                        //走冲突处理回调
                    } else {
                        //冲突处理器
                        CoordUniConflictHandler conflictHandler = (CoordUniConflictHandler) coordBizContext.getCustomParam("uniConflictHandler");
                        // If no conflict handler is in the context, linking goes ahead with the
                        // conflicting files unchanged.
                        if (conflictHandler != null) {
                            //响应冲突处理策略
                            Map<String, Object> res = conflictHandler.handle(Lists.newArrayList(stopTaxFiles),
                                    taxFile, verifBill, coordBizContext);
                            // A null response, or one without "success", counts as success. Only
                            // an explicit false stops the process and returns the handler's own
                            // map.
                            if (!MapUtils.getBooleanValue(res, "success", true)) {
                                return res;
                            }
                        }
                    }
                }
            }

        }
        // Builds the service payload {"data":[{"taxFileId":…, "salaryFileId":…}]} for one pair.
        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
        item.put("taxFileId", taxFileId);
        item.put("salaryFileId", salaryFile.getLong("id"));
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(1);
        data.add(item);
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("data", data);
        Map<String, Object> relateResult = HSASSalaryFileServiceHelper.relateSalaryWithTaxFile(param);
        List<Map<String, Object>> relateData = (List<Map<String, Object>>) relateResult.get("data");
        // Any row message marks the whole call as failed, even if the service reported success.
        // For example, rows with messages "A" and "B" give the message "A\nB", because the
        // trailing newline is removed.
        if (!CollectionUtils.isEmpty(relateData)) {
            StringBuilder messages = new StringBuilder();
            for (Map<String, Object> datum : relateData) {
                Object message = datum.get("message");
                if (message != null) {
                    messages.append(message).append("\n");
                }
            }
            if (messages.length() > 0) {
                messages.deleteCharAt(messages.length() - 1);
                relateResult.put("success",false);
                relateResult.put("message", messages.toString());
            }
        }
        // The service's own map is returned, after any changes made above.
        return relateResult;
    }

}
