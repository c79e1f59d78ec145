/*
 * Loads Facebook album rows from web.facebookAlbums, either by id or by uid and edition, and maps
 * each row's editionId, uid and fid into an entity. Both lookups go through indexed Query
 * constants that return a single entity.
 */
package modules.web.website.impl;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.web.website.iface.FacebookAlbum;

@EntityTable("web.facebookAlbums")
public class FacebookAlbumImpl extends EntityImpl implements FacebookAlbum {

	private static final long		serialVersionUID	= 7929711520775779911L;

	private static final Query		SQL					= new Query(FacebookAlbumImpl.class, 0, "SELECT * FROM web.facebookAlbums WHERE id = %d");

	public static FacebookAlbum byId(int id) {
		return (FacebookAlbum) SQL.getEntity(id);
	}

	private static final Query		query_byUidEdition	= new Query(FacebookAlbumImpl.class, 1, "SELECT * FROM web.facebookAlbums WHERE uid = '%s' AND editionId = %d");


	/**
	 * The uid fills the quoted %s and the edition id fills %d; only one entity is returned even if
	 * several rows match.
	 */
	public static FacebookAlbum byUidEdition(String uid, int editionId) {
		return (FacebookAlbum) query_byUidEdition.getEntity(uid, editionId);
	}

	private int			editionId;
	private String		uid;
	private String		fid;

	public FacebookAlbumImpl(DataSet rs) {
		super(rs);
		editionId = rs.getInt("editionId");
		uid = rs.getString("uid");
		fid = rs.getString("fid");
	}

	@Override
	public String getUid() {
		return uid;
	}
	@Override
	public String getFacebookAlbumId() {
		return fid;
	}
	@Override
	public Edition getEdition() {
		// The edition is resolved by id through EditionImpl.SQL on every call rather than cached
		// in a field.
		return (Edition) EditionImpl.SQL.getEntity(editionId);
	}
}
