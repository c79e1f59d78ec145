/*
 * Represents one row of lodging.dorms: a block of numbered rooms in a lodging for one edition,
 * with a room count, size, name and referee flag. Each read or write goes through a static Query,
 * which runTuery fills from its arguments; queries marked Taint write data and those marked Cached
 * read it under the same group names. Room assignments are rows that link a lodging entity, one of
 * its sub-entities, this block and a 1-based room number. getLodgers builds the room-to-occupants
 * map that setDorms and getOrCreateFreeDorm rely on, and room labels are kept in the "labels"
 * setting.
 */
package modules.lodging.impl;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionImpl;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Stay;
import modules.regman.iface.CupForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

@EntityTable("lodging.dorms")
@Taint(Taints.lodging)
@Cached(Taints.lodging)
public class DormsImpl extends EntityImpl implements Dorms
{
	private static final long serialVersionUID = -9214021769373831850L;

	@Cached(Taints.lodging)
	public static final Query SQL = new Query(DormsImpl.class, 1, "SELECT * FROM lodging.dorms WHERE size = %d AND lodgingId = %d");
	@Taint(Taints.lodging_entityId)
	@TaintId(1)
	private static final Query lodge = new Query(DormsImpl.class, 3, "SELECT lodging.lodge(0,   %d, %d, %d)\n");
	@Filter({ "entityId=%d", "id=%d" })
	@Cached(Taints.lodging)
	private static final Query beds = new Query(DormsImpl.class, 5, "SELECT rel_dormLodgings.dorms, rel_dormLodgings.entityId, dorms.id FROM lodging.rel_dormLodgings, lodging.dorms WHERE dormId = dorms.id AND dorms.editionId = %d\n");
	@Cached({ Taints.general, Taints.lodging })
	private static final Query getEditionDays = new Query(DormsImpl.class, 6, "SELECT ed.* FROM cm.entityView_editionDays AS ed, lodging.rel_dormsDays AS dd WHERE dd.editionDayId = ed.id AND dd.dormsId = %d ");
	@Taint(Taints.lodging)
	private static final Query addEditionDay = new Query(DormsImpl.class, 7, "SELECT lodging.add_dormsDay(0,   %d, %d)\n");
	@Taint(Taints.lodging)
	private static final Query removeEditionDay = new Query(DormsImpl.class, 8, "SELECT lodging.remove_dormsDay(0, %d, %d)\n");
	@Taint(Taints.lodging)
	private static final Query addAllEditionDays = new Query(DormsImpl.class, 9, "SELECT lodging.addAll_dormsDay(0, %d, %d)\n");

	/**
	 * Three arguments here: the sub-entity goes to the Filter pattern, then this block and the
	 * entity go to the SQL, and rows come back sorted by room number.
	 */
	@Filter("subEntityId=%d")
	@Cached(Taints.lodging_entityId)
	@CachedId(1)
	private static final Query getBeds = new Query(DormsImpl.class, 10, "SELECT dormNbr, subEntityId " +
	                                       "FROM lodging.rel_lodgingentitydorms " +
	                                       "\tWHERE dormId = %d AND entityId = %d ORDER BY dormNbr");

	@Cached(Taints.lodging)
	private static final Query getLodgers = new Query(DormsImpl.class, 11, "SELECT led.entityId, e.class AS entityClass, led.dormNbr, led.subEntityId, se.class AS subEntityClass " +
	                                              "\tFROM lodging.rel_lodgingentitydorms AS led," +
	                                              "\t\tpublic.entities AS e, public.entities AS se " +
	                                              "\tWHERE led.dormId = %d AND" +
	                                              "\t\tled.entityId = e.id AND led.subEntityId = se.id");

	@Taint(Taints.lodging_entityId)
	@TaintId(0)
	private static final Query addDorm = new Query(DormsImpl.class, 12, "SELECT lodging.add_lodgingEntityDorms(0,%d,%d,%d,%d)");

	@Taint(Taints.lodging_entityId)
	@TaintId(0)
	private static final Query removeDorm = new Query(DormsImpl.class, 13, "SELECT lodging.remove_lodgingEntityDorms(0,%d,%d,%d,%d)");

	@Taint(Taints.lodging_entityId)
	@TaintId(0)
	private static final Query removeDorm_All = new Query(DormsImpl.class, 14, "SELECT lodging.remove_lodgingEntityDorms(0,%d,%d,%d)");

	@Cached(Taints.lodging)
	private static final Query getRefereeDorms = new Query(DormsImpl.class, 1994,
	        "SELECT * FROM lodging.dorms WHERE editionId = %d AND refereeDorms = 1");

	private int lodgingId;
	private int editionId;
	private int size;
	/**
	 * Number of rooms in the block; rooms are numbered 1 to dorms, and label index is room number
	 * minus one.
	 */
	private int dorms;
	private String name;
	private boolean refereeDorms;

	/**
	 * Returns every block of the edition whose refereeDorms column is 1.
	 */
	public static List<Dorms> getRefereeDorms(Edition e)
	{
		return getRefereeDorms.getEntities(Dorms.class, e);
	}

	/**
	 * Copies the columns of the current DataSet row into the fields; the superclass is given the
	 * same row first.
	 */
	public DormsImpl(DataSet ds)
	{
		super(ds);
		lodgingId = ds.getInt("lodgingId");
		size = ds.getInt("size");
		dorms = ds.getInt("dorms");
		name = ds.getString("name");
		editionId = ds.getInt("editionId");
		refereeDorms = ds.isTrue("refereeDorms");
	}

	@Override
	public boolean isRefereeDorms()
	{
		return refereeDorms;
	}

	@Override
	public Edition getEdition()
	{
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Override
	public Lodging getLodging()
	{
		return LodgingImpl.SQL.getEntity(lodgingId);
	}

	@Override
	public int getSize()
	{
		return size;
	}

	@Override
	public int getDorms()
	{
		return dorms;
	}

	@Override
	public void setDorms(int dorms)
	{
		// The old count is kept so that the rooms lost by a shrink can be found after the new
		// value is stored.
		int oldDorms = this.dorms;
		set("lodging.dorms", "dorms", dorms);
		// The field is updated before the loop, so any call back into this object during the loop
		// sees the new count.
		this.dorms = dorms;

		// if dorms were removed, clean up everyone in that dorm
		for (int dormNbr = dorms + 1; dormNbr < oldDorms + 1; dormNbr++)
		{
			List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = getLodgers().get(dormNbr);
			for (Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> lodger : lodgers)
			{
				unlodge(lodger.getFirst(), lodger.getSecond(), dormNbr);
				Integer freeDorm = lodger.getFirst().chooseDormNbr(this);
				// A null answer from chooseDormNbr leaves that lodger out of every room of this
				// block.
				if (freeDorm != null)
					lodge(lodger.getFirst(), lodger.getSecond(), freeDorm);
			}
		}
	}

	@Override
	public Name getName()
	{
		// Built from the name, the size, the room count and the labels setting.
		CompositeName n = new CompositeName();
		n.add("name", name);
		n.add("size", "" + size);
		n.add("dorms", "" + dorms);
		n.add("labels", NameValueHolder.setting(this, "labels", 1));
		return n;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
		set("lodging.dorms", "name", name);
	}

	@Override
	public void setSize(int size)
	{
		this.size = size;
		set("lodging.dorms", "size", size);
	}

	@Override
	public void lodge(LodgingEntity<? extends Entity> e, int dorms)
	{
		// With a count of 0 and no beds already held by the entity, lodging.lodge runs directly;
		// any other case is handed to the entity's own lodge(this, dorms).
		if (dorms == 0 && getBeds(e) == 0)
			lodge.runQuery(this, e, dorms);
		else
			e.lodge(this, dorms);
	}

	/**
	 * Runs the same lodging.lodge query as above but skips the zero-count check and the
	 * delegation.
	 */
	public static void setBeds(Dorms dorm, LodgingEntity<? extends Entity> e, int dorms)
	{
		lodge.runQuery(dorm, e, dorms);
	}

	@Override
	public int getFreeDorms(LodgingEntity<? extends Entity> e)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFreeBeds(LodgingEntity<? extends Entity> e)
	{
		return 15;
	}

	@Override
	public Dorms clone(Edition edition)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getBeds(LodgingEntity<? extends Entity> entity)
	{
		// Reads the first column (rel_dormLodgings.dorms) of the first matching row; 0 means the
		// entity has no row for this block.
		DataSet ds = beds.runQuery(entity, this, editionId);
		if (ds.next())
			return ds.getInt();
		else
			return 0;
	}

	@Override
	public void addDormsDay(EditionDay day)
	{
		addEditionDay.runQuery(this, day);
	}

	@Override
	public void removeDormsDay(EditionDay day)
	{
		removeEditionDay.runQuery(this, day);
	}

	@Override
	public List<EditionDay> getDays()
	{
		return getEditionDays.getEntities(EditionDay.class, this);
	}

	@Override
	public void addAllDays(Edition edition)
	{
		addAllEditionDays.runQuery(this, edition);
	}

	@Override
	public boolean isAvailable(Stay stay)
	{
		List<EditionDay> days = getDays();
		return days.containsAll(stay.getDays());
	}

	@Override
	public void addAllDays(Stay stay)
	{
		for (EditionDay day : stay.getDays())
			addDormsDay(day);
	}

	@Override
	public void removeAllDays(Stay stay)
	{
		for (EditionDay day : stay.getDays())
			removeDormsDay(day);
	}

	@Override
	public void lodge(LodgingEntity<? extends Entity> e, Entity subEntity, int dormNbr)
	{
		addDorm.runQuery(e, subEntity, this, dormNbr);
	}

	@Override
	public void unlodge(LodgingEntity<? extends Entity> e, Entity subEntity, int dormNbr)
	{
		removeDorm.runQuery(e, subEntity, this, dormNbr);
	}

	@Override
	public void unlodge(LodgingEntity<? extends Entity> e, int dormNbr)
	{
		removeDorm_All.runQuery(e, this, dormNbr);
	}

	@Override
	public HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> getLodgers()
	{
		return getLodgers(null);
	}

	@Override
	public HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> getLodgers(LodgingAlternative lodgingAlternative)
	{
		DataSet ds = getLodgers.runQuery(this);
		HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = new HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>>();
		// Each room 1..dorms is given an empty list first, so a room with no occupants still has a
		// key. getOrCreateFreeDorm depends on this.
		for (int i = 1; i <= dorms; i++)
			lodgers.init(i);
		while (ds.next())
		{
			// Both the entity and the sub-entity are rebuilt through EntityFactory from the id and
			// class number stored in their entity rows.
			LodgingEntity<?> le = (LodgingEntity<?>) EntityFactory.get(ds.getInt("entityId"), EntityFactory.fetchClass(ds.getInt("entityClass")));
			LodgingAlternative la = le.getLodgingAlternative();
			if ((lodgingAlternative == null || lodgingAlternative.datesOverlap(la)))
				lodgers.add(ds.getInt("dormNbr"), Tuple.create(le, EntityFactory.get(ds.getInt("subEntityId"), EntityFactory.fetchClass(ds.getInt("subEntityClass")))));
		}
		return lodgers;
	}

	@Override
	public List<Integer> getDormNumbers(LodgingEntity<? extends Entity> entity, Entity subEntity)
	{
		List<Integer> beds = new ArrayList<Integer>();
		DataSet ds = getBeds.runQuery(subEntity, this, entity);
		while (ds.next())
			beds.add(ds.getInt("dormNbr"));
		return beds;
	}

	@Override
	public List<Integer> getDormNumbers(LodgingEntity<? extends Entity> entity)
	{
		List<Integer> beds = new ArrayList<Integer>();
		// Unlike the overload above, 0 fills the sub-entity slot, and filter() is called on the
		// result before the room numbers are read.
		DataSet ds = getBeds.runQuery(0, this, entity);
		ds.filter();
		while (ds.next())
			beds.add(ds.getInt("dormNbr"));
		return beds;
	}

	@Override
	public String getLabel(Integer dormNbr)
	{
		// Room numbers are 1-based, so with 4 rooms, room 5 gives 5 - 1 = 4 and fails. The message
		// names the lodging, the block and its size.
		if (dormNbr - 1 >= dorms)
			throw new RuntimeException("There are only " + dorms + " dorms but getLabel() was called with " + dormNbr + ". Dorm: " + getLodging().getName().get("name") + " " + name + " " + size);
		return getLabels()[dormNbr - 1];
	}

	@Override
	public String[] getLabels()
	{

		String[] labels = new String[dorms];
		String _labels = getLabelsString();
		if (_labels.matches("[^:]+:[^:]+"))
			_labels = _labels.substring(_labels.indexOf(':') + 1);
		// A single room takes the whole trimmed string, commas included. Otherwise text with no
		// comma yields only defaults, and values beyond the room count are dropped.
		if (dorms == 1 && !_labels.isEmpty())
			labels[0] = _labels.trim();
		else if (_labels.contains(","))
		{
			String[] values = _labels.split("\\s*,\\s*");
			System.arraycopy(values, 0, labels, 0, Math.min(values.length, labels.length));
		}

		for (int i = 0; i < labels.length; i++)
			if (labels[i] == null)
				labels[i] = "R. " + (i + 1);

		return labels;
	}

	@Override
	public void setLabels(String labels)
	{
		// Separators are normalized to ", " before the compare, so "a,b" and "a , b" both store as
		// "a, b". The setting is written only when the value differs.
		String[] values = labels.split("\\s*,\\s*");
		labels = Util.join(values, ", ");
		if (!getSetting("labels").get().equals(labels))
			getSetting("labels").set(labels);
	}

	@Override
	public String getLabelsString()
	{
		return getSetting("labels").get();
	}

	@Override
	public void setRefereeDorms(boolean isRefereeDorms)
	{
		easySet("refereeDorms", isRefereeDorms);
	}

	@Override
	public HashListMap<Integer, LocalRefereePostWrapper> getReferees()
	{
		List<CupForm> forms = LocalRefereeFormImpl.getCupForms(editionId);
		HashListMap<Integer, LocalRefereePostWrapper> referees = new HashListMap<Integer, LocalRefereePostWrapper>();
		for (CupForm form : forms)
		{
			if (form instanceof LocalRefereeFormImpl)
			{
				LocalRefereeFormImpl lrf = (LocalRefereeFormImpl) form;
				for (LocalRefereePostWrapper lrpw : lrf.getFormPosts().without("removed"))
				{
					if (Util.equals(lrpw.getDorm(), this))
						referees.add(lrpw.getDormIndex(), lrpw);
				}
			}
		}
		return referees;
	}

	@Override
	public int getOrCreateFreeDorm()
	{
		HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = getLodgers();
		for (int i = 1; i <= dorms; i++)
			if (lodgers.get(i).isEmpty())
				return i;
		setDorms(dorms + 1);
		return dorms;
	}
}
