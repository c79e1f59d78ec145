/*
 * Represents a grandstand as a capability row in public.capabilities, with its name and size kept
 * as capability settings. The constructor writes a default name from common.T.T when the stored
 * name is null or empty. getName adds the name and size settings to the base capability name as
 * parts of a CompositeName.
 */
package modules.schedule.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;

import modules.common.EntityTable;
import modules.common.impl.CapabilityImpl;

@EntityTable("public.capabilities")
public class GrandStand extends CapabilityImpl {

    private static final long serialVersionUID = -4682756952063002532L;

    public GrandStand(DataSet rs) {
        super(rs);

        // The default is written through setName, so later reads of the name setting return it.
        String stored = getNameString();
        if (stored == null || stored.isEmpty()) {
            setName(common.T.T("Läktare"));
        }
    }

    private String getNameString() {
        return getSetting("name").get();
    }

    public void setName(String name) {
        getSetting("name").set(name);
    }
    
    @Override
    public Name getName() {
        CompositeName name = new CompositeName(super.getName());
        name.add("name", getNameString());
        // The size is turned into a string by concatenation, so the part is whatever getInt
        // returns for the size setting.
        name.add("size", "" + getSize());
        return name;
    }

    public int getSize() {
        return getSetting("size").getInt();
    }

    public void setSize(int size) {
        getSetting("size").set(size);
    }
}
