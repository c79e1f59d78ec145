/*
 * Maps one row of web.advertisers to the Advertiser interface. The constructor copies the name,
 * user id, hidden flag and edition id. Getters return these values or resolve the ids through
 * EntityFactory, and setters write columns through easySet. getAdvertisers lists an edition's
 * advertisers through a cached query keyed by edition, under the same advertiser taint as the
 * banner, offer and push entities.
 */
package modules.web.advertisers.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.web.advertisers.iface.Advertiser;

@Taint(Taints.advertiser)
@Cached(Taints.advertiser)
@EntityTable("web.advertisers")
public class AdvertiserImpl extends EntityImpl implements Advertiser
{
	private static final long serialVersionUID = -5131938374167454305L;

	/**
	 * Selects the advertisers whose editionId matches the edition given to getEntities.
	 */
	@Cached(Taints.advertiser)
	private final static Query byEdition = new Query(AdvertiserImpl.class, 1, "SELECT * FROM web.advertisers WHERE editionId = %d");

	public static List<Advertiser> getAdvertisers(Edition edition)
	{
		return byEdition.getEntities(Advertiser.class, edition);
	}

	private String name;
	private int userId;
	private boolean hidden;
	private int editionId;

	public AdvertiserImpl(DataSet rs)
	{
		super(rs);
		name = rs.getString("name");
		userId = rs.getInt("userId");
		hidden = rs.isTrue("hidden");
		editionId = rs.getInt("editionId");
	}

	@Override
	public String getNameString()
	{
		return name;
	}

	@Override
	public Edition getEdition()
	{
		// The edition and user are looked up from their stored ids on each call.
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public User getUser()
	{
		return EntityFactory.get(userId, UserImpl.class);
	}

	@Override
	public void setHidden(boolean hidden)
	{
		easySet("hidden", hidden);
	}

	@Override
	public boolean getHidden()
	{
		return hidden;
	}

	@Override
	public void setName(String name)
	{
		easySet("name", name);
	}

	@Override
	public void setUser(User user)
	{
		// Passes the User entity itself, not a raw id, to easySet for the userId column.
		easySet("userId", user);
	}
}
