// Stand-in for the host platform's metadata cache: reads the plain-text schema files (resource schema/<app prefix>.txt).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> LOADED_FILES = new ConcurrentHashMap<>();

    public static EntityType getDataEntityType(String entityNumber) {
        EntityType type = TYPES.get(entityNumber);
        if (type == null) {
            String prefix = entityNumber.contains("_") ? entityNumber.substring(0, entityNumber.indexOf('_')) : entityNumber;
            loadFile(prefix);
            type = TYPES.get(entityNumber);
        }
        if (type == null) {
            throw new IllegalArgumentException("No schema for entity " + entityNumber);
        }
        return type;
    }

    private static synchronized void loadFile(String prefix) {
        if (LOADED_FILES.putIfAbsent(prefix, Boolean.TRUE) != null) {
            return;
        }
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("schema/" + prefix + ".txt");
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            parse(reader.lines().collect(Collectors.toList()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(List<String> lines) {
        EntityType entity = null;
        DynamicObjectType entry = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] words = trimmed.split("\\s+");
            if (line.startsWith(" ") && entry != null) {
                entry.addProperty(property(words));
            } else if ("entity".equals(words[0])) {
                entity = header(words);
                entry = null;
                TYPES.put(entity.getName(), entity);
            } else if (entity instanceof QueryEntityType && "join".equals(words[0])) {
                ((QueryEntityType) entity).getJoinEntitys().add(new JoinEntity(words[1]));
            } else if (entity instanceof QueryEntityType && "select".equals(words[0])) {
                ((QueryEntityType) entity).getSelectFields().add(new QuerySelectField(words[1]));
            } else {
                DynamicProperty property = property(words);
                entity.addProperty(property);
                entry = property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
            }
        }
    }

    private static EntityType header(String[] words) {
        String alias = null;
        for (String word : words) {
            if (word.startsWith("alias=")) {
                alias = word.substring("alias=".length());
            }
        }
        EntityType type = alias != null ? new QueryEntityType(words[1], alias) : new EntityType(words[1]);
        type.addProperty(new FieldProp("id", "long"));
        for (String word : words) {
            if ("history".equals(word)) {
                type.setHistory(true);
            } else if (word.startsWith("table=")) {
                type.setTable(word.substring("table=".length()));
            }
        }
        return type;
    }

    private static DynamicProperty property(String[] words) {
        String name = words[0];
        String kind = words.length > 1 ? words[1] : "text";
        boolean must = words[words.length - 1].equals("must");
        switch (kind) {
            case "ref":
                BasedataProp ref = new BasedataProp(name, words[2]);
                ref.setMustInput(must);
                return ref;
            case "entry":
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.addProperty(new FieldProp("id", "long"));
                return new EntryProp(name, itemType);
            case "decimal":
                DecimalProp decimal = new DecimalProp(name, words.length > 2 && !"must".equals(words[2]) ? Integer.parseInt(words[2]) : 2);
                decimal.setMustInput(must);
                return decimal;
            case "date":
            case "datetime":
                DateTimeProp date = new DateTimeProp(name);
                date.setMustInput(must);
                return date;
            case "time":
                return new TimeProp(name);
            default:
                FieldProp field = new FieldProp(name, kind);
                field.setMustInput(must);
                return field;
        }
    }
}
