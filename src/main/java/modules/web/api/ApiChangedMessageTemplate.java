/*
 * Turns a batch of changes for an entity that was not removed into change messages for every API
 * consumer linked to the edition. build loads the entity named by the first change and asks the
 * builder for models for each consumer. It then wraps each model with ApiMessage.change.
 */
package modules.web.api;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.web.api.model.ApiModel;

public class ApiChangedMessageTemplate extends ApiMessageTemplate {

    private ApiMessageBuilder<? extends EntityImpl, ? extends Object> builder;

    public ApiChangedMessageTemplate(List<ApiChange> changes, ApiMessageBuilder<? extends EntityImpl, ? extends Object> builder) {
        super(changes);
        this.builder = builder;
    }

    @Override
    protected int getOrder() {
        // The builder's messageClass must carry @ApiMessageType, or getAnnotation returns null
        // here; the order of its ApiTypes value drives compareTo.
        return builder.messageClass.getAnnotation(ApiMessageType.class).value().getOrder();
    }

    @Override
    public List<ApiMessage> build() throws Exception {
        List<ApiMessage> messages = new ArrayList<ApiMessage>();

        // Only the first change picks the entity and the edition, so later changes in the list do
        // not affect the output.
        ApiChange change = Util.first(changes);
        Entity e = EntityFactory.get(change.entityId, change.clazz);

        List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(change.editionId);
        Edition edition = getEdition();
        for (ApiConsumer consumer : consumers) {
            for (ApiModel o :  build(builder, e, consumer, edition)) {
                messages.add(ApiMessage.change(o, consumer, editionId));
            }
        }

        return messages;
    }

    private static <T extends EntityImpl> List<? extends ApiModel> build(ApiMessageBuilder<T, ?> builder, Entity e, ApiConsumer consumer, Edition edition) {
        // The unchecked cast binds the builder's wildcard to T so that the entity can be passed to
        // build.
        return builder.build((T) e, consumer, edition);
    }
}
