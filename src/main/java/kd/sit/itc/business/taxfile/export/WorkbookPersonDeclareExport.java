/*
 * Builds a one-sheet workbook description for exporting person declaration data from a parameter
 * map that carries a name, a data key, an export template and an optional field-property map.
 * generate walks the template's entry rows and keeps only those marked for export. Each kept row
 * becomes a header cell whose label gets an asterisk when input is required, whose width follows
 * the label's byte length, and whose format follows the field's property type. The file name
 * combines the name parameter with today's date. The finished sheet is attached to the workbook
 * before ready is called.
 */
package kd.sit.itc.business.taxfile.export;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

/**
 * 人员申报表workbook信息模型生成类
 */
public class WorkbookPersonDeclareExport implements WorkbookInfoGenerator {
    protected static final Log logger = LogFactory.getLog(WorkbookPersonDeclareExport.class);

    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        logger.info("开始生成人员申报表workbook");
        String taxUnitName = (String) param.get("name");
        String dataKey = (String) param.get("dataKey");
        // The template is required: a null template throws at the first getString call on it
        // below.
        DynamicObject exportTemplate = (DynamicObject)param.get("template");
        String fileName = getFullFileName(taxUnitName);
        // dyn_property is optional; without it no cell gets a date or decimal format.
        Map<String, DynamicProperty> dynamicPropertyMap = (Map<String, DynamicProperty>)param.get("dyn_property");
        WorkbookInfo workbookInfo = new WorkbookInfo();
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        // 构造接受数据sheet
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName(ResManager.loadKDString("人员信息", "WorkbookPersonDeclareExport_0", "sit-itc-business"));
        sheetInfo.setNeedFillHead(true);
        sheetInfo.setBodyRow(1);

        HeadCellBar headCellBar = new HeadCellBar();
        String position = exportTemplate.getString("asteriskposition");
        DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity:entryEntity) {
            boolean isExport = entity.getBoolean("isexport");
            if(!isExport){
                continue;
            }
            String fieldKey = entity.getString("fieldkey");
            boolean isMustInput = entity.getBoolean("ismustinput");
            String defaultDesc = entity.getString("exportfield");
            if(isMustInput){
                // Position "1" puts the asterisk before the label; any other value, null included,
                // puts it after, so a required label "ID" becomes "*ID" or "ID*".
                if("1".equals(position)){
                    defaultDesc = "*"+defaultDesc;
                }else {
                    defaultDesc = defaultDesc+"*";
                }
            }
            HeadCellInfo cellInfo = new HeadCellInfo(fieldKey);
            cellInfo.setDefaultDesc(defaultDesc);
            cellInfo.setRequired(isMustInput);
            // Width is 256 times 8 plus the label's UTF-8 byte count. For example, "*ID" is 3
            // bytes and gives 256 * 11 = 2816, while each Chinese character adds 3 bytes.
            cellInfo.setWidth(256 * (8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length));
            if (dynamicPropertyMap != null) {
                // A field key absent from the map yields null, which setStyleInfo ignores, leaving
                // the cell unformatted.
                DynamicProperty dynProperty = dynamicPropertyMap.get(fieldKey);
                setStyleInfo(cellInfo, dynProperty);
            }
            headCellBar.addHeadCellInfos(cellInfo);
        }
        sheetInfo.setHeadCellBar(headCellBar);
        sheetInfo.setDataKey(dataKey);
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        // ready runs only after the head cell bar, data key and sheet list are all set, so it sees
        // the complete sheet.
        workbookInfo.ready();
        logger.info("生成人员申报表workbook结束");
        return workbookInfo;
    }

    /**
     * Date and time properties get the yyyy-MM-dd format. Decimal properties get a pattern of "0"
     * plus one zero per scale digit, along with the DOUBLE data type. Any other property type
     * leaves the cell unchanged.
     */
    private void setStyleInfo(HeadCellInfo cellInfo, DynamicProperty dynProperty) {
        if (dynProperty == null) {
            return;
        }
        if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
            cellInfo.setBaseFormat("yyyy-MM-dd");
        } else if (dynProperty instanceof DecimalProp) {
            int scale = ((DecimalProp) dynProperty).getScale();
            String styleStr = "0";
            StringBuilder sb = new StringBuilder(styleStr);
            // Scale 2 gives "0.00"; a scale of 0 or below leaves a plain "0" with no decimal
            // point.
            if(scale > 0){
                sb.append('.');
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
            }
            cellInfo.setBaseFormat(sb.toString());
            cellInfo.setDataType("DOUBLE");
        }
    }

    private String getFullFileName(String taxUnitName) {
        // The date comes from LocalDate.now(), so it follows the JVM's default time zone rather
        // than the system zone used by the tax report export.
        LocalDate now = LocalDate.now();
        // Each part is zero-padded under Locale.ROOT so the digits stay ASCII, giving yyyyMMdd;
        // month 3 and day 5 become "03" and "05".
        String date = String.format(Locale.ROOT, "%04d", now.getYear()) +
                String.format(Locale.ROOT, "%02d", now.getMonthValue()) +
                String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // The tax unit name fills %1$s and the date fills %2$s of the localized name pattern.
        String fileName = ResManager.loadKDString("人员信息_%1$s_%2$s", "WorkbookPersonDeclareExport_1", "sit-itc-business", taxUnitName, date);
        return fileName;
    }
}
