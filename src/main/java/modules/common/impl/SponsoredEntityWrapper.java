/*
 * Wraps one entity and manages the sponsors linked to it through rel_sponsoredEntities. Adding or
 * removing a link runs a database function and then broadcasts a clear of the webPage cache key,
 * so cached pages pick up the change. Each read method runs the getSponsors query, which orders
 * the list by rank and then id. The mapped forms filter that list by placement, group it by
 * sponsor type or custom label, shuffle each group and put the groups in a fixed order.
 */
package modules.common.impl;

import common.EntityWrapper;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Sponsor;

public class SponsoredEntityWrapper implements EntityWrapper<Entity> {
	
	@Taint
	public static final Query removeSponsor = new Query(SponsoredEntityWrapper.class, 0, "SELECT delete_sponsoredEntity(0,%d,%d)");
	@Taint
	public static final Query addSponsor = new Query(SponsoredEntityWrapper.class, 1, "SELECT insert_sponsoredEntity(0,%d,%d)");
	public static final Query getSponsors	= new Query(SponsoredEntityWrapper.class, 3, "SELECT s.*, se.rank FROM entityView_sponsors AS s, rel_sponsoredEntities AS se\n\t\tWHERE s.id = se.sponsorId AND\n"+
																					"				se.entityId = %d\n ORDER BY se.rank, id");
	private Entity entity;
	private CacheKey cacheKey;
	
	public SponsoredEntityWrapper(Entity entity) {
		this.entity = entity;
		cacheKey = new CacheKey(Taints.webPage);
	}
	
	public NameHolder getNameHolder(){
		// The holder recomputes the name on every get rather than capturing it when the holder is
		// made.
		return new NameHolder(){
			@Override
			public Name get() {
				return getName();
			}
		};
	}
	
	public Name getName(){
		CompositeName name = new CompositeName();
		List<Sponsor> sponsors = getSponsors();
		// Parts are keyed sponsor0, sponsor1 and so on in rank order, so the keys shift when a
		// sponsor is removed.
		for(int i=0; i<sponsors.size(); i++){
			name.add("sponsor"+i,sponsors.get(i).getName());
		}
		return name;
	}
	
	public void addSponsor(Sponsor sponsor){
		addSponsor.runQuery(sponsor, entity);
		CacheManager.me().broadcastClear(cacheKey);
	}
	
	public void removeSponsor(Sponsor sponsor){
		removeSponsor.runQuery(sponsor, entity);
		CacheManager.me().broadcastClear(cacheKey);
	}
	
	public List<Sponsor> getSponsors(){
		return getSponsors.getEntities(Sponsor.class, this.entity);
	}
	
	public List<SpecificSponsor> getSpecificSponsors() {
		DataSet ds = getSponsors.runQuery(this.entity);
		List<SpecificSponsor> list = new ArrayList<SpecificSponsor>();
		
		while (ds.next()) {
			Sponsor sponsor = (Sponsor)EntityFactory.create(ds);
			// The rank column comes from the join rather than the sponsor row, which is why this
			// method walks the DataSet itself instead of using getEntities.
			int rank = ds.getInt("rank");
			list.add(new SpecificSponsor(sponsor, entity, rank));
		}
		return list;
	}
	
	public List<Sponsor> getSponsors( SponsorImpl.SponsorPlacement placement) {
		List<Sponsor> sponsors = new ArrayList<>();
		for(Sponsor sponsor : getSponsors()){
			// Enum constants are compared by identity; a null placement matches only sponsors
			// whose placement is null.
			if(sponsor.getPlacement() == placement)
				sponsors.add(sponsor);
		}
		return sponsors;
	}
	
	public Map<Object,List<Sponsor>> getMappedSponsors(){
		return mapSponsors(getSponsors());
	}
	
	public Map<Object,List<Sponsor>> getMappedSponsors(SponsorImpl.SponsorPlacement placement){
		return mapSponsors(getSponsors(placement));
	}

	public Map<Object,List<Sponsor>> getMappedSponsors(String placement){
		// valueOf needs the exact constant name, such as WebsiteTop, and any other string throws
		// IllegalArgumentException.
		return mapSponsors(getSponsors(SponsorImpl.SponsorPlacement.valueOf(placement)));
	}
	
	private Map<Object, List<Sponsor>> mapSponsors(List<Sponsor> sponsors) {
		Map<Object,List<Sponsor>> map = Util.mapList(sponsors, new common.Util.Mapper<Object, Sponsor>() {
			@Override
			public Object map(Sponsor thing) {
				// A Custom sponsor is keyed by its label string, and every other sponsor by its
				// SponsorType constant.
				if(thing.getType() == SponsorImpl.SponsorType.Custom)
					return thing.getCustomSponsorType();
				return thing.getType();
			}
		});
		for(List<Sponsor> v : map.values())
			Collections.shuffle(v);
		Map<Object,List<Sponsor>> sortedMap = new LinkedHashMap<>();
		// Custom label groups go first, in the order the grouped map returns them, then the enum
		// groups in declaration order; for Partner, Custom labelled Media and Organizer, the keys
		// come out as Media, Organizer, Partner. A key that is neither a String nor a SponsorType,
		// such as a null label, is not copied.
		for(Object key : map.keySet()){
			if(key instanceof String)
				sortedMap.put(key, map.get(key));
		}
		for(SponsorImpl.SponsorType type : SponsorImpl.SponsorType.values()){
			if(map.containsKey(type))
				sortedMap.put(type, map.get(type));
		}
		return sortedMap;
	}
	
	public Object[] getSponsorTypes() {
		Set<Object> types = new LinkedHashSet<Object>();
		// All enum types come first in declaration order, whether or not any sponsor uses them;
		// the LinkedHashSet then appends only the custom labels, since the enum keys are already
		// present.
		for(SponsorImpl.SponsorType t : SponsorImpl.SponsorType.values()){
			types.add(t);
		}
		types.addAll(getMappedSponsors().keySet());
		return types.toArray(new Object[0]);
	}
	
	@Override
	public Entity getEntity() {
		return entity;
	}
}
