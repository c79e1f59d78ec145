package modules.web.app.iface;

import java.util.Collection;

import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;

public interface AppUser extends Entity
{
    String getUserName();
    void setUserName(String username);

    String getFacebookUid();
    void setFacebookUid(String uid);

    String getFacebookAccessTokenShort();
    void setFacebookAccessTokenShort(String access_token);

    void login(AppInstall appInstall);

    /**
     * Returns the Facebook uid if the user has one, otherwise an
     * identifier derived from the user's uuid.
     *
     * This method thus simply returns a unique identifier for the user
     *
     * @return a unique identifier for this user
     */
    String getFakedFacebookUid();

    /**
     * This method returns a display name for this user, if available.
     *
     * It first tries the name, then the username, then the name
     * cached from Facebook.
     *
     * It then finally just returns "Unknown".
     *
     *
     * @return the display name or Unknown
     */
    String getDisplayName();

    String getEmail();

    Nation getNation();

    boolean hasHighscoreConsent();
    boolean hasUsageConsent();
    boolean hasShareConsent();
    boolean hasAcceptedTos();

    Team getTeam(Edition edition);
    void setTeam(Edition ed, Team team);
    Player findMatchingPlayer(Edition edition);

    Collection<AppUser> getFriends();

    String getBracelet(Edition edition);
    void setBracelet(Edition edition, String bracelet);

    WebImageImpl getProfilePic();
    void setProfilePic(WebFileImpl file);

    void setCup(Cup cup);
    void setName(String name);
    void setEmail(String email);
    void setPassword(String password);
    void setNationId(int nationId);
    void setUsageConsent(Long consent_use);
    void setShareConsent(Long consent_share);
    void setAcceptTos(Long tos_accept);
    void setHighscoreConsent(Long consent_highscores);

    boolean testPassword(String password);

    void addFriend(AppUser friend);
}
