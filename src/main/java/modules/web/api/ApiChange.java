/*
 * Holds one row of the API change log as final fields: which entity of which edition changed,
 * whether it was removed, and when.
 */
package modules.web.api;

import db.DataSet;

import modules.EntityFactory;
import modules.common.impl.EntityImpl;

public class ApiChange {
    public final long id;
    public final int editionId;
    public final int entityId;
    public final Class<? extends EntityImpl> clazz;
    public final boolean removed;
    public final long created;

    public ApiChange(DataSet ds) {
        id = ds.getInt("id");
        editionId = ds.getInt("editionId");
        entityId = ds.getInt("entityId");
        // EntityFactory.fetchClass turns the numeric class column into an entity class, and
        // ApiMessageFactory later looks up builders by this class.
        clazz = EntityFactory.fetchClass(ds.getInt("class"));
        removed = ds.isTrue("removed");
        created = ds.getLong("created");
    }
}
