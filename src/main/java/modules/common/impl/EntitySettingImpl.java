/*
 * Represents a named setting for one entity, stored as rows of the settings table keyed by entity
 * id and name. doGet reads the single matching row through a cached query and returns "" when none
 * exists, and doSet writes through update_settings. Equality needs both name and entity to match,
 * while hashCode uses only the name, which keeps the two consistent.
 */
package modules.common.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import modules.common.EntityTable;
import modules.common.iface.Entity;

@EntityTable("public.settings")
public class EntitySettingImpl extends AbstractSettingImpl {

    /**
     * The range test matches rows whose entityId lies from the given id up to 999 above it; for
     * example, id 5 selects entityIds 5 to 1004.
     */
    @Filter("eid=%d")
    @Cached(Taints.settings)
    public static final Query query_getSetting = new Query(EntitySettingImpl.class, 1,
            "SELECT value, entityId AS eid FROM settings WHERE %d BETWEEN entityId - 999 AND entityId AND name='%s'");

    @Taint(Taints.settings_entityId)
    @TaintId(2)
    public static final Query query_setSetting = new Query(EntitySettingImpl.class, 2,
            "SELECT update_settings(0,'%s','%s',%d)");

    @Cached(Taints.settings)
    public static final Query query_getSingleSetting = new Query(EntitySettingImpl.class, 3,
            "SELECT value, entityId AS eid FROM settings WHERE entityId = %d AND name='%s'");

    public EntitySettingImpl(Entity impl, String name) {
        this.e = impl;
        this.name = name;
    }

    Entity e;
    String name;

    @Override
    public boolean equals(Object o) {
        if (o instanceof EntitySettingImpl) {
            return ((EntitySettingImpl) o).name.equals(name) && ((EntitySettingImpl) o).e.equals(e);
        }
        return false;
    }

    @Override
    protected String doGet() {
        DataSet ds = query_getSingleSetting.runQuery(this.e, this.name);
        if (ds.next()) {
            return ds.getString();
        }
        else {
            return "";
        }
    }

    @Override
    protected void doSet(String value) {
        query_setSetting.runQuery(name, value, this.e);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

}
