// Stand-in for the host platform's bill view implementation: a StandInFormView editing one bill entity.
package kd.bos.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;

public class StandInBillView extends StandInFormView implements IBillView {

    private final String entityId;

    public StandInBillView(String pageId, String entityId, DynamicObject dataEntity) {
        super(pageId, new FormShowParameter(), dataEntity);
        this.entityId = entityId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }
}
