/*
 * Outcome of a tax task guide operation, cached as JSON in the page cache for the next request of
 * the same page: the task, the step, the operation, the success and fail counts, the failed tax
 * files' messages and the tax file ids per result status. Only plain values are kept, so the JSON
 * round trip needs no data rows.
 */
package kd.sit.itc.business.taxtaskguide.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 报税任务引导页缓存数据
 */
public class TaxTaskGuideCacheData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taxTaskId;

    private String taxTaskNumber;

    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    private String opCode;

    private int successCount;

    private int failCount;

    /**
     * 档案id -> 失败信息
     */
    private Map<Long, String> idMsgMap;

    /**
     * 状态码 -> 档案id列表
     */
    private Map<Integer, List<Long>> statusIdMap;

    public TaxTaskGuideCacheData() {
    }

    public TaxTaskGuideCacheData(BatchResult<TaxCalUnit> result, TaxTaskEntity taxTaskEntity,
                                 TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        if (taxTaskEntity != null) {
            this.taxTaskId = taxTaskEntity.getId();
            this.taxTaskNumber = taxTaskEntity.getNumber();
        }
        this.stepCaseInfo = stepCaseInfo;
        this.opCode = opEnum == null ? null : opEnum.getCode();
        if (result != null) {
            this.successCount = result.getSuccessResult() == null ? 0 : result.getSuccessResult().size();
            this.failCount = result.getFailResultOriginal() == null ? 0 : result.getFailResultOriginal().size();
        }
    }

    public Long getTaxTaskId() {
        return taxTaskId;
    }

    public void setTaxTaskId(Long taxTaskId) {
        this.taxTaskId = taxTaskId;
    }

    public String getTaxTaskNumber() {
        return taxTaskNumber;
    }

    public void setTaxTaskNumber(String taxTaskNumber) {
        this.taxTaskNumber = taxTaskNumber;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.stepCaseInfo = stepCaseInfo;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public Map<Long, String> getIdMsgMap() {
        return idMsgMap;
    }

    public void setIdMsgMap(Map<Long, String> idMsgMap) {
        this.idMsgMap = idMsgMap;
    }

    public Map<Integer, List<Long>> getStatusIdMap() {
        return statusIdMap;
    }

    public void setStatusIdMap(Map<Integer, List<Long>> statusIdMap) {
        this.statusIdMap = statusIdMap;
    }
}
