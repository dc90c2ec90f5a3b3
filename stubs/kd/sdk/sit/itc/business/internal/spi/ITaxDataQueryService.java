// Stand-in for the tax SDK's internal SPI through which other apps query tax data.
package kd.sdk.sit.itc.business.internal.spi;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface ITaxDataQueryService {

    DynamicObjectCollection queryTaxDataList(Collection<String> selectProperties, Collection<QFilter> filters,
                                             String orderBy, boolean originalQuery);

    DynamicObjectCollection queryTaxDataListById(Collection<String> selectProperties, Collection<Long> taxDataIds,
                                                 String orderBy, boolean originalQuery);

    Map<Long, Map<Long, String>> queryTaxDataItems(Collection<Long> taxDataIds, Collection<Long> taxItems, boolean queryItemValue);

    Map<Long, Map<String, Object>> queryHisEmployeeInfos(Collection<Long> taxDataIds, Collection<String> selectProperties);

    Map<Long, Map<String, Object>> queryCurrentEmployeeInfos(Collection<Long> taxFileIds, Collection<String> selectProperties);
}
