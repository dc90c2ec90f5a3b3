/*
 * Microservice of the tax file: saving and synchronising tax files from outside systems, looking
 * up tax files and their properties, checking salary file relations and loading key info.
 * ItcTaxFileServiceImpl implements it.
 */
package kd.sit.itc.business.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

/**
 * 个税档案微服务
 */
public interface ItcTaxFileService {

    Map<String, Object> saveTaxFile(Map<String, Object> params);

    Map<String, Object> synTaxFileData(Map<String, Object> params);

    Map<String, Object> findTaxFiles(List<Long> taxFileIds, Set<String> props, boolean includeStop, boolean useHis);

    Map<String, Object> findTaxFilesOfEmployee(Long employeeId, Set<String> props, boolean includeStop, Set<Long> excludeFiles);

    Map<String, Object> findPropOfTaxFile(Map<String, Object> params);

    Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params);

    Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> props);

    Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus);

    Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> idGroup, Map<String, Set<String>> propGroup);

    Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus);

    Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean includeStop);
}
