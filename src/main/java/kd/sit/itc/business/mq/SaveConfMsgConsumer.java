/*
 * Consumes a data-subject message and overwrites personal fields with values produced by privacy
 * rules, once for each business app in BIZAPPIDS. consumeMessage checks the message body and calls
 * onMessageForOneApp for each app. That method fetches the app's privacy relations from the hrcs
 * privacy service and computes each relation's replacement value through invoke. It then groups
 * the target fields by entity and person field, loads the matching records, rewrites and saves
 * them, and reports completion back to the same service. The message is acknowledged only after
 * every app has finished without throwing.
 */
package kd.sit.itc.business.mq;

import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class SaveConfMsgConsumer extends HRMessageConsumer {
    private static final Log logger = LogFactory.getLog(SaveConfMsgConsumer.class);
    /**
     * Apps processed for every message, in list order. The static block fills this list once and
     * nothing here changes it afterwards.
     */
    private static final List<String> BIZAPPIDS = new ArrayList<>();

    static {
        BIZAPPIDS.add("17/+CT1QBPNP");
        BIZAPPIDS.add("2AXKDRPJUQ77");
    }

    @Override
    public void consumeMessage(Object msg, String msgId, boolean resend, MessageAcker acker) {

        // The body must be a Map holding bizAppId, dataSubjectIdType and dataSubjectIds; any other
        // message type fails this cast with a ClassCastException before anything is acknowledged.
        Map body = (Map) msg;
        logger.info("SaveConfMsgConsumer.body:{}", body.toString());

        String bizAppId = (String) body.get("bizAppId");
        String dataSubjectIdType = (String) body.get("dataSubjectIdType");
        List dataSubjectIds = (List) body.get("dataSubjectIds");
        // If any of the three values is missing or empty, the method returns before acker.ack, so
        // the message is neither processed nor acknowledged here. The message's bizAppId is
        // checked only for presence; the apps actually processed come from BIZAPPIDS.
        if (StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(dataSubjectIdType) || CollectionUtils.isEmpty(dataSubjectIds)) {
            return;
        }

        RequestContext rc = RequestContext.get();
        logger.info("SaveConfMsgConsumer.TenantId:{},AccountId:{}", rc.getTenantId(), rc.getAccountId());
        logger.info("SaveConfMsgConsumer.msgId:{}", msgId);
        logger.info("SaveConfMsgConsumer.resend:{}", resend);

        // Apps are processed one after another; an exception from one app ends the loop, so later
        // apps are skipped and the ack below is never reached.
        for (String bizApp : BIZAPPIDS) {
            onMessageForOneApp(bizApp, dataSubjectIdType, dataSubjectIds);
        }

        acker.ack(msgId);
    }

    private void onMessageForOneApp(String bizAppId, String dataSubjectIdType, List dataSubjectIds) {

        // Each returned privacy relation carries an anonymous rule (anonymousid) and an entry list
        // that names an entity, its privacy field and the field that identifies the person.
        DynamicObject[] privacyObjects = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "getPrivacyRelation",
                new Object[]{bizAppId, dataSubjectIdType});
        if (privacyObjects == null || privacyObjects.length == 0) {
            logger.info("No_Related_Privacy_Save_Config");
            return;
        }

        // Keys are built by getMapKey from the entity number, person field and person field ID
        // type; each inner map goes from privacy field name to the value to write into it.
        Map<String, Map<String, Object>> ormMap = new HashMap<>(16);
        for (DynamicObject privacyObject : privacyObjects) {

            DynamicObject anonymousRuleDy = privacyObject.getDynamicObject("anonymousid");
            String params = anonymousRuleDy.getString("params");
            String handleClass = anonymousRuleDy.getString("handleclass");
            // The replacement value is computed once per relation, by calling the rule's handler
            // class with its params and null data, and the same value is then used for every entry
            // of that relation.
            Object result = invoke(handleClass, "getPrivacyRuleResult", params, null);

            DynamicObjectCollection entryCollection = privacyObject.getDynamicObjectCollection("entityentry");
            if (CollectionUtils.isEmpty(entryCollection)) {
                continue;
            }
            for (DynamicObject entry : entryCollection) {
                DynamicObject entity = entry.getDynamicObject("entity");
                String privacyField = entry.getString("privacyfield");
                String personField = entry.getString("personfield");
                String personFieldIdType = entry.getString("personfieldtype");
                // Entries that lack an entity or any of the three field names are skipped, and the
                // rest of the relation is still processed.
                if (Objects.isNull(entity) || StringUtils.isEmpty(privacyField) || StringUtils.isEmpty(personField) || StringUtils.isEmpty(personFieldIdType)) {
                    continue;
                }
                String key = getMapKey(entity.getString("number"), personField, personFieldIdType);
                // getOrDefault hands back a new map for an unseen key, so the put below is what
                // stores it. When two relations set the same privacy field under the same key, the
                // later one wins.
                Map<String, Object> fieldMap = ormMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(16));
                fieldMap.put(privacyField, result);
                ormMap.put(key, fieldMap);
            }
        }

        logger.info("ormMap:{}", ormMap.toString());

        for (Map.Entry<String, Map<String, Object>> ormEntry : ormMap.entrySet()) {

            // Recovers the three key parts. For example, entity A, person field taxfile and type T
            // give "A,taxfile,T", which splits into [A, taxfile, T].
            String[] split = ormEntry.getKey().split(",");
            HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(split[0]);
            String field = split[1];

            // A person field named taxfile is filtered through its person property, so the filter
            // field becomes taxfile.person.
            if ("taxfile".equals(split[1])) {
                field = field + ".person";
            }
            List personIds = idTransformation(dataSubjectIds, dataSubjectIdType, split[2]);
            QFilter dataFilter = new QFilter(field, "in", personIds);
            // Loads every record of that entity whose person field matches a subject ID; with no
            // matches, an empty array still goes to save.
            DynamicObject[] handleObjects = dataHelper.loadDynamicObjectArray(new QFilter[]{dataFilter});
            logger.info("handleObjects' length is {}", handleObjects.length);
            for (DynamicObject handleObject : handleObjects) {
                for (Map.Entry<String, Object> fieldMap : ormEntry.getValue().entrySet()) {
                    String privacyField = fieldMap.getKey();
                    Object result = fieldMap.getValue();
                    //如果是日期类型,则需要转换一下
                    if (handleObject.getDataEntityType().getProperties().get(privacyField) instanceof DateTimeProp) {
                        try {
                            // A date property needs a Date, so the value is parsed from its string
                            // form. Null stays null, and a parse failure is logged and leaves the
                            // field unchanged.
                            Date date = result == null ? null : HRDateTimeUtils.parseDate(result.toString());
                            handleObject.set(privacyField, date);
                        } catch (ParseException exc) {
                            logger.error("setField error:field={},value={}", privacyField, result);
                        }
                    } else if (handleObject.get(privacyField) instanceof OrmLocaleValue) {
                        // For a multilingual value, every existing language entry is overwritten
                        // with the string form of the result (or null), and the same object is set
                        // back on the record.
                        OrmLocaleValue multiValue = (OrmLocaleValue) handleObject.get(privacyField);
                        for (Map.Entry<String, String> entry : multiValue.entrySet()) {
                            multiValue.put(entry.getKey(), result == null ? null : result.toString());
                        }
                        handleObject.set(privacyField, multiValue);
                    } else {
                        handleObject.set(privacyField, result);
                    }
                }
            }
            dataHelper.save(handleObjects);
        }
        // Marks the subjects as completed, stamped with the current time. An equal number of
        // returned keys and subjects is logged as success, any other non-zero count as partial
        // success with the keys, and null or none as failure.
        Object[] pk = (Object[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "setExecStatueCompletedBatch",
                new Object[]{bizAppId, dataSubjectIdType, dataSubjectIds, new Date()});
        if (null != pk && pk.length == dataSubjectIds.size()) {
            logger.info("setExecStatueCompleted_success!");
        } else if (null != pk && 0 != pk.length) {
            logger.error("setExecStatueCompleted_Partial_success!hrcs_retaineddueperson_pk:{}", Arrays.toString(pk));
        } else {
            logger.error("setExecStatueCompleted_fail!");
        }
    }

    private List idTransformation(List dataSubjectIds, String dataSubjectIdType, String personFieldIdType) {
        if (dataSubjectIdType.equals(personFieldIdType)) {
            return dataSubjectIds;
        }

        return dataSubjectIds;
    }

    /**
     * Loads clazzName, creates an instance through its no-argument constructor, finds the public
     * methodName(String, Object) and calls it with params and data. Every reflection failure,
     * including an exception thrown by the target method itself, is logged and rethrown as a
     * KDBizException that wraps the cause.
     */
    protected static Object invoke(String clazzName, String methodName, String params, Object data) {
        String errMsg = "SaveConfMsgConsumer invoke Class error :";
        try {
            Class<?> clazz = Class.forName(clazzName);
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod(methodName, String.class, Object.class);
            return method.invoke(instance, params, data);
        } catch (ClassNotFoundException e) {
            logger.error("{} ClassNotFoundException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", " ClassNotFoundException:"), new Object[0]);
        } catch (InstantiationException e) {
            logger.error("{} InstantiationException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "InstantiationException"), new Object[0]);
        } catch (IllegalAccessException e) {
            logger.error("{} IllegalAccessException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "IllegalAccessException"), new Object[0]);
        } catch (NoSuchMethodException e) {
            logger.error("{} NoSuchMethodException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "NoSuchMethodException"), new Object[0]);
        } catch (SecurityException e) {
            logger.error("{} SecurityException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "SecurityException"), new Object[0]);
        } catch (IllegalArgumentException e) {
            logger.error("{} IllegalArgumentException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "IllegalArgumentException"), new Object[0]);
        } catch (InvocationTargetException e) {
            logger.error("{} InvocationTargetException: {}", errMsg, e);
            throw new KDBizException(e, new ErrorCode("", "InvocationTargetException"), new Object[0]);
        }
    }

    /**
     * Joins the three arguments with commas in a fixed locale, so ("A", "taxfile", "T") gives
     * "A,taxfile,T", which onMessageForOneApp later splits on commas.
     */
    private String getMapKey(Object... args) {
        return String.format(Locale.ROOT, "%s,%s,%s", args);
    }
}
