// Stand-in for the sitbp export workbook model: file name, template flag and sheets, as the generator set them.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class WorkbookInfo {

    private boolean needTemplate;

    private String fileName;

    private List<SheetInfo> sheetInfoList = new ArrayList<>(1);

    private boolean ready;

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList;
    }

    /** Closes the description: numbers the head cells of every sheet by column, left to right. */
    public void ready() {
        for (SheetInfo sheetInfo : sheetInfoList) {
            if (sheetInfo.getHeadCellBar() != null) {
                List<HeadCellInfo> cells = sheetInfo.getHeadCellBar().getHeadCellInfos();
                for (int i = 0; i < cells.size(); i++) {
                    cells.get(i).setColumnIndex(i);
                }
            }
        }
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
