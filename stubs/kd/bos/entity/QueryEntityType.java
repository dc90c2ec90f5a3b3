// Stand-in for the host platform's query entity: a main entity alias, joined entities and select fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final String entityAlias;

    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, String entityAlias) {
        super(name);
        this.entityAlias = entityAlias;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
