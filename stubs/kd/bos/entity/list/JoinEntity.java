// Stand-in for the host platform's joined entity of a query entity.
package kd.bos.entity.list;

import java.io.Serializable;

public class JoinEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
