/*
 * Copies imported tax-contact fields onto the stored or new record and does not call the parent
 * setValue. A blank bill value replaces a stored value only when the bill field is listed in
 * nullFieldSet. On a record loaded from the database whose employee has credential type
 * IDENTITY_1010, idnumber, idtype and taxpayernum are left untouched. The employee data is read
 * from the iit_employee map in the TaxFileOpContext.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public class TaxContactSplitter extends TaxFileBillAbstractSplitter {

    /**
     * 更新已有数据时，若证件类型为身份证，则这些字段禁止修改
     */
    private final Set<String> dynamicForbidUpdateFields =
            ImmutableSetUtil.of("idnumber", "idtype", "taxpayernum");

    @Override
    protected String getEntityCode() {
        return "itc_taxcontact";
    }

    @Override
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields,
                            Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        boolean isUpdate = true;
        // Only a record loaded from the database counts as an update, so a new record always
        // accepts the identity fields.
        if (!localValue.getDataEntityState().getFromDatabase()) {
            isUpdate = false;
        }
        if (CollectionUtils.isEmpty(nullFieldSet)) {
            // A null set is swapped for an empty one so the contains test below needs no null
            // check.
            nullFieldSet = new HashSet<>(0);
        }
        // 空值只在字段被显式置空时才覆盖已有值
        for (Map.Entry<String, String> fieldEntry : importFields.entrySet()) {
            String fieldCode = fieldEntry.getValue();
            if (isUpdate && isIdentityCard(taxFileOpContext, localValue)
                    && dynamicForbidUpdateFields.contains(fieldCode)) {
                continue;
            }
            String billFieldCode = fieldEntry.getKey();
            // Example: if phone is blank on the bill and not listed in nullFieldSet, the stored
            // phone is kept. If phone is listed, the stored phone is overwritten with the blank
            // value.
            if (!nullFieldSet.contains(billFieldCode) && StringUtils.isEmpty(extraValue.getString(billFieldCode))) {
                continue;
            }
            localValue.set(fieldCode, extraValue.get(billFieldCode));
        }
    }

    private boolean isIdentityCard(TaxFileOpContext taxFileOpContext, DynamicObject localValue) {
        boolean isIdentityCard = false;
        Map<Long, DynamicObject> employeeDyns = taxFileOpContext.getInfo("iit_employee");
        // With no iit_employee map, or no entry for this record's taxfile.id, the result is false
        // and the identity fields stay updatable.
        if (!CollectionUtils.isEmpty(employeeDyns)) {
            DynamicObject employee = employeeDyns.get(localValue.getLong("taxfile.id"));
            if (employee != null) {
                isIdentityCard =
                        employee.getLong("credentialstype.id") == CredentialsTypeEnum.IDENTITY_1010.getId();
            }
        }
        return isIdentityCard;
    }
}
