/*
 * Declares a gatherer contract. For a batch of bills and an operation context, it returns a batch
 * result of extra records and names the entity they fill, the properties to load and a priority.
 */
package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 用于获取需要关联的其他单据的信息
 */
public interface TaxFileInfoGather {

    /**
     * 为一批数据收集补充信息
     * @param bills 一批待补充的数据
     * @return 需要补充的数据
     */
    BatchResult<DynamicObject> gather(List<DynamicObject> bills, TaxFileOpContext opContext);

    /**
     * 待补充到哪个实体
     */
    String extraInfoEntity();

    /**
     * 都要从数据库load哪些属性
     */
    Set<String> extraInfoProps();

    /**
     * 优先级
     */
    int priority();

    /**
     * Returns false unless an implementation overrides it, so by default a gatherer is never
     * skipped.
     */
    default boolean shouldSkip(TaxFileOpContext opContext) {
        return false;
    }
}
