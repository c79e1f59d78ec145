/*
 * Guava Function that turns a DataSet row into an entity through EntityFactory.create, with an
 * unchecked cast to T.
 */
package modules.common;

import com.google.common.base.Function;

import db.DataSet;

import modules.EntityFactory;
import modules.common.iface.Entity;

public class EntityTransformer<T extends Entity> implements Function<DataSet, T> {

    @Override
    public T apply(DataSet ds) {
        return (T) EntityFactory.create(ds);
    }

}
