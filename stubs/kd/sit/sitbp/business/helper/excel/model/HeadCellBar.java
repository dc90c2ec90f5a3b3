// Stand-in for the sitbp export head row model: the head cells in column order.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class HeadCellBar {

    private final List<HeadCellInfo> headCellInfos = new ArrayList<>(16);

    public void addHeadCellInfos(HeadCellInfo cellInfo) {
        headCellInfos.add(cellInfo);
    }

    public List<HeadCellInfo> getHeadCellInfos() {
        return headCellInfos;
    }
}
