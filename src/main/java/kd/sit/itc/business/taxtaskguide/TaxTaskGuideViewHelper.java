/*
 * Supports the tax task guide page in several ways. It reads the task and the current step and tab
 * from the view's show parameters and tab control, and it builds and parses tab page keys. It asks
 * the user to confirm the prepare and rollback operations, and it loads tax data rows using the
 * list's own filters plus filters for the task and step. cacheFilterAndOrderBy stores the list
 * data provider's sort expression and filters in the page cache, and the fetch methods read them
 * back. As a result, the load methods get an order-by only after the provider has been cached.
 * Each confirm dialog carries an operation code as its callback id, so the plugin passed in
 * receives the user's answer tagged with that code.
 */
package kd.sit.itc.business.taxtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @description 报税任务引导页视图辅助类
 **/
public class TaxTaskGuideViewHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideViewHelper.class);

    private TaxTaskGuideViewHelper(){}

    /**
     * 执行引用专项附加扣除原始数据任务
     */
    public static BatchResult refRawData(IFormView formView, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, List<Long> taxFileIds) {
        // Builds one refer task for the REFER_SPECIAL_SRC_DATA operation that carries the view,
        // the task entity and the step info, then runs it through MultiThreadTaskExecutor on two
        // SIT thread pools and returns the combined BatchResult.
        TaskGuideRawDataReferTask taskGuideRawDataReferTask = new TaskGuideRawDataReferTask(formView, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA);
        // The tax file ids are queued on the task before execute is called, so the task already
        // holds its data when the executor starts.
        taskGuideRawDataReferTask.addData(500, taxFileIds);
        return MultiThreadTaskExecutor.execute(taskGuideRawDataReferTask, false,
                SITThreadPoolFactory.getImportPrepareThreadPool(), SITThreadPoolFactory.getImportHanddataThreadPool());
    }

    /**
     * 获取任务实体
     * @param formView
     */

    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView formView) {
        // With no view, returns a failed result that still carries an empty TaxTaskEntity
        // initialised from a blank itc_taxtask object, so callers that read getData(), such as
        // TaxTaskTypeHelper.getTaxTaskType, get a non-null entity.
        if (formView == null) {
            BaseResult<TaxTaskEntity> result = BaseResult.fail(ResManager.loadKDString("\u9875\u9762\u975e\u6b63\u5e38\u5173\u95ed\u3002", "TaxTaskGuideViewHelper_4", "sit-itc-business", new Object[0]));
            TaxTaskEntity taskEntity = new TaxTaskEntity();
            DynamicObject obj = new HRBaseServiceHelper("itc_taxtask").generateEmptyDynamicObject();
            taskEntity.initBy(obj);
            return result.ofData(taskEntity);
        }
        // The task id comes from the taxTaskId custom param of the page's show parameters and is
        // cast to Long; loading and its success or failure are left to TaxTaskServiceHelper.
        Long taxTaskId = (Long) formView.getFormShowParameter().getCustomParam("taxTaskId");
        return TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
    }


    /**
     * 获取引导页面当前信息
     * @param formView
     */
    public static TaxTaskGuideStepCaseInfo getStepCaseInfo(IFormView formView, TaxTaskEntity taxTask) {
        // Always returns a non-null info object; with a null view, or without the tabap control,
        // the tab type and tab value stay unset.
        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        if (null != formView) {
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            stepCaseInfo.setStepCode((String) formShowParameter.getCustomParam("stepCode"));
            Tab tab = formView.getControl("tabap");
            if (tab != null) {
                String currentTab = tab.getCurrentTab();
                // When the tab control has no current tab yet, the defTab custom param given at
                // page open is used instead.
                if (StringUtils.isEmpty(currentTab)) {
                    currentTab = (String) formShowParameter.getCustomParam("defTab");
                }
                // A tab key is read as a two-character type followed by a numeric id, e.g. "ab123"
                // gives tab type "ab" and tab value 123 after BaseDataConverter turns "123" into a
                // Long.
                stepCaseInfo.setTabType(currentTab.substring(0, 2));
                stepCaseInfo.setTabValue(BaseDataConverter.convert(currentTab.substring(2), Long.class));
            }
        }
        return stepCaseInfo;
    }

    /**
     * Joins step, key and "_tp", e.g. step "step1" and key "30" give "step130_tp", which
     * isTabPageName accepts and itemFromTabPageName turns back into "30".
     */
    public static String tabPageName(String step, String key) {
        return step + key + "_tp";
    }

    /**
     * A null key returns false; otherwise the key must start with "step" and end with "_tp".
     */
    public static boolean isTabPageName(String key) {
        return null != key && key.startsWith("step") && key.endsWith("_tp");
    }

    /**
     * Drops the first five characters and the last three ("_tp"), so it inverts tabPageName only
     * when the step part is exactly five characters long, e.g. "step130_tp" gives "30".
     */
    public static String itemFromTabPageName(String key) {
        return key.substring(5, key.length() - 3);
    }

    /**
     * 获取编码的引导页 step_code
     * @param fullKey
     * @param type
     * @return string
     */
    public static String getStepCode(String fullKey, String type) {
        // Three cases: a trailing type is cut off, e.g. "step70tabpageap" with type "tabpageap"
        // gives "step70"; for type "tabpageap", a tab page name keeps its first five characters,
        // e.g. "step130_tp" gives "step1"; any other key is returned unchanged.
        if (fullKey.endsWith(type)) {
            return fullKey.substring(0, fullKey.length() - type.length());
        } else if ("tabpageap".equals(type) && isTabPageName(fullKey)) {
            return fullKey.substring(0, 5);
        } else {
            return fullKey;
        }
    }

    public static void showConfirmBeforePrepared(IFormView view, AbstractFormPlugin plugin, TaxTaskEntity taxTask) {
        // Works on the billlistap list; with nothing selected it shows a tip and returns without
        // opening a confirm dialog.
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            String info = ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002", "TaxTaskGuideViewHelper_3", "sit-itc-business", new Object[0]);
            view.showTipNotification(info);
            return;
        }
        Object[] taxDataBasicIds = selectedRows.getPrimaryKeyValues();
        int total = taxDataBasicIds.length;
        // Counts how many selected rows are already introduced and treats the rest as not
        // introduced, e.g. 10 selected with 7 introduced gives 3.
        int introducedNum = TaxTaskGuideServiceHelper.getIntroducedNum(taxDataBasicIds);
        int noIntroducedNum = total - introducedNum;
        String tip = null;
        // When every selected row is introduced, only the total fills {0}; otherwise the second
        // message also receives the missing count as {1}.
        if (noIntroducedNum == 0) {
            tip = MessageFormat.format(ResManager.loadKDString("\u5171\u9009\u62e9{0}\u6761\u8bb0\u5f55\u3002\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\u51c6\u5907\u5b8c\u6210\u540e\uff0c\u53ef\u8fdb\u884c\u85aa\u8d44\u8ba1\u7b97\uff0c\u5e76\u5728\u5df2\u53c2\u4e0e\u8ba1\u7b97\u540e\u4e0d\u5141\u8bb8\u518d\u6b21\u5bfc\u5165\u6216\u6e05\u9664\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f",
                    "TaxTaskGuideViewHelper_0", "sit-itc-business", new Object[0]), total);
        } else {
            tip = MessageFormat.format(ResManager.loadKDString("\u5171\u9009\u62e9{0}\u6761\u8bb0\u5f55\uff0c\u5176\u4e2d{1}\u6761\u672a\u5bfc\u5165\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\u3002\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\u51c6\u5907\u5b8c\u6210\u540e\uff0c\u53ef\u8fdb\u884c\u85aa\u8d44\u8ba1\u7b97\uff0c\u5e76\u5728\u5df2\u53c2\u4e0e\u8ba1\u7b97\u540e\u4e0d\u5141\u8bb8\u518d\u6b21\u5bfc\u5165\u6216\u6e05\u9664\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f",
                    "TaxTaskGuideViewHelper_1", "sit-itc-business", new Object[0]), total, noIntroducedNum);
        }

        // The SAD_PREPARED code is the callback id, which is how the plugin tells this answer
        // apart in its confirm callback.
        view.showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(TaxTaskGuideOpEnum.SAD_PREPARED.getCode(), plugin));
    }

    public static void showConfirmBeforeRollbackPrepared(IFormView view, AbstractFormPlugin plugin) {
        String msg = ResManager.loadKDString("\u64a4\u9500\u6570\u636e\u51c6\u5907\u5b8c\u6210\u540e\uff0c\u5c06\u4e0d\u80fd\u4f7f\u7528\u4e13\u9879\u9644\u52a0\u6263\u9664\u6570\u636e\u53c2\u4e0e\u85aa\u8d44\u8ba1\u7b97\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f", "TaxTaskGuideViewHelper_2", "sit-itc-business", new Object[0]);
        // Uses the same confirm pattern with the ROLLBACK_SAD_PREPARED code as the callback id;
        // unlike the prepare confirm, it does not check the selection.
        view.showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED.getCode(), plugin));
    }


    public static List<DynamicObject> loadTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, BillList billList, boolean isSelected) {
        // Starts from the list's current general filters, so whatever conditions the user applied
        // on the list also restrict the loaded rows.
        FilterParameter filterParameter = billList.generalFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Object[] ids = null;
        // When isSelected is true but no row is selected, ids stays null, exactly as when
        // isSelected is false.
        if (isSelected) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                ids = selectedRows.getPrimaryKeyValues();
            }
        }
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, ids);
        // Filters on taxdatabasic.calstatus are removed after packaging, so the loaded rows ignore
        // any calculation-status condition, whether it came from the list or from packaging.
        qFilters.removeIf(qFilter -> "taxdatabasic.calstatus".equals(qFilter.getProperty()));
        // The order-by comes only from what cacheFilterAndOrderBy stored earlier in this view's
        // page cache.
        String orderBy = fetchListDataProviderOrderBy(billList.getView().getPageCache());
        return TaxTaskGuideServiceHelper.loadTaxDataInExportReport(qFilters, orderBy);
    }

    public static List<DynamicObject> loadTaxDataForExport(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, BillList billList, boolean isSelected) {
        FilterParameter filterParameter = billList.generalFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Object[] ids = null;
        if (isSelected) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                ids = selectedRows.getPrimaryKeyValues();
            }
        }
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, ids);
        // This added condition is the only difference from loadTaxData: it keeps rows whose
        // bizstatus is below the LOCK code.
        qFilters.add(new QFilter("bizstatus", "<", TaxDataBizStatusEnum.LOCK.getCode()));
        qFilters.removeIf(qFilter -> "taxdatabasic.calstatus".equals(qFilter.getProperty()));
        String orderBy = fetchListDataProviderOrderBy(billList.getView().getPageCache());
        return TaxTaskGuideServiceHelper.loadTaxDataInExportReport(qFilters, orderBy);
    }

    public static void cacheFilterAndOrderBy(ListDataProvider provider, IPageCache cache) {
        // 存储排序字段
        String orderBy = provider.getOrderByExpr();
        cache.put("ListDataProvider.orderBy", orderBy);
        // 存储过滤条件
        List<QFilter> qFilters = provider.getQFilters();
        // Filters are written only when present; an empty filter list removes any filter string
        // already cached under this key.
        if (!CollectionUtils.isEmpty(qFilters)) {
            List<String> filterStrList = new ArrayList<>(qFilters.size());
            for (QFilter filter : qFilters) {
                // Each filter is stored as its serialized string, and the whole list is
                // Base64-encoded into one cache value that fetchListDataProviderQFilters decodes.
                filterStrList.add(filter.toSerializedString());
            }
            cache.put("ListDataProvider.filters", SerializationUtils.serializeToBase64(filterStrList));
        } else {
            cache.remove("ListDataProvider.filters");
        }
    }

    public static String fetchListDataProviderOrderBy(IPageCache cache) {
        return cache.get("ListDataProvider.orderBy");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<QFilter> fetchListDataProviderQFilters(IPageCache cache) {
        String filterStr = cache.get("ListDataProvider.filters");
        // With nothing cached, the result is a new empty list, never null.
        if (StringUtils.isEmpty(filterStr)) {
            return new ArrayList<>(0);
        }
        List<String> filterStrList = (List<String>) SerializationUtils.deSerializeFromBase64(filterStr);
        List<QFilter> result = new ArrayList<>(filterStrList.size());
        for (String str : filterStrList) {
            result.add(QFilter.fromSerializedString(str));
        }
        return result;
    }
}
