// Stand-in for the sitbp query description: an entity and, optionally, the special properties to select.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropertiesQueryInfo {

    private final String entityNumber;

    private final List<String> specialProperties = new ArrayList<>(8);

    /** All properties of the entity. */
    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Only the given properties of the entity. */
    public static PropertiesQueryInfo special(String entityNumber, String... properties) {
        PropertiesQueryInfo info = new PropertiesQueryInfo(entityNumber);
        info.specialProperties.addAll(Arrays.asList(properties));
        return info;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getSpecialProperties() {
        return specialProperties;
    }
}
