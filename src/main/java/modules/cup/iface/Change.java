/*
 * Declares a dated change record on an entity, scoped to an edition, sub-cup and category.
 */
package modules.cup.iface;

import java.util.Date;

import modules.common.iface.Entity;

public interface Change extends Entity
{
    public Entity getSubject();
    public Date getDate();
    public Edition getEdition();
    public SubCup getSubcup();
    public Category getCategory();
}
