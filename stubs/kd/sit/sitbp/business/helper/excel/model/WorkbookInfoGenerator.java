// Stand-in for the sitbp export generator interface: builds the workbook description of an export.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.Map;

public interface WorkbookInfoGenerator {

    WorkbookInfo generate(Map<String, Object> param);
}
