/*
 * Entity for a named schedule item in sched.scheduleItems; it exposes the name as a plain string
 * and as a composite name, and writes changes through easySet.
 */
package modules.schedule.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.schedule.iface.ScheduleItem;

@EntityTable("sched.scheduleItems")
@Taint(Taints.schedule)
@Cached(Taints.schedule)
public class ScheduleItemImpl extends EntityImpl implements ScheduleItem {
	private String name;
  private static final long serialVersionUID = 1451643720505857135L;
  
  public ScheduleItemImpl(DataSet rs) {
    super(rs);
    this.name = rs.getString("name");
  }

  @Override
  public Name getName() {
    // The composite holds a single "name" part.
    CompositeName name = new CompositeName();
    name.add("name",this.name);
    return name;
  }

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name",name);
	}
}
