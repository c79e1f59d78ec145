/*
 * An Entity that holds only an id: it equals any Entity with that id, returns null from getSetting
 * and does nothing on remove, so it can be compared with stored entities without any database
 * work.
 */
package modules.common.impl;

import modules.common.iface.Entity;
import modules.common.iface.Setting;

public class GhostEntity implements Entity {

    private int id;

    public GhostEntity(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Entity e) {
        return e != null && e.getId() == id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Entity) {
            return equals((Entity) o);
        }
        return false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Setting getSetting(String name) {
        return null;
    }

    @Override
    public Setting getSetting(Enum e) {
        return getSetting(e.toString());
    }

    @Override
    public void remove() {
    }

}
