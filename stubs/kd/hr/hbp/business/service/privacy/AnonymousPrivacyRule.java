// Stand-in for an hrcs privacy (anonymous) rule class named by hrcs_anonymousrule.handleclass.
package kd.hr.hbp.business.service.privacy;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class AnonymousPrivacyRule {

    /**
     * params is the rule's JSON, e.g. {"value":"***"} or {"mask":"*","value":"***"}. With data and
     * a mask, every character of the data is masked; otherwise the rule's fixed value (may be null).
     */
    public Object getPrivacyRuleResult(String params, Object data) {
        Map<?, ?> rule = params == null || params.isEmpty() ? Map.of() : SerializationUtils.fromJsonString(params, Map.class);
        Object mask = rule.get("mask");
        if (data != null && mask != null) {
            return String.valueOf(mask).repeat(String.valueOf(data).length());
        }
        return rule.get("value");
    }
}
