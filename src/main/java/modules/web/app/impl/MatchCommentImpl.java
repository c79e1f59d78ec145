/*
 * Maps a match comment row into an app event holding the comment text, the author's user id, and
 * private and flagged switches. It is marked with Taints.results, while the app user and install
 * entities use Taints.app. New comments are created through construct, stored values are read in
 * the constructor, and setters write through easySet.
 */
package modules.web.app.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.web.app.iface.AppUser;
import modules.web.app.iface.MatchComment;

@Taint(Taints.results) @Cached(Taints.results)
@EntityTable("web.matchComments")
public class MatchCommentImpl extends AppBaseEventImpl implements MatchComment
{

    private static final long serialVersionUID = -7302548890678312228L;

    /**
     * Passes the user, text, period and match id to EntityFactory in this order to create a new
     * comment.
     */
    public static MatchComment construct(AppUser user, String comment, int period, int matchId)
    {
        return EntityFactory.construct(MatchCommentImpl.class, user, comment, period, matchId);
    }

    private String comment;

    /**
     * Only the user id is stored; getAppUser loads the full user from it through EntityFactory on
     * each call.
     */
    private int appUserId;
    private boolean isPrivate;
    private boolean flagged;

    public MatchCommentImpl(DataSet rs)
    {
        super(rs);
        this.appUserId = rs.getInt("appUserId");
        this.comment = rs.getString("comment");
        this.isPrivate = rs.isTrue("isPrivate");
        this.flagged = rs.isTrue("flagged");
    }

    @Override
    public boolean isPrivate()
    {
        return isPrivate;
    }

    @Override
    public void setPrivate(boolean priv)
    {
        easySet("isPrivate", priv);
    }

    @Override
    public boolean isFlagged()
    {
        return flagged;
    }

    @Override
    public void setFlagged(boolean flagged)
    {
        easySet("flagged", flagged);
    }

    @Override
    public String getComment()
    {
        return comment;
    }

    @Override
    public int getAppUserId()
    {
        return appUserId;
    }

    @Override
    public AppUser getAppUser()
    {
        return EntityFactory.get(appUserId, AppUserImpl.class);
    }

    /**
     * Stores the user's id rather than the object, so the user must already have an id for the
     * link to point anywhere.
     */
    @Override
    public void setAppUser(AppUser user)
    {
        easySet("appUserId", user.getId());
    }
}
