// Stand-in for the host platform's select field of a query entity.
package kd.bos.entity.mulentities;

import java.io.Serializable;

public class QuerySelectField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alias;

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
