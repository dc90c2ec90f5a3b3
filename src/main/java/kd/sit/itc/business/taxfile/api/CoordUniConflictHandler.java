/*
 * Declares a single handler call that receives entry rows, a new bill, an old bill and a
 * coordination context, and returns a map of named values.
 */
package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;

/**
 * 唯一项处理器
 */
public interface CoordUniConflictHandler {
    
    Map<String, Object> handle(List<DynamicObject> entryRows, DynamicObject newBill, DynamicObject oldBill, CoordBizContext bizContext);

}
