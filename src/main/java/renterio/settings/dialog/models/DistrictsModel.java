/*
 * Edits the districts of an edition. build wraps each stored district in a template, and manifest
 * removes, creates or updates districts from the edited templates. The Unique annotation rejects
 * two templates with the same code and nation, and its message links to DistrictsSettingsHolder.
 * The two get methods look up current templates either by nation and code or by the stored
 * district.
 */
package renterio.settings.dialog.models;

import common.sort.Weight;

import java.io.Serializable;

import modules.common.iface.Nation;
import modules.cup.iface.District;
import modules.cup.iface.Edition;
import modules.cup.impl.DistrictImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.holders.regman.referee.DistrictsSettingsHolder;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class DistrictsModel extends ObjectTemplateModel<DistrictsModel.DistrictTemplate> {
	
	/**
	 * Captured in the constructor; districts created by manifest are attached to this edition.
	 */
	private Edition edition;

	@Unique(value={"code","nation"},message="Två distrikt från samma land får inte ha samma kod!",link=DistrictsSettingsHolder.class)
	public static class DistrictTemplate extends ObjectTemplate implements Serializable{
		
		public District district;
		public Nation nation;
		public String name;
		public String code;
		public boolean isPrivate;
		
		// The district must be non-null, since all of its fields are read straight away.
		public DistrictTemplate(District district) {
			this.district=district;
			this.nation=district.getNation();
			this.name=district.getNameString();
			this.code=district.getCode();
			this.isPrivate=district.isPrivate();
		}
		
		public DistrictTemplate() {
		}

		@Override
		public String toString() {
			return name+" ("+code+")";
		}
		
		@Override
		public Weight getWeight() {
			// Sort order is nation name, then code, then name; a template without a nation sorts
			// under an empty nation name.
			return new Weight(nation==null?"":nation.getNameString(),code,name);
		}
		
		@Override
		public int compareTo(ObjectTemplate ot) {
			if(ot instanceof DistrictTemplate){
				DistrictTemplate dt = (DistrictTemplate)ot;
				return name.compareTo(dt.name);
			}
			return super.compareTo(ot);
		}
	}
	
	public DistrictsModel(SuperModel supermodel) {
		super(supermodel, DistrictTemplate.class);
		this.edition=supermodel.getEdition();
	}

	@Override
	protected void manifest(DistrictTemplate object, DistrictTemplate original, ObjectProgressListener pl) {
		// Removal is checked first, so a removed template must have a stored district. A new
		// district gets nation, code and name through construct, and isPrivate is set afterwards.
		if (object.removed) {
			object.district.remove();
		} else if (object.district == null) {
			object.district = DistrictImpl.construct(edition, object.nation, object.code, object.name);
			object.district.setIsPrivate(object.isPrivate);
		} else {
			if (isChanged(object, "nation"))
				object.district.setNation(object.nation);
			if (isChanged(object, "code"))
				object.district.setCode(object.code);
			if (isChanged(object, "name"))
				object.district.setName(object.name);
			if (isChanged(object, "isPrivate"))
				object.district.setIsPrivate(object.isPrivate);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		for (District district : DistrictImpl.getByEdition(supermodel.getEdition())) {
			add(new DistrictTemplate(district));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
	}
	
	/**
	 * Linear scan over getCurrent(true) that returns the first template matching both nation and
	 * code, or null.
	 */
	public DistrictTemplate get(Nation nation,String code){
		for(DistrictTemplate dt:getCurrent(true)){
			if(dt.nation.equals(nation)&&dt.code.equals(code)){
				return dt;
			}
		}
		return null;
	}

	/**
	 * Unsaved templates have no district and are skipped, so only stored districts can match.
	 */
	public DistrictTemplate get(District district) {
		for (DistrictTemplate dt:getCurrent(true)) {
			if (dt.district != null && dt.district.equals(district)) {
				return dt;
			}
		}
		return null;
	}

}
