/*
 * Declares four ways to request objects of an Entity type: by attribute, condition and format
 * (optionally limited to an admitted class), or by attribute and name.
 */
package common.imports;

import modules.common.iface.Entity;

public interface RowObjectStore
{
    void requestObjects(Entity type, String attr, String cond, String format);
    void requestObjects(Entity type, String attr, String cond, String format, String admittedClass);
    void requestObject(Entity type, String attr, String cond, String format);
    void requestObject(Entity type, String attr, String name);
}
