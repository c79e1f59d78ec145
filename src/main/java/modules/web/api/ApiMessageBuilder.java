/*
 * Defines how one entity type becomes API models for a consumer and edition, and records the model
 * class whose @ApiMessageType sets the order of its messages.
 */
package modules.web.api;

import java.util.List;

import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.web.api.model.ApiModel;

public abstract class ApiMessageBuilder<T extends EntityImpl, M extends ApiModel> {

    public final Class<? extends Object> messageClass;

    public ApiMessageBuilder(Class<M> messageClass) {
        this.messageClass = messageClass;
    }

    public abstract List<M> build(T entity, ApiConsumer consumer, Edition edition);
}
