/*
 * Bases one unit of message building on a list of changes, taking the edition from the first
 * change. compareTo sorts removals ahead of changes, and within each group it sorts by the
 * subclass's getOrder.
 */
package modules.web.api;

import common.Util;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;

public abstract class ApiMessageTemplate implements Comparable<ApiMessageTemplate> {

    protected List<ApiChange> changes;
    protected int editionId;

    public ApiMessageTemplate(List<ApiChange> changes) {
        this.changes = changes;
        // The list must hold at least one change; the first change fixes the edition for the whole
        // template.
        editionId = Util.first(changes).editionId;
    }

    public Edition getEdition() {

        return EntityFactory.get(editionId, EditionImpl.class);
    }

    protected abstract int getOrder();

    @Override
    public int compareTo(ApiMessageTemplate o) {
        ApiChange change = Util.first(changes);
        ApiChange ochange = Util.first(o.changes);
        if (change.removed && !ochange.removed) {
            return -1;
        } else if (!change.removed && ochange.removed) {
            return 1;
        } else if (change.removed) {
            // When dealing with removed items negative order = later and positive order = sooner
            return -(int) Math.signum(getOrder() - o.getOrder());
        } else {
            return (int) Math.signum(getOrder() - o.getOrder());

        }
    }

    public abstract List<ApiMessage> build() throws Exception;
}
