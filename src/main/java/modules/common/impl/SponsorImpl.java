/*
 * Represents one sponsor row of a cup, loaded from entityView_sponsors and written back column by
 * column to public.sponsors. Each setter that assigns a field updates it in memory and then
 * persists it through set from EntityImpl, so later reads see the new value without a reload. The
 * static byId and getSponsors look sponsors up by id or for a whole cup, the latter grouped by the
 * entity each one sponsors. Image URLs come from a linked web image when one is set, otherwise
 * from a file path plus the stored image name.
 */
package modules.common.impl;

import common.HashListMap;
import common.ftp.FilePath;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.io.IOException;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.EntityImage;
import modules.common.iface.Sponsor;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.website.impl.WebImageImpl;

@EntityTable("public.sponsors")
public class SponsorImpl extends EntityImpl implements Sponsor {
	private final static Query SQL = new Query(SponsorImpl.class, 0, "SELECT * FROM entityView_sponsors WHERE id = %d");
	/**
	 * Joins sponsors with rel_sponsoredEntities, so one sponsor comes back in one row per entity
	 * it sponsors within the cup.
	 */
	private static final Query getAll = new Query(SponsorImpl.class, 1, "SELECT entityId, s.* FROM entityView_sponsors AS s, rel_sponsoredEntities AS se WHERE s.id = se.sponsorId"
			+"	AND cupId = %d");
	
	public static Sponsor byId(int id){
		return SQL.getEntity(id);
	}
	
	/**
	 * Adds each returned sponsor under the entity named by the row's entityId, so a sponsor linked
	 * to three entities is added under all three keys; a cup with no links yields a map with
	 * nothing added.
	 */
	public static HashListMap<Entity, Sponsor> getSponsors(Cup cup){
		DataSet ds = getAll.runQuery(cup);
		HashListMap<Entity,Sponsor> sponsors = new HashListMap<Entity,Sponsor>();
		while(ds.next()){
			Entity e = EntityFactory.get(ds.getInt("entityId"));
			sponsors.add(e, ds.getEntity());
		}
		return sponsors;
	}
	
	private int cupId;
	private String name;
	private String link;
	private int imageId;
	private String imageName;
	private SponsorType type;
	private String customSponsorType;
	private SponsorPlacement sponsorPlacement;
	private int webImageId;
	
	public static enum SponsorType{Organizer, SanctionedBy, GeneralSponsor, Partner, Sponsor, Supporter, FestivalSponsor, Advertisement, More, Custom}
	public static enum SponsorPlacement{Default, AppInfoPage, AppGroupsPage, AppTeamsPage, AppPlacesPage, AppNewsPage, WebsiteTop, WebsiteBottom;}
	
	public SponsorImpl(DataSet rs) {
		super(rs);
		this.cupId = rs.getInt("cupId");
		this.name = rs.getString("name");
		this.link = rs.getString("link");
		this.imageId = rs.getInt("imageId");
		this.imageName = rs.getString("imageName");
		this.type = rs.getEnum("sponsorType", SponsorType.Sponsor);
		this.sponsorPlacement = rs.getEnum("sponsorPlacement", SponsorPlacement.Default);
		this.webImageId = rs.getInt("webImageId");
		this.customSponsorType = rs.getString("customSponsorType");
	}
	
	@Override
	public Name getName() {
		// Returns a two-part name, the name plus the link, so users of the composite can pick
		// either part by its key.
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("link", this.link);
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
		set("public.sponsors", "name", name);
	}
	
	@Override
	public String getLink() {
		return link;
	}
	
	@Override
	public void setLink(String link) {
		this.link = link;
		set("public.sponsors", "link", link);
	}
	
	private void setImageId(int id){
		imageId = id;
		set("public.sponsors", "imageId", id);
	}
	
	/**
	 * When imageId does not resolve to an image, a new EntityImageImpl is constructed and its id
	 * is saved to this sponsor, so the next call finds that image instead of creating another.
	 */
	@Override
	@Deprecated
	public EntityImage getImage() {
		EntityImage image = EntityImageImpl.SQL.getEntity(imageId);
		if(image == null){
			image = EntityFactory.construct(EntityImageImpl.class);
			setImageId(image.getId());
		}
		return image;
	}
	
	@Override
	public Cup getCup() {
		return CupImpl.SQL.getEntity(cupId); 
	}
	
	@Override
	public void setImageName(String imageName) {
		this.imageName = imageName;
		set("public.sponsors", "imageName", imageName);
	}
	
	@Override
	public String getImageName() {
		return imageName;
	}
	
	@Override
	public String getImageURL() {
		// A positive webImageId wins: the URL is the static subdomain of the current environment's
		// base domain plus the web image's path, while zero or a negative id falls through to the
		// file-path form.
		if(webImageId > 0)
			return "https://static."+Cup.Environment.getCurrent().baseDomain()+getWebImage().getWebPath().getPath();
		try {
			return new FilePath(this).getUrl() + getImageName();
		} catch (IOException e) {
			Logga.Crash(e);
			return "https://static."+Cup.Environment.getCurrent().baseDomain()+"/images/brokenImage.png";
		}
	}
	
	@Override
	public SponsorType getType() {
		return type;
	}
	@Override
	public void setType(SponsorType type) {
		this.type = type;
		set("public.sponsors", "sponsorType", type.toString());
	}
	@Override
	public SponsorPlacement getPlacement() {
		return sponsorPlacement;
	}

	@Override
	public void setPlacement(SponsorPlacement sponsorPlacement) {
		easySet("sponsorPlacement", sponsorPlacement);
	}
	
	@Override
	public void setWebImage(WebImageImpl image) {
		this.webImageId = image.getId();
		set("public.sponsors", "webImageId", webImageId);
	}
	
	@Override
	public WebImageImpl getWebImage() {
		return WebImageImpl.getImageById(webImageId);
	}

	@Override
	public String getCustomSponsorType() {
		return customSponsorType;
	}

	@Override
	public void setCustomSponsorType(String sponsorType) {
		easySet("customSponsorType", sponsorType);
	}

	/**
	 * A Custom sponsor is labelled by customSponsorType instead of by its enum name, which is how
	 * SponsoredEntityWrapper groups it.
	 */
	public boolean isCustom() {
		return type == SponsorType.Custom;
	}
	
}
