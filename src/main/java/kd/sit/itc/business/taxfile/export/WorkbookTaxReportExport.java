/*
 * Builds a one-sheet workbook description for the tax report export. Header cells come from the
 * export template's entry rows that are marked for export, with asterisks on required labels and
 * widths taken from label byte length. Formats come from the DTO's property map, looked up by each
 * column's key. When a row's field key is empty, the tax item id becomes the column key, so it
 * serves both as the data key for that column and as the property lookup key. The file name is
 * built from a name map holding the tax start date and category name, and ready is called only
 * after the sheet is attached.
 */
package kd.sit.itc.business.taxfile.export;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.service.KDDateUtils;
import kd.sit.itc.business.taxfile.exportDTO.TaxReportExportDTO;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

/**
 * 个税申报表workbook信息模型生成类
 */
public class WorkbookTaxReportExport implements WorkbookInfoGenerator {

    @Override
    public WorkbookInfo generate(Map<String, Object> map) {

        //拿到导出构建所需的参数
        String dataKey = (String) map.get("dataKey");
        String taxUnitInfo = (String) map.get("name");
        DynamicObject exportTemplate = (DynamicObject)map.get("template");
        // The DTO is read for every exported row, so it must be present whenever the template
        // exports at least one field.
        TaxReportExportDTO taxReportExportDTO = (TaxReportExportDTO)map.get("DTO");
        // nameMap must hold "taxstartdate" as a Date and "taxcategoryname" as a String; a null
        // date throws while building the file name.
        Map<String, Object> nameMap = (Map<String, Object>)map.get("nameMap");
        //拼接导出的Excel文件的整体名称
        String fileName = getFullFileName(taxUnitInfo, nameMap);
        //将文件名称放入Excel中
        WorkbookInfo workbookInfo = new WorkbookInfo();
        // The workbook is built from head cells alone, with no template file behind it.
        workbookInfo.setNeedTemplate(false);
        workbookInfo.setFileName(fileName);
        //将数据放入sheet页
        SheetInfo sheetInfo = new SheetInfo();
        sheetInfo.setName(ResManager.loadKDString("个税申报表", "WorkbookTaxReportExport_0", "sit-itc-business"));
        sheetInfo.setNeedFillHead(true);
        sheetInfo.setBodyRow(1);
        //每一行都会要的列名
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
                // puts it after, so "ID" becomes "*ID" or "ID*".
                if("1".equals(position)){
                    defaultDesc = "*"+defaultDesc;
                }else {
                    defaultDesc = defaultDesc+"*";
                }
            }
            if(fieldKey.equals("")){
                //字段标识为空时使用个税项目id作为列标识
                fieldKey = entity.getString("taxitem.id");
            }
            // This key, either the field key or the tax item id, also drives the property lookup
            // below.
            HeadCellInfo cellInfo = new HeadCellInfo(fieldKey);
            cellInfo.setDefaultDesc(defaultDesc);
            cellInfo.setRequired(isMustInput);
            // Width is 256 times 8 plus the label's UTF-8 byte count. For example, two Chinese
            // characters plus an asterisk make 7 bytes, which gives 256 * 15 = 3840.
            cellInfo.setWidth(256*(8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length));
            //每一列的样式
            if (taxReportExportDTO.getDynamicPropertyMap() != null) {
                // A key missing from the DTO's map yields null, which setStyleInfo ignores.
                DynamicProperty dynProperty = taxReportExportDTO.getDynamicPropertyMap().get(fieldKey);
                setStyleInfo(cellInfo, dynProperty);
            }
            headCellBar.addHeadCellInfos(cellInfo);
        }
        sheetInfo.setHeadCellBar(headCellBar);
        sheetInfo.setDataKey(dataKey);
        // Sets a window size of 1000 on this sheet, which the person export never sets.
        sheetInfo.setRandomAccessWindowSize(1000);
        workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
        // ready is called only after the head cell bar, data key, window size and sheet list are
        // all in place.
        workbookInfo.ready();
        return workbookInfo;
    }

    /**
     * Returns at once for a null property, and leaves the cell untouched for any type that is
     * neither date/time nor decimal.
     */
    private void setStyleInfo(HeadCellInfo cellInfo, DynamicProperty dynProperty) {
        if (dynProperty == null) {
            return;
        }
        if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
            //日期和时间格式：yyyy-MM-dd
            cellInfo.setBaseFormat("yyyy-MM-dd");
        } else if (dynProperty instanceof DecimalProp) {
            //数值格式，按精度补小数位
            int scale = ((DecimalProp) dynProperty).getScale();
            String styleStr = "0";
            StringBuilder sb = new StringBuilder(styleStr);
            // Scale 3 gives "0.000"; a scale of 0 or below leaves a plain "0".
            if(scale > 0){
                sb.append('.');
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
            }
            cellInfo.setBaseFormat(sb.toString());
            // Decimal columns are also marked DOUBLE, so their values are typed as numbers and not
            // left as text.
            cellInfo.setDataType("DOUBLE");
        }
    }

    /**
     * 拼接个税申报表导出文件名
     * @param taxUnitName 纳税义务人名称
     * @param nameMap 税款所属期开始日期，扣缴申报表名称
     * @return 导出文件的最终名称
     */
    private String getFullFileName(String taxUnitName, Map<String, Object> nameMap) {
        //纳税所属期开始日期
        Date taxStartDate = (Date) nameMap.get("taxstartdate");
        //扣缴申报表名称
        String taxcategoryName = (String) nameMap.get("taxcategoryname");
        //转为LocalDate，便于拼接成年月
        LocalDate taxStartLocalDate = taxStartDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        //获取年和月
        String taxStartYearMonth = String.format(Locale.ROOT, "%04d", taxStartLocalDate.getYear()) +
                String.format(Locale.ROOT, "%02d", taxStartLocalDate.getMonthValue());
        //格式：申报表名称_纳税义务人名称_年月
        return String.format("%s_%s_%s", taxcategoryName,taxUnitName,taxStartYearMonth);
    }
}
