/*
 * Process-wide synchronized map from local entity ids to Copper record ids, filled by relate and
 * read by getCopperId. The Entity overloads delegate by id: a null entity is ignored on write and
 * yields null on read. relate overwrites any earlier entry, and entries are never removed.
 */
package common.prosperworks;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Entity;

public class CopperEntityCache {
    private static Map<Integer, Integer> entityIdToCopperId = new HashMap<Integer, Integer>();

    public synchronized static Integer getCopperId(Entity e) {
        if(e == null)
            return null;
        return getCopperId(e.getId());
    }

    public synchronized static Integer getCopperId(int entityId) {
        return entityIdToCopperId.get(entityId);
    }

    public synchronized static void relate(Entity entity, int copperId) {
        if(entity == null)
            return;
        relate(entity.getId(), copperId);
    }

    public synchronized static void relate(int entityId, int copperId) {
        entityIdToCopperId.put(entityId, copperId);
    }
}
