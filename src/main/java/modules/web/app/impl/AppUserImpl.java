/*
 * Maps an app user row into an entity and provides the lookups and changes the app needs: finding
 * or creating users by username, Facebook uid, cup and email, cup code or bracelet. Per-edition
 * data (team and bracelet) and friendships live in relation tables and are read or written by
 * direct queries on each call rather than held in fields. Plain profile fields are copied from the
 * DataSet in the constructor and written through easySet under matching column names. Reading
 * queries carry @Cached(Taints.app) and writing ones @Taint(Taints.app); new queries should follow
 * the same pairing. Passwords are stored as an MD5 hash of the user id joined with the password,
 * and testPassword recomputes the same form.
 */
package modules.web.app.impl;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.Collection;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Nation;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.core.rest.app.FacebookNameCache;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;

import org.apache.commons.lang.StringUtils;

@Cached(Taints.app) @Taint(Taints.app)
@EntityTable("web.appUsers")
public class AppUserImpl extends EntityImpl implements AppUser
{
    /**
     * Builds a new entity through EntityFactory and only then sets the username, so the username
     * is the only field this path sets.
     */
    public static AppUser constructFromUsername(String username)
    {
        AppUserImpl user = EntityFactory.construct(AppUserImpl.class);
        user.setUserName(username);
        return user;
    }

    public static AppUser constructFromFacebookUid(String facebookUid)
    {
        AppUserImpl user = EntityFactory.construct(AppUserImpl.class);
        user.setFacebookUid(facebookUid);
        return user;
    }

    /**
     * The join with rel_appusersessions means only users already linked to the given install are
     * found; a user with the same name who is linked to another install is not matched.
     */
    private static final Query query_get = new Query(AppUserImpl.class, 1,
            "SELECT * FROM web.appusers, web.rel_appusersessions AS rel " +
            "WHERE appusers.id = rel.appuserid " +
            "AND rel.appinstallid = %d " +
            "AND appusers.username = '%s'");
    /**
     * The lookup uses the trimmed username. When no row matches, a new user is built from the name
     * exactly as passed; otherwise the first of the matches is returned through Util.first.
     */
    public static AppUser getOrMake(AppInstall install, String username)
    {
        List<AppUser> users = query_get.getEntities(AppUser.class, install, username.trim());
        if (users.isEmpty())
        {
            AppUser user =  constructFromUsername(username);
            return user;
        }
        return Util.first(users);
    }

    /**
     * Tries the Facebook uid lookup first and constructs a fresh user with that uid only when it
     * returns null.
     */
    public static AppUser getOrMakeFromFacebookUid(String id)
    {
        AppUser user = byFacebookUid(id);
        if (user == null)
        {
            user = constructFromFacebookUid(id);
        }
        return user;
    }

    @Cached(Taints.app)
    private static final Query query_byFacebookUid = new Query(AppUserImpl.class, 2,
            "SELECT * FROM web.entityView_appUsers WHERE facebookuid = '%s'");
    public static AppUser byFacebookUid(String fbuid)
    {
        return (AppUser) query_byFacebookUid.getEntity(fbuid);
    }


    /**
     * The row-value comparison pins both keys at once, so a user gets at most the team linked to
     * that one edition.
     */
    @Cached(Taints.app)
    private static final Query query_getUserTeam = new Query(AppUserImpl.class, 3,
            "SELECT * FROM cm.entityview_teams AS teams, web.rel_appUsersEdition AS rel " +
            " WHERE teams.id = rel.teamid " +
            "	AND (rel.appUserId, rel.editionId) = (%d,%d)");
    @Cached(Taints.app)
    private static final Query query_getBracelet = new Query(AppUserImpl.class, 4,
            "SELECT bracelet FROM web.rel_appUsersEdition AS rel " +
                    " WHERE (rel.appUserId, rel.editionId) = (%d,%d)");
    /**
     * Bracelet, team and friendship writes go through database functions (setAppUserBracelet,
     * setAppUserTeam, makeAppUserFriends), so their exact row handling is decided in the database
     * rather than here.
     */
    @Taint(Taints.app)
    private static final Query query_setBracelet = new Query(AppUserImpl.class, 5,
            "SELECT web.setAppUserBracelet(%d,%d, '%s')");
    /**
     * Only relation rows where this user is appUserId and removed is still NULL count, so removed
     * friendships and rows stored only in the other direction are not listed.
     */
    @Cached(Taints.app)
    private static final Query query_getFriends = new Query(AppUserImpl.class, 6,
            "SELECT friend.* FROM web.entityView_appUsers AS friend, web.rel_appUserFriends AS rel " +
                " WHERE rel.appUserId = %d AND rel.friendAppUserId = friend.id AND rel.removed IS NULL");
    @Taint(Taints.app)
    private static final Query query_setUserTeam = new Query(AppUserImpl.class, 7,
            "SELECT web.setAppUserTeam(%d, %d, %d)");
    @Cached(Taints.app)
    private static final Query query_getByCupEmail = new Query(AppUserImpl.class, 8,
            "SELECT * FROM web.entityView_appusers WHERE cupId = %d AND email = '%s'");
    /**
     * The code is the cup's alphaName in upper case, an underscore and the user id: for a cup
     * named "spring" and user 17 the matching code is "SPRING_17", and a lower-case "spring_17"
     * does not match.
     */
    @Cached(Taints.app)
    private static final Query query_getByCupCode = new Query(AppUserImpl.class, 9,
            "SELECT users.* FROM web.entityView_appusers AS users, cm.cups " +
            "WHERE users.cupId = cups.id AND users.cupId = %d " +
            "	AND upper(cups.alphaName)||'_'||users.id = '%s'");
    /**
     * Finds the user who holds a bracelet value within one edition, through the same relation
     * table that getBracelet reads.
     */
    @Cached(Taints.app)
    private static final Query query_getByBracelet = new Query(AppUserImpl.class, 10,
            "SELECT users.* FROM web.rel_appusersedition AS rel, web.entityview_appusers AS users \r\n" +
            " WHERE users.id = rel.appUserId AND rel.editionId = %d AND rel.bracelet = '%s'");
    @Taint(Taints.app)
    private static final Query query_makeFriends = new Query(AppUserImpl.class, 11,
            "SELECT web.makeAppUserFriends(%d,%d)");



    /**
     * Email is only matched within the given cup, so the same address can belong to different
     * users in different cups.
     */
    public static AppUser findUser(Cup cup, String email)
    {
        return (AppUser) query_getByCupEmail.getEntity(cup, email);
    }

    public static AppUser byCupCode(Cup cup, String code)
    {
        return (AppUser) query_getByCupCode.getEntity(cup, code);
    }

    public static AppUser byBracelet(Edition edition, String bracelet)
    {
        return (AppUser) query_getByBracelet.getEntity(edition, bracelet);
    }

    /**
     * These are read once in the constructor; per-edition data and friends are not fields and are
     * queried on each call.
     */
    private String uuid;
    private String facebookUid;
    private String facebookAccessTokenShort;
    private String facebookAccessTokenLong;
    private String username;
    private String email;
    private String password;
    private int cupId;
    private String name;
    private int nationId;
    /**
     * The consent and terms columns are read as nullable Longs; only whether they are null matters
     * to the has... methods.
     */
    private Long consent_highscore;
    private Long consent_usage;
    private Long consent_share;
    private Long accept_tos;
    private int profilePicId;

    public AppUserImpl(DataSet rs)
    {
        super(rs);
        this.uuid = rs.getString("uuid");
        this.facebookUid = rs.getString("facebookUid");
        this.facebookAccessTokenShort = rs.getString("facebookAccessTokenShort");
        this.facebookAccessTokenLong = rs.getString("facebookAccessTokenLong");
        this.username = rs.getString("username");
        this.email = rs.getString("email");
        this.password = rs.getString("password");
        this.cupId = rs.getInt("cupId");
        this.name = rs.getString("name");
        this.nationId = rs.getInt("nationId");
        this.consent_highscore = rs.getLongObject("consent_highscore");
        this.consent_usage = rs.getLongObject("consent_usage");
        this.consent_share = rs.getLongObject("consent_share");
        this.accept_tos = rs.getLongObject("accept_tos");
        this.profilePicId = rs.getInt("profilePicId");
    }

    @Override
    public String getFacebookUid()
    {
        return facebookUid;
    }

    @Override
    public void setFacebookUid(String facebookUid)
    {
        easySet("facebookUid", facebookUid);
    }

    @Override
    public String getFacebookAccessTokenShort()
    {
        return facebookAccessTokenShort;
    }

    @Override
    public void setFacebookAccessTokenShort(String token)
    {
        easySet("facebookAccessTokenShort", token);
    }

    @Override
    public String getUserName()
    {
        return username;
    }

    @Override
    public void setUserName(String username)
    {
        easySet("username", username);
    }

    /**
     * With a blank facebookUid (null, empty or only spaces) and uuid "a1b2", the result is
     * "X-a1b2"; a non-blank Facebook uid is returned unchanged.
     */
    @Override
    public String getFakedFacebookUid()
    {
        if (!StringUtils.isBlank(facebookUid))
        {
            return facebookUid;
        }
        return "X-" + uuid;
    }

    /**
     * Registers this user against the install in AppUserSessions, which is what
     * AppInstallImpl.getCurrentUser and isLoggedIn later read.
     */
    @Override
    public void login(AppInstall install)
    {
        AppUserSessions.addSession(install, this);
    }

    /**
     * Blank here means StringUtils.isBlank, so a name of only spaces is skipped: name "  " with
     * username "kim" gives "kim". The Facebook name cache is only consulted when both name and
     * username are blank.
     */
    @Override
    public String getDisplayName()
    {
        String name;
        name = this.name;
        if (StringUtils.isBlank(name))
        {
            name = username;
            if (StringUtils.isBlank(name))
            {
                name = FacebookNameCache.get(facebookUid);
                if (StringUtils.isBlank(name))
                {
                    return "Unknown";
                }
            }
        }
        return name;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public Nation getNation()
    {
        return EntityFactory.get(nationId, NationImpl.class);
    }

    /**
     * Consent counts as given whenever a value is stored, whatever the number is: a stored 0 still
     * returns true.
     */
    @Override
    public boolean hasHighscoreConsent()
    {
        return consent_highscore != null;
    }

    @Override
    public boolean hasUsageConsent()
    {
        return consent_usage != null;
    }

    @Override
    public boolean hasShareConsent()
    {
        return consent_share != null;
    }

    @Override
    public boolean hasAcceptedTos()
    {
        return accept_tos != null;
    }

    @Override
    public Team getTeam(Edition edition)
    {
        return (Team) query_getUserTeam.getEntity(this, edition);
    }

    @Override
    public void setTeam(Edition edition, Team team)
    {
        query_setUserTeam.runQuery(this, edition, team);
    }

    /**
     * The name must be non-blank and at least three characters long before the edition's team is
     * loaded; a user with no team for the edition gets null.
     */
    @Override
    public Player findMatchingPlayer(Edition edition)
    {
        if (StringUtils.isBlank(name))
        {
            return null;
        }
        // The length is measured before trimming, so "  a" passes this check even though its
        // trimmed form has one character.
        if (name.length() < 3)
        {
            return null;
        }
        Team team = getTeam(edition);
        if (team != null)
        {
            // Players are checked in the order getPlayers returns them, and the first public one
            // that matches wins.
            for (Player player : team.getPlayers())
            {
                if (player.isPublic())
                {
                    // A distance of 0 means the lowercased, trimmed strings are identical, so this
                    // is an exact case-insensitive match: "Ann Lee" matches "ann lee " but not
                    // "Anne Lee".
                    int dist = StringUtils.getLevenshteinDistance(name.toLowerCase().trim(), player.getNameString().toLowerCase().trim());
                    if (dist == 0)
                    {
                        return player;
                    }
                }
            }
        }
        return null;

    }


    @Override
    public Collection<AppUser> getFriends()
    {
        return query_getFriends.getEntities(AppUser.class, this);
    }

    @Override
    public String getBracelet(Edition edition)
    {
        return query_getBracelet.getValue(this, edition);
    }

    @Override
    public void setBracelet(Edition edition, String bracelet)
    {
        query_setBracelet.runQuery(this, edition, bracelet);
    }

    /**
     * The object EntityFactory returns is cast to WebImageImpl, so a stored id that points to a
     * non-image entity throws ClassCastException here.
     */
    @Override
    public WebImageImpl getProfilePic()
    {
        return (WebImageImpl) EntityFactory.get(profilePicId);
    }

    @Override
    public void setProfilePic(WebFileImpl webFile)
    {
        easySet("profilePicId", webFile.getId());
    }

    @Override
    public void setCup(Cup cup)
    {
        easySet("cupId", cup);
    }

    @Override
    public void setName(String name)
    {
        easySet("name", name);
    }

    @Override
    public void setEmail(String email)
    {
        easySet("email", email);
    }

    /**
     * The stored value is an MD5 hash of the id followed by the password: id 42 and password "abc"
     * store md5("42abc"). testPassword hashes the same way, so a change to this form stops
     * existing passwords from matching.
     */
    @Override
    public void setPassword(String password)
    {
        easySet("password", Util.md5(this.id+password));
    }

    @Override
    public void setNationId(int nationId)
    {
        easySet("nationId", nationId);
    }

    @Override
    public void setUsageConsent(Long consent_use)
    {
        easySet("consent_usage", consent_use);
    }

    @Override
    public void setShareConsent(Long consent_share)
    {
        easySet("consent_share", consent_share);
    }

    @Override
    public void setAcceptTos(Long tos_accept)
    {
        easySet("accept_tos", tos_accept);
    }

    @Override
    public void setHighscoreConsent(Long consent_highscores)
    {
        easySet("consent_highscore", consent_highscores);
    }

    /**
     * The password is first compared with the master domain password from PasswordManager when one
     * exists; otherwise the id-prefixed MD5 hash is compared with the stored one.
     */
    @Override
    public boolean testPassword(String password)
    {
        Password pw = PasswordManager.get(PasswordManager.PasswordDomain.master);
        if (pw != null && Util.equals(pw.getPassword(), password))
        {
            return true;
        }
        return Util.equals(this.password, Util.md5(this.id+password));
    }

    /**
     * Runs makeAppUserFriends with both users; the rows it writes are then visible to getFriends
     * only while removed is NULL.
     */
    @Override
    public void addFriend(AppUser friend)
    {
        query_makeFriends.runQuery(this, friend);
    }
}
