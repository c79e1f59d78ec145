/*
 * Models lodging types built from rows of the lodging types view. The stored name drives both the
 * kind checks and the lookup of the localized display text, keyed "LodgingType-" plus that name.
 * Types are found by name or by scanning the full list, and setName writes the new name to the
 * lodging types table as well as to the field.
 */
package modules.lodging.impl;

import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.lodging.iface.LodgingType;

@EntityTable("lodging.lodgingTypes")
public class LodgingTypeImpl extends EntityImpl implements LodgingType {
	
	@Filter("id=%d")
	public static final Query SQL = new Query(LodgingTypeImpl.class, 0,"SELECT * FROM lodging.entityView_lodgingTypes");
	
	public static final Query SQLAll = new Query(LodgingTypeImpl.class, 1,"SELECT * FROM lodging.entityView_lodgingTypes");
	
	@Prepare
	public static final Query query_byName = new Query(LodgingTypeImpl.class, 2,"SELECT * FROM lodging.entityView_lodgingTypes WHERE name = '%s'");
	
	
	public static LodgingType getByName(String string) {
		return (LodgingType) query_byName.getEntity(string);
		
	}


	public static LodgingTypeImpl construct(String name) {
		return EntityFactory.construct(LodgingTypeImpl.class, name);
	}

	public String name;

	public LodgingTypeImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
	}

	@Override
	public Name getName() {
		// Uses the context language, or English when none is set, and passes the text through
		// Util.Ullllll.
		String namestring = this.getNameString(Context.getContext().getLanguage().or(LanguageImpl.english()));
		namestring = Util.Ullllll(namestring);
		NameImpl n = new NameImpl("name", namestring);
		return n;
	}


	@Override
	public boolean isHotel() {
		// Each kind check is an exact, case-sensitive match on the stored name.
		return name.equals("Hotell");
	}
	
	@Override
	public boolean isSchool() {
		return name.equals("Skola");
	}
	
	@Override
	public boolean isHostel() {
		return name.equals("Vandrarhem");
	}
	
	@Override
	public boolean isCabins() {
		return name.equals("Stugby");
	}

	public boolean isCamping() {
		return name.equals("Camping");
	}

	
	@Override
	public String getNameString(Language lang) {
		return TextImpl.getStatic("LodgingType-" + name).get(lang);
	}

	@Override
	public void setName(String name) {
		// Updating the field first means later kind checks and text keys use the new name at once.
		this.name = name;
		 set("lodging.lodgingTypes", "name", name);
	}


	/**
	 * Loads every type and keeps those whose id is in the list; ids with no type are skipped, and
	 * repeated ids add nothing to the set.
	 */
	public static Set<LodgingType> getByIds(List<Integer> entityIds) {
		Set<LodgingType> types = new HashSet<LodgingType>();
		for (LodgingType lt : SQLAll.getEntities(LodgingType.class)) {
			if (entityIds.contains(lt.getId()))  {
				types.add(lt);
			}
		}
		return types;
	}

	
}
