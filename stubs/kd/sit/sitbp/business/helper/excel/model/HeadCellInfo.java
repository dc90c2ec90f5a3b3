// Stand-in for the sitbp export head cell model: field key, label, required flag, width, format and data type.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {

    private final String fieldKey;

    private String defaultDesc;

    private boolean required;

    private int width;

    private String baseFormat;

    private String dataType;

    private int columnIndex = -1;

    public HeadCellInfo(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getDefaultDesc() {
        return defaultDesc;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getBaseFormat() {
        return baseFormat;
    }

    public void setBaseFormat(String baseFormat) {
        this.baseFormat = baseFormat;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The column, numbered by WorkbookInfo.ready(); -1 before. */
    public int getColumnIndex() {
        return columnIndex;
    }

    void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
