// Stand-in for an hrcs privacy (anonymous) rule class named by hrcs_anonymousrule.handleclass.
package kd.hr.hbp.business.service.privacy;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class AnonymousPrivacyRule {

    /** params is the rule's JSON, e.g. {"value":"***"}: the data is replaced by the rule's value. */
    public Object getPrivacyRuleResult(String params, Object data) {
        return SerializationUtils.fromJsonString(params, Map.class).get("value");
    }
}
