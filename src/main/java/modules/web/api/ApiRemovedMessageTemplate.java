/*
 * Builds removal messages for one entity kind, taking the edition from the first queued change and
 * emitting one removal per consumer of that edition for every sub-cup's tournament. A removed
 * match that can still be loaded and is finished produces no messages.
 */
package modules.web.api;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TournamentImpl;

public class ApiRemovedMessageTemplate extends ApiMessageTemplate {

    private ApiTypes type;

    public ApiRemovedMessageTemplate(List<ApiChange> changes, ApiTypes type) {
        super(changes);
        this.type = type;
    }


    @Override
    protected int getOrder() {
        // The sort rank comes from the entity kind this template was built with.
        return type.getOrder();
    }

    @Override
    public List<ApiMessage> build() throws Exception {
        List<ApiMessage> messages = new ArrayList<>();

        ApiChange change = Util.first(changes);
        List<ApiConsumer> consumers = ApiConsumerImpl.byEditionId(change.editionId);

        if (change.clazz == MatchImpl.class) {
            Match m = EntityFactory.get(change.entityId, MatchImpl.class);
            if (m != null && m.isFinished()) {
                return messages;
            }
        }

        Edition edition = getEdition();
        List<SubCup> subCups = edition.getSubCups();
        for (SubCup sc : subCups) {
            Tournament tournament = TournamentImpl.get(edition, sc);
            for (ApiConsumer c : consumers) {
                // With 2 sub-cups and 3 consumers this adds 6 messages.
                messages.add(ApiMessage.removal(type, change.entityId, c, editionId, tournament.getId()));
            }
        }

        return messages;
    }
}
