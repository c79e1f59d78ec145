/*
 * Carries one outbound message for a consumer in an edition, either a changed model or the removal
 * of a typed entity. Instances come only from the change and removal factories. isChange and
 * isRemoval tell the two kinds apart by which fields are set.
 */
package modules.web.api;

import java.io.Serializable;

import modules.web.api.model.ApiModel;

public class ApiMessage implements Serializable {

    private static final long serialVersionUID = -3976434679031182386L;

    public static ApiMessage change(ApiModel o, ApiConsumer consumer, int editionId) {
        ApiMessage msg = new ApiMessage();
        msg.consumerId = consumer.getId();
        msg.change_content = o;
        msg.editionId = editionId;
        return msg;
    }

    /**
     * tournamentId is set only here; change messages leave it at 0.
     */
    public static ApiMessage removal(ApiTypes type, int entityId, ApiConsumer consumer, int editionId, int tournamentId) {
        ApiMessage msg = new ApiMessage();
        msg.consumerId = consumer.getId();
        msg.removed_type = type;
        msg.removed_id = entityId;
        msg.editionId = editionId;
        msg.tournamentId = tournamentId;
        return msg;
    }

    private ApiMessage() {
        // do nothing... use the above
    }

    private int consumerId;
    private int editionId;
    private int tournamentId;

    private ApiModel change_content;

    private ApiTypes removed_type;
    /**
     * Boxed, so a change message holds null here; getRemovedId unboxes it and must therefore be
     * called only when isRemoval is true.
     */
    private Integer removed_id;

    public int getConsumerId() {
        return consumerId;
    }

    public ApiModel getChangedContent() {
        return change_content;
    }

    public ApiTypes getRemovedType() {
        return removed_type;
    }

    public int getRemovedId() {
        return removed_id;
    }

    public boolean isChange() {
        return change_content != null;
    }

    public boolean isRemoval() {
        return removed_type != null;
    }

    public int getEditionId() {
        return editionId;
    }

    public int getTournamentId() {
        return tournamentId;
    }
}
