/*
 * Tests the two WorkbookInfoGenerator implementations that turn an export template into a workbook
 * description: its file name, one sheet and the head cells of that sheet. template builds an
 * unsaved itc_exporttemplate whose entries say which fields are exported, their labels and whether
 * they are required. Each test compares the cells through desc, which joins key, label, required
 * flag, width, number format, data type and column index. The person-declare export keys cells by
 * fieldkey, and the tax-report export keys them by tax item id.
 */
package kd.sit.itc.business.taxfile.export;

import static kd.sit.itc.business.StoreData.day;
import static kd.sit.itc.business.StoreData.id;
import static kd.sit.itc.business.StoreData.map;
import static kd.sit.itc.business.StoreData.set;
import static kd.sit.itc.business.StoreData.unsaved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.DataStore;
import kd.sit.itc.business.taxfile.exportDTO.TaxReportExportDTO;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

class ExportTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /** Template rows: isexport, fieldkey, exportfield, ismustinput[, taxitem]. */
    private static DynamicObject template(String position, Object[]... rows) {
        // asteriskposition decides whether a required label gets its star before or after the
        // text, as the later tests show.
        DynamicObject template = unsaved("itc_exporttemplate", "asteriskposition", position);
        for (Object[] row : rows) {
            DynamicObject entry = set(template.getDynamicObjectCollection("entryentity").addNew(),
                "isexport", row[0], "fieldkey", row[1], "exportfield", row[2], "ismustinput", row[3]);
            // A fifth value, the tax item, is set only for the rows of the tax-report export.
            if (row.length > 4) {
                entry.set("taxitem", row[4]);
            }
        }
        return template;
    }

    private static Map<String, Object> param(DynamicObject template) {
        // TU is the name placed in the middle of the file name, and rows is the data key passed on
        // to the sheet.
        return map("name", "TU", "dataKey", "rows", "template", template);
    }

    private static DynamicProperty prop(String entity, String field) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty(field);
    }

    private static List<HeadCellInfo> cells(WorkbookInfo workbook) {
        // Every generated workbook here must be ready and have exactly one sheet before its head
        // cells are read.
        assertTrue(workbook.isReady());
        assertEquals(1, workbook.getSheetInfoList().size());
        return workbook.getSheetInfoList().get(0).getHeadCellBar().getHeadCellInfos();
    }

    private static String desc(HeadCellInfo cell) {
        return cell.getFieldKey() + "|" + cell.getDefaultDesc() + "|" + cell.isRequired() + "|" + cell.getWidth()
            + "|" + cell.getBaseFormat() + "|" + cell.getDataType() + "|" + cell.getColumnIndex();
    }

    @Test
    void personDeclareExportTurnsExportedRowsIntoHeadCells() {
        // Four template rows, with the second not exported, give three cells whose column indexes
        // run 0 to 2 without a gap.
        Map<String, Object> param = param(template(null, new Object[]{true, "number", "ID", true},
            new Object[]{false, "percrenumber", "证件", true}, new Object[]{true, "bsed", "生效", false},
            new Object[]{true, "name", "名", false}));
        // name has no metadata property, so its cell gets no format or data type.
        param.put("dyn_property", Map.of("bsed", prop("itc_taxfile", "bsed"), "number", prop("itc_taxfile", "number")));
        WorkbookInfoGenerator generator = new WorkbookPersonDeclareExport();

        WorkbookInfo workbook = generator.generate(param);

        // The file name is 人员信息, the name and today's date as yyyyMMdd.
        assertEquals("人员信息_TU_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), workbook.getFileName());
        SheetInfo sheet = workbook.getSheetInfoList().get(0);
        assertEquals("人员信息|rows|1|true", sheet.getName() + "|" + sheet.getDataKey() + "|" + sheet.getBodyRow() + "|" + sheet.isNeedFillHead());
        List<HeadCellInfo> cells = cells(workbook);
        assertEquals(3, cells.size());
        assertEquals("number|ID*|true|2816|null|null|0", desc(cells.get(0)));
        // The date field gets the yyyy-MM-dd format and width 3584, and the text fields get width
        // 2816.
        assertEquals("bsed|生效|false|3584|yyyy-MM-dd|null|1", desc(cells.get(1)));
        assertEquals("name|名|false|2816|null|null|2", desc(cells.get(2)));
    }

    @Test
    void starBeforeLabelAndDecimalFormatFromScale() {
        Map<String, Object> param = param(template("1", new Object[]{true, "investtotal", "投资", true},
            new Object[]{true, "count", "数", false}));
        // Position 1 puts the star before the label. The count property has scale 0, so its format
        // is 0, while investtotal's metadata scale gives 0.00.
        param.put("dyn_property", Map.of("investtotal", prop("itc_investor", "investtotal"), "count", new DecimalProp("count", 0)));

        List<HeadCellInfo> cells = cells(new WorkbookPersonDeclareExport().generate(param));

        assertEquals("investtotal|*投资|true|3840|0.00|DOUBLE|0", desc(cells.get(0)));
        assertEquals("count|数|false|2816|0|DOUBLE|1", desc(cells.get(1)));
    }

    @Test
    void taxReportExportKeysItemColumnsByTaxItemId() {
        long income = id("sitbs_taxitem");
        long tax = id("sitbs_taxitem");
        // Position 0 puts the star after the label. The fieldkeys are empty because the columns
        // take the tax item id as their key, and the third row is not exported.
        Map<String, Object> param = param(template("0", new Object[]{true, "", "收入", true, income},
            new Object[]{true, "", "税额", false, tax}, new Object[]{false, "", "隐藏", true, tax}));
        TaxReportExportDTO dto = new TaxReportExportDTO();
        // Only the income item has a property, with scale 3, so only its cell gets the 0.000
        // format and DOUBLE type.
        dto.setDynamicPropertyMap(Map.of(String.valueOf(income), new DecimalProp("calvalue", 3)));
        param.put("DTO", dto);
        // The tax category name and the year and month of the start date make the file name
        // 综合所得_TU_202403.
        param.put("nameMap", Map.of("taxstartdate", day("2024-03-15"), "taxcategoryname", "综合所得"));

        WorkbookInfo workbook = new WorkbookTaxReportExport().generate(param);

        assertEquals("综合所得_TU_202403", workbook.getFileName());
        // The tax-report sheet asks for a random access window of 1000 rows.
        assertEquals(1000, workbook.getSheetInfoList().get(0).getRandomAccessWindowSize());
        List<HeadCellInfo> cells = cells(workbook);
        assertEquals(2, cells.size());
        assertEquals(income + "|收入*|true|3840|0.000|DOUBLE|0", desc(cells.get(0)));
        assertEquals(tax + "|税额|false|3584|null|null|1", desc(cells.get(1)));
    }
}
