/*
 * Decides which guide tab pages, list buttons and list columns to hide for a tax task. Pages are
 * looked up by task type code, while buttons and columns are looked up by page code and then by
 * task type code. The rules live in fixed immutable maps, and every lookup returns null when no
 * entry exists, so callers must treat null as "nothing to hide". The task type comes either from a
 * view, through TaxTaskGuideViewHelper.getTaxTask, or from a task id, through
 * TaxTaskServiceHelper.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * @description 任务类型、页面等相关辅助类, 用于差异隐藏
 **/
public class TaxTaskTypeHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskTypeHelper.class);

    /**
     * Maps a task type to the tab page keys it hides, where two task types hide different tab
     * sets; any other type has no entry, so getHidePages returns null for it.
     */
    private static final Map<String, Set<String>> TYPE_HIDE_PAGES = ImmutableMap.<String, Set<String>>builder()
            .put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(), ImmutableSetUtil.of("step70tabpageap", "step80tabpageap"))
            .put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode(), ImmutableSetUtil.of("step60tabpageap", "step70tabpageap", "step80tabpageap"))
            .build();

    /**
     * Maps page code to task type to the button flags or keys to hide, e.g. on itc_taxdatastep2 a
     * LOCAL_CAL task hides the VIEW_DIF_REPORT and FEEDBACK buttons.
     */
    private static final Map<String, Map<String, Set<String>>> PAGE_HIDE_BTNS = ImmutableMap.<String, Map<String, Set<String>>>builder()
            .put("itc_taxdatastep2", ImmutableMap.<String, Set<String>>builder()
                    .put(TaxTaskTypeEnum.TAX_IMPORT.getCode(), ImmutableSetUtil.of(TaxTaskGuideOpEnum.VIEW_DIF_REPORT.getBtnFlag()))
                    .put(TaxTaskTypeEnum.LOCAL_CAL.getCode(), ImmutableSetUtil.of(TaxTaskGuideOpEnum.VIEW_DIF_REPORT.getBtnFlag(), TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag()))
                    .put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(), ImmutableSetUtil.of(TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(), TaxTaskGuideOpEnum.DECLARE.getBtnFlag()))
                    .build())
            .put("itc_taxdatastep1", ImmutableMap.<String, Set<String>>builder()
                    .put(TaxTaskTypeEnum.TAX_IMPORT.getCode(), ImmutableSetUtil.of("btn_rollbacklock"))
                    .put(TaxTaskTypeEnum.LOCAL_CAL.getCode(), ImmutableSetUtil.of("btn_rollbacklock"))
                    .put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(), ImmutableSetUtil.of("btn_rollbacklock"))
                    .build())
            .build();

    /**
     * Only itc_taxdatastep2 with a LOCAL_CAL_SIMPE task hides columns, namely reportstatus and
     * reportoprecord.showtime.
     */
    private static final Map<String, Map<String, Set<String>>> PAGE_HIDE_COLUMNS = ImmutableMap.<String, Map<String, Set<String>>>builder()
            .put("itc_taxdatastep2", ImmutableMap.<String, Set<String>>builder()
                    .put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(), ImmutableSetUtil.of("reportstatus", "reportoprecord.showtime"))
                    .build())
            .build();


    public static String getTaxTaskType(IFormView view) {
        // getTaxTask still supplies an empty entity for a null view, so getData is not null in
        // that case, and the type is read from a blank task object.
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(view);
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        return taxTaskEntity.getTaxTaskType();
    }

    public static Set<String> getHidePages(String taxTaskType) {
        return TYPE_HIDE_PAGES.get(taxTaskType);
    }

    public static Set<String> getHideColumns(String pageCode, String taxTaskType) {
        Map<String, Set<String>> pageHideCols = PAGE_HIDE_COLUMNS.get(pageCode);
        // An unknown page code returns null, and a known page whose task type is not listed also
        // yields null from the inner lookup.
        if (CollectionUtils.isEmpty(pageHideCols)) {
            return null;
        }
        return pageHideCols.get(taxTaskType);
    }

    public static Set<String> getHideBtns(String pageCode, String taxTaskType) {
        Map<String, Set<String>> pageHideBtns = PAGE_HIDE_BTNS.get(pageCode);
        if (CollectionUtils.isEmpty(pageHideBtns)) {
            return null;
        }
        return pageHideBtns.get(taxTaskType);
    }

    public static String getGuidePageByCode(String code) {
        return TaxTaskTypeEnum.getGuidePageByCode(code);
    }

    public static Set<String> getHidePages(Long taxTaskId) {
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        // A failed load is logged with the task id and returns null, the same value returned for
        // task types that hide no pages.
        if (!taxTaskRes.isSuccess()) {
            LOGGER.info("TaxTaskGuidePlugin loadCustomControlMetas taxTaskRes{} is error.", taxTaskId);
            return null;
        }
        return getHidePages(taxTaskRes.getData().getTaxTaskType());
    }

}
