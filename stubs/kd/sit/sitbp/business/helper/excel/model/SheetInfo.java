// Stand-in for the sitbp export sheet model: name, head row, body row, data key and window size, as the generator set them.
package kd.sit.sitbp.business.helper.excel.model;

public class SheetInfo {

    private String name;

    private boolean needFillHead;

    private int bodyRow;

    private HeadCellBar headCellBar;

    private String dataKey;

    private int randomAccessWindowSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNeedFillHead() {
        return needFillHead;
    }

    public void setNeedFillHead(boolean needFillHead) {
        this.needFillHead = needFillHead;
    }

    public int getBodyRow() {
        return bodyRow;
    }

    public void setBodyRow(int bodyRow) {
        this.bodyRow = bodyRow;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public int getRandomAccessWindowSize() {
        return randomAccessWindowSize;
    }

    public void setRandomAccessWindowSize(int randomAccessWindowSize) {
        this.randomAccessWindowSize = randomAccessWindowSize;
    }
}
