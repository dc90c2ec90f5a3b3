// Stand-in for the host platform's operation runner: save, submit (status B), audit (status C), saveafteraudit, delete.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Runs each operation straight against DataStore inside one TX.required() block, with only
 * built-in status and must-input checks, and never reads the option argument. A row that fails
 * adds an error carrying its array index, and the loop goes on to the next row. A pk with no
 * stored row becomes a row holding only its id, so delete reports that nothing was found to
 * delete.
 */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.find(entityNumber, DataStore.toId(pk));
            rows.add(row != null ? row : idOnly(entityNumber, pk));
        }
        return localInvokeOperation(operationKey, rows.toArray(new DynamicObject[0]), option);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.required()) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject row = dataEntities[i];
                String error = run(operationKey, row);
                if (error == null) {
                    result.getSuccessPkIds().add(row.getPkValue());
                } else {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(error, row.getPkValue(), i));
                }
            }
        }
        return result;
    }

    private static String run(String operationKey, DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        if (operationKey.endsWith("delete")) {
            int count = DataStore.delete(entity, new QFilter[]{new QFilter("id", "=", row.getPkValue())});
            return count == 0 ? "数据不存在，不能删除。" : null;
        }
        String status = row.getString("status");
        switch (operationKey) {
            case "submit":
                if (status != null && !status.isEmpty() && !"A".equals(status)) {
                    return "只有暂存状态的数据才能提交。";
                }
                row.set("status", "B");
                break;
            case "audit":
                if (!"B".equals(status)) {
                    return "只有已提交状态的数据才能审核。";
                }
                row.set("status", "C");
                break;
            case "save":
            case "saveafteraudit":
                if (status == null || status.isEmpty()) {
                    row.set("status", "A");
                }
                break;
            default:
                return "不支持的操作：" + operationKey;
        }
        String missing = missingMustInput(row);
        if (missing != null) {
            return "请填写“" + missing + "”。";
        }
        DataStore.save(row);
        return null;
    }

    private static String missingMustInput(DynamicObject row) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            boolean must = property instanceof FieldProp ? ((FieldProp) property).isMustInput()
                : property instanceof BasedataProp && ((BasedataProp) property).isMustInput();
            Object value = row.getRaw(property.getName());
            if (must && (value == null || "".equals(value))) {
                return property.getDisplayName();
            }
        }
        return null;
    }

    private static DynamicObject idOnly(String entityNumber, Object pk) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        row.set("id", pk);
        return row;
    }
}
