/*
 * Pairs a sponsor with one sponsored entity and the rank stored for that pair in
 * rel_sponsoredEntities. Every Sponsor method except the rank ones is forwarded to the wrapped
 * sponsor, so identity, name, image and placement are the sponsor's own. Only the rank belongs to
 * the link between sponsor and entity.
 */
package modules.common.impl;

import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;

import db.DataSet;
import db.Query;

import modules.common.iface.Entity;
import modules.common.iface.EntityImage;
import modules.common.iface.Setting;
import modules.common.iface.Sponsor;
import modules.cup.iface.Cup;
import modules.web.website.impl.WebImageImpl;

public class SpecificSponsor implements Sponsor {
	
	private static final long serialVersionUID = 1908875627872485392L;
	/**
	 * The update takes the rank first, then sponsor and entity for the two id placeholders, and is
	 * tagged with the general and webPage taints.
	 */
	@Taint({Taints.general, Taints.webPage})
	private static Query query_setRank = new Query(SpecificSponsor.class, 0, "UPDATE rel_sponsoredEntities SET rank = %d WHERE sponsorId = %d AND entityId = %d");
	/**
	 * Takes the sponsor, then the entity, for the two id placeholders.
	 */
	private static Query query_get = new Query(SpecificSponsor.class, 1, "SELECT * FROM rel_sponsoredEntities WHERE sponsorId = %d AND entityId = %d");

	/**
	 * Returns null when the sponsor is not linked to the entity; otherwise returns a wrapper
	 * holding the rank read from the link row.
	 */
	public static SpecificSponsor get(Sponsor sponsor, Entity entity) {
		DataSet ds = query_get.runQuery(sponsor, entity);
		if(ds.next()) {
			int rank = ds.getInt("rank");
			return new SpecificSponsor(sponsor, entity, rank);
		} else {
			return null;
		}
	}
	
	private Sponsor sponsor;
	private Entity entity;
	private int rank;
	
	public SpecificSponsor(Sponsor sponsor, Entity entity, int rank) {
		this.sponsor = sponsor;
		this.entity = entity;
		this.rank = rank;
	}

	/**
	 * Writes only when the rank actually changes, and the field changes only after the update call
	 * returns.
	 */
	public void setRank(int rank) {
		if(this.rank != rank) {
			query_setRank.executeQuery(rank, sponsor, entity);
			this.rank = rank;
		}
	}
	
	public int getRank() {
		return rank;
	}

	/**
	 * Returns the sponsor's id, so by id the wrapper cannot be told apart from the plain sponsor.
	 */
	@Override
	public int getId() {
		return sponsor.getId();
	}

	@Override
	public boolean equals(Entity e) {
		return sponsor.equals(e);
	}

	/**
	 * Removes the sponsor itself, not only its link to this entity.
	 */
	@Override
	public void remove() {
		sponsor.remove();
	}

	@Override
	public Setting getSetting(String name) {
		return sponsor.getSetting(name);
	}

	@Override
	public Setting getSetting(Enum e) {
		return sponsor.getSetting(e);
	}

	@Override
	public Name getName() {
		return sponsor.getName();
	}

	@Override
	public void setName(String string) {
		sponsor.setName(string);
	}

	@Override
	public String getLink() {
		return sponsor.getLink();
	}

	@Override
	public void setLink(String link) {
		sponsor.setLink(link);
		
	}

	@Override
	public EntityImage getImage() {
		return sponsor.getImage();
	}

	@Override
	public String getImageName() {
		return sponsor.getImageName();
	}

	@Override
	public void setImageName(String imageFilename) {
		sponsor.setImageName(imageFilename);
	}

	@Override
	public String getImageURL() {
		return sponsor.getImageURL();
	}

	@Override
	public Cup getCup() {
		return sponsor.getCup();
	}

	@Override
	public SponsorImpl.SponsorType getType() {
		return sponsor.getType();
	}

	@Override
	public void setType(SponsorImpl.SponsorType type) {
		sponsor.setType(type);
	}

	@Override
	public String getCustomSponsorType() {
		return sponsor.getCustomSponsorType();
	}

	@Override
	public void setCustomSponsorType(String sponsorType) {
		sponsor.setCustomSponsorType(sponsorType);
	}

	@Override
	public void setWebImage(WebImageImpl image) {
		sponsor.setWebImage(image);
	}

	@Override
	public WebImageImpl getWebImage() {
		return sponsor.getWebImage();
	}

	@Override
	public SponsorImpl.SponsorPlacement getPlacement() {
		return sponsor.getPlacement();
	}

	@Override
	public void setPlacement(SponsorImpl.SponsorPlacement sponsorPlacement) {
		sponsor.setPlacement(sponsorPlacement);
	}

}
