/*
 * Defines the operations for creating and editing organizers, cups, users and cup admins. The
 * Client, Satellite and Server subclasses each carry them out in their own way. me() asks the
 * current Context for the implementation once and caches it in a static field, and every later
 * call reuses that instance.
 */
package modules.cup.usercup;

import common.context.Context;

import java.util.Collection;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;

/**
 * Utility class that provides functionality to create and edit Cups and Organizers.
 */
abstract public class UserCupManager {

    /**
     * Set on the first me() call and never reset, so later changes to the Context do not change
     * which implementation is used.
     */
    private static UserCupManager instance;

    public static UserCupManager me () {
        if ( instance == null ) instance = Context.getContext().getUserCupManager();
        return instance;
    }

    /*
    Creating and editing Organizers and Cups must be done directly on the server
     */

    abstract public Organizer createOrganizer ( String name, String orgNumber, String orgNumberSuffix, Nation nation, Cup.Environment env );

    abstract public void setOrganizerData ( Organizer organizer, String name, String orgNumber, String orgNumberSuffix, Nation nation );

    /**
     * env may be null; the satellite and server implementations substitute
     * Cup.Environment.getCurrent(), but the client passes it through.
     */
    abstract public Cup createCup ( String name, Organizer organizer, Language defLanguage, Cup.Environment env );

    abstract public void setCupName ( Cup cup, String name );

    /**
     * The server and satellite implementations return the existing user for a known email instead
     * of creating one.
     */
    abstract public User createUser ( String email );

    abstract public void setUserPassword ( User user, String password );

    abstract public void setUserHasReceivedPassword ( User user );

    abstract public boolean getUserHasReceivedPassword ( User user );

    abstract public boolean testPassword ( String email, String password );

    // CupAdmins
    abstract public CupAdmin addCupAdmin ( Cup cup, User user );

    abstract public void editCupAdmin ( CupAdmin cupAdmin, String name, String phone, Collection< Cup.Resources > resources,
                                             Collection< CupAdmin.CupAdminRole > roles, String otherRole );

    /**
     * The satellite and server implementations always return true once the mail has been handed to
     * Mailer.
     */
    abstract public boolean sendCupAdminMail ( CupAdmin cupadmin, String password );

    abstract public void deactivateCupAdmin ( CupAdmin cupadmin );
}
