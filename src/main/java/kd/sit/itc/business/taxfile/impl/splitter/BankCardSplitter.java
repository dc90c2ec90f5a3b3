/*
 * Matches each imported bank-card row to one of the employee's usable bank cards and links it
 * before values are copied. validateBillValue loads, in a single query, the enabled,
 * current-history, status C, non-deleted hsbs_perbankcard records for every employee in the batch.
 * It groups them by employee and compares each bill's extracted bankcardnum with that employee's
 * cards. Bills with no match or with several matches become failures in batchResult, and only
 * bills with exactly one match are returned. The match is stored as perbankcard, the raw number is
 * dropped from the import fields, and setValue derives the version and province from the linked
 * card.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

public class BankCardSplitter extends TaxFileBillAbstractSplitter {

    @Override
    protected String getEntityCode() {
        return "itc_bankcard";
    }

    @Override
    protected List<DynamicObject> validateBillValue(List<DynamicObject> exsitEntityBills,
                                                    Map<Long, DynamicObject> extractFromBillMap, BatchResult batchResult) {
        // A null or empty list is returned as it is, so no card query runs.
        if (CollectionUtils.isEmpty(exsitEntityBills)) {
            return exsitEntityBills;
        }
        Set<Long> employeeIds = exsitEntityBills.stream().map(obj -> obj.getLong("employee.id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        final String fields = "employee,employee.id,employee.empnumber,id,bankcardnum,status,enable,boid,bankdeposit.province.id,sourcevid";
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("isdelete", "!=", "1");
        DynamicObject[] query = serviceHelper.load(fields, new QFilter[]{filter});
        // Groups the loaded cards by employee id so each bill is compared only with its own
        // employee's cards. An employee with no usable card gets no entry, and the lookup below
        // returns null.
        Map<Long, List<DynamicObject>> employeeBankCardMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        if (query != null && query.length != 0) {
            for (DynamicObject bankCard : query) {
                long employeeId = bankCard.getLong("employee.id");
                List<DynamicObject> cards = employeeBankCardMap.computeIfAbsent(employeeId,
                        k1 -> Lists.newArrayListWithCapacity(6));
                cards.add(bankCard);
            }
        }
        List<DynamicObject> successBills = Lists.newArrayListWithCapacity(exsitEntityBills.size());
        for (DynamicObject bill : exsitEntityBills) {
            // The extracted row is fetched under the same link key that extractFromBill used when
            // it filled extractFromBillMap.
            Object key = linkKeyFromBill(bill);
            DynamicObject subEntityDyn = extractFromBillMap.get(key);
            String bankCardNum = subEntityDyn.getString("bankcardnum");
            long employeeId = bill.getLong("employee.id");
            List<DynamicObject> bankCards = employeeBankCardMap.get(employeeId);
            // Either the employee has no usable card at all, or, in the next check, none of the
            // cards carries the bill's number; both cases give the same failure text.
            if (CollectionUtils.isEmpty(bankCards)) {
                batchResult.addFailItem(bill, MessageFormat.format(
                        ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。",
                                "BankCardSplitter_0", "sit-itc-business"),
                        bill.getString("employee.empnumber"), bankCardNum));
                continue;
            }
            // Matching is an exact string comparison. Example: an employee with cards numbered A
            // and B and a bill carrying B yields one match. If two loaded records both carry B,
            // the result is two matches.
            List<DynamicObject> importBankCards = Lists.newArrayListWithCapacity(bankCards.size());
            for (DynamicObject bankCard : bankCards) {
                if (StringUtils.equals(bankCardNum, bankCard.getString("bankcardnum"))) {
                    importBankCards.add(bankCard);
                }
            }
            if (CollectionUtils.isEmpty(importBankCards)) {
                batchResult.addFailItem(bill, MessageFormat.format(
                        ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。",
                                "BankCardSplitter_0", "sit-itc-business"),
                        bill.getString("employee.empnumber"), bankCardNum));
                continue;
            }
            // Two usable cards with the same number are ambiguous, so the bill fails instead of
            // one card being picked.
            if (importBankCards.size() > 1) {
                batchResult.addFailItem(bill, MessageFormat.format(
                        ResManager.loadKDString("个税人员“{0}”存在多张银行账号为“{1}”的银行卡。",
                                "BankCardSplitter_1", "sit-itc-business"),
                        bill.getString("employee.empnumber"), bankCardNum));
                continue;
            }
            DynamicObject bankCard = importBankCards.get(0);
            // Only bills that reach this point get perbankcard set and are returned, so later
            // steps see only bills with a resolved card.
            subEntityDyn.set("perbankcard", bankCard);
            successBills.add(bill);
        }
        return successBills;
    }

    @Override
    protected Map<String, String> getImportFields() {
        Map<String, String> importFields = super.getImportFields();
        // The number is not copied as a plain field. The card travels through the perbankcard
        // reference set in validateBillValue instead.
        importFields.remove("bankcardnum");
        return importFields;
    }

    @Override
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields,
                            Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        // This call must come first because both reads below go through localValue's perbankcard
        // reference. perbankcardvid takes the card's sourcevid, and province takes the province of
        // the card's deposit bank.
        super.setValue(extraValue, localValue, importFields, nullFieldSet, taxFileOpContext);
        localValue.set("perbankcardvid", localValue.getLong("perbankcard.sourcevid"));
        localValue.set("province", localValue.getLong("perbankcard.bankdeposit.province.id"));
    }
}
