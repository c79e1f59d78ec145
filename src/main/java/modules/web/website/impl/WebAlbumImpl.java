/*
 * Maps one row of web.webAlbums to an album entity. The constructor copies the ids and the hidden
 * flag from the result set. Getters load the cup, edition and page through their own queries on
 * each call, and setters write columns through the inherited set.
 */
package modules.web.website.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.web.website.iface.Page;
import modules.web.website.iface.WebAlbum;

@Taint(Taints.webFile)
@Cached(Taints.webFile)
@EntityTable("web.webAlbums")
public class WebAlbumImpl extends EntityImpl implements WebAlbum {

	@Cached(Taints.webFile)
	public static final Query SQL = new Query(WebAlbumImpl.class, 0, "SELECT * FROM web.entityView_webAlbums WHERE id = %d");

	/**
	 * Albums of a cup that belong to no edition or to the given one, leaving out any album a
	 * website uses as its content images album.
	 */
	@Cached(Taints.webFile)
	public static final Query query_byCupEdition = new Query(WebAlbumImpl.class, 187123, "SELECT * FROM web.entityView_webAlbums \tWHERE cupId = %d \tAND (editionId IS NULL OR editionId = %d) \tAND id NOT IN (SELECT contentImagesAlbumId FROM web.webSites WHERE contentImagesAlbumId = entityView_webAlbums.id)");

	@Cached(Taints.webFile)
	public static final Query query_byPage = new Query(WebAlbumImpl.class, 2, "SELECT * FROM web.entityView_webAlbums WHERE pageId = %d");

	
	public static WebAlbum byPage(Page page) {
		return query_byPage.getEntity(page);
	}
	
	private int cupId;
	private int editionId;
	private int pageId;
	private boolean hidden;

	public WebAlbumImpl(DataSet rs) {
		super(rs);
		this.cupId = rs.getInt("cupId");
		this.editionId = rs.getInt("editionId");
		this.pageId = rs.getInt("pageId");
		this.hidden = rs.isTrue("hidden");
	}

	@Override
	public Cup getCup() {		
		return CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}
	
	@Override
	public void setEdition(Edition edition) {
		// A null edition stores SQL NULL, detaching the album from any edition.
		if(edition == null) {
			set("web.webAlbums", "editionId", (String) null);
		}
		else {
			set("web.webAlbums", "editionId", edition.getId());
		}
	}
	
	@Override
	public Page getPage() {
		return PageImpl.SQL.getEntity(pageId);
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}
	
	@Override
	public void setHidden(boolean hide) {
		// Writes only when the value changes, then updates the cached flag.
		if(hide != hidden) {
			set("web.webAlbums", "hidden", hide);
			hidden = hide;
		}
	}

	/**
	 * Builds a new Gallery from this album's cup and edition on each call.
	 */
	public Gallery getGallery() {
		return new Gallery(getCup(), getEdition(), this);
	}
}
