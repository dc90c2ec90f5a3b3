// Stand-in for the sitbp factory of tax file info services: the app's services (ServiceLoader) plus a plain service per tax file sub-entity of the store.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.service.TimeSeqTaxFileInfoService;
import kd.sit.sitbp.common.api.TaxFileInfoService;

public final class TaxFileInfoServiceFactory {

    private static final List<TaxFileInfoService> SERVICES = new ArrayList<>(8);

    private static final Map<String, TaxFileInfoService> PLAIN_SERVICES = new ConcurrentHashMap<>(8);

    static {
        ServiceLoader.load(TaxFileInfoService.class).forEach(SERVICES::add);
    }

    private TaxFileInfoServiceFactory() {
    }

    /** The registered service of the entity, else a plain service when the entity has a "taxfile" reference, else null. */
    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        for (TaxFileInfoService service : SERVICES) {
            if (entityNumber.equals(service.entityNumber())) {
                return service;
            }
        }
        return isTaxFileSubEntity(entityNumber) ? PLAIN_SERVICES.computeIfAbsent(entityNumber, TimeSeqTaxFileInfoService::new) : null;
    }

    /**
     * Groups property names by entity: entity -> (name -> field). A name a service of the app maps belongs to it (the
     * tax file's own service first), "group$field" to the service of that group, anything else to the tax file.
     */
    public static Map<String, Map<String, String>> propGroup(Set<String> props, String appId) {
        String fileEntity = appId + "_taxfile";
        Map<String, Map<String, String>> result = new HashMap<>(4);
        result.put(fileEntity, new HashMap<>(props.size()));
        List<TaxFileInfoService> services = servicesOf(appId);
        for (String prop : props) {
            TaxFileInfoService owner = null;
            for (TaxFileInfoService service : services) {
                if (service.fieldNameMap().containsKey(prop)) {
                    owner = service;
                    break;
                }
            }
            if (owner == null && prop.contains("$")) {
                owner = byGroup(appId, prop.substring(0, prop.indexOf('$')));
            }
            String entity = owner == null ? fileEntity : owner.entityNumber();
            result.computeIfAbsent(entity, key -> new HashMap<>(8)).put(prop, owner == null ? prop : owner.fieldOf(prop));
        }
        return result;
    }

    /** Per tax file boid, the row of the entity covering the boid's date. */
    public static Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed,
                                                          String entityNumber, Set<String> props) {
        TaxFileInfoService service = byEntityNumber(entityNumber);
        return service == null ? new HashMap<>(0) : service.getRelatedInfo(taxFileBoIds, taxFileBoIdAndBsed, props);
    }

    /** Per entity, its rows that belong to the tax files. */
    public static Map<String, List<DynamicObject>> getRelatedInfo(List<DynamicObject> taxFiles, Map<String, Set<String>> propsOfEntity) {
        Map<String, List<DynamicObject>> result = new HashMap<>(propsOfEntity.size());
        propsOfEntity.forEach((entity, props) -> {
            TaxFileInfoService service = byEntityNumber(entity);
            if (service != null) {
                result.put(entity, service.findAttInfoByFile(taxFiles, props));
            }
        });
        return result;
    }

    /** Key info of the tax file from every service of its app; relateIds: group name or entity -> boid of the related row. */
    public static Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        return keyInfo(relateIds, taxFile, editStatus, false);
    }

    /** As loadTaxFileKeyInfo, with version ids in relateIds. */
    public static Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        return keyInfo(relateIds, taxFile, editStatus, true);
    }

    /** entity (or group name) -> id -> (prop -> value), read from the store. */
    public static Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(String appId, Map<String, Set<Long>> idGroup,
                                                                              Map<String, Set<String>> propGroup) {
        Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(idGroup.size());
        idGroup.forEach((key, ids) -> {
            TaxFileInfoService service = byGroup(appId, key);
            if (service == null) {
                service = byEntityNumber(key);
            }
            String entity = service == null ? key : service.entityNumber();
            Set<String> props = propGroup.getOrDefault(key, Collections.emptySet());
            Set<String> select = new LinkedHashSet<>();
            select.add("id");
            for (String prop : props) {
                select.add(service == null ? prop : service.fieldOf(prop));
            }
            Map<Long, Map<String, Object>> rows = new HashMap<>(ids.size());
            for (DynamicObject row : new HRBaseServiceHelper(entity).query(String.join(",", select),
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                Map<String, Object> values = new HashMap<>(props.size());
                for (String prop : props) {
                    values.put(prop, row.get(service == null ? prop : service.fieldOf(prop)));
                }
                rows.put(row.getLong("id"), values);
            }
            result.put(key, rows);
        });
        return result;
    }

    private static Map<String, Object> keyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus, boolean byVid) {
        String entity = taxFile.getDynamicObjectType().getName();
        Map<String, Object> ids = relateIds == null ? Collections.emptyMap() : relateIds;
        Map<String, Object> result = new HashMap<>(16);
        for (TaxFileInfoService service : servicesOf(entity.substring(0, entity.indexOf('_')))) {
            Object relateId = ids.containsKey(service.generaName()) ? ids.get(service.generaName()) : ids.get(service.entityNumber());
            // the tax file's own service comes first; a key it gave is not overwritten
            service.loadKeyInfo(taxFile, relateId, byVid, editStatus).forEach((key, value) -> {
                if (!result.containsKey(key)) {
                    result.put(key, value);
                }
            });
        }
        return result;
    }

    /** The registered services of the app, its tax file service first. */
    private static List<TaxFileInfoService> servicesOf(String appId) {
        List<TaxFileInfoService> services = new ArrayList<>(SERVICES.size());
        for (TaxFileInfoService service : SERVICES) {
            if (appId.equals(service.supportAppId())) {
                if ((appId + "_taxfile").equals(service.entityNumber())) {
                    services.add(0, service);
                } else {
                    services.add(service);
                }
            }
        }
        return services;
    }

    private static TaxFileInfoService byGroup(String appId, String group) {
        for (TaxFileInfoService service : servicesOf(appId)) {
            if (group.equals(service.generaName())) {
                return service;
            }
        }
        return byEntityNumber(appId + "_" + group);
    }

    private static boolean isTaxFileSubEntity(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().get("taxfile") instanceof BasedataProp;
        } catch (IllegalArgumentException e) {
            // no schema: not an entity of the store
            return false;
        }
    }
}
