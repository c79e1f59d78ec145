/*
 * Server-side implementation that changes entities directly, with no tasks involved. Creation
 * methods replace a null environment with the current one. Users and cup admins are looked up
 * first and reused if found, and new ones are constructed only when nothing matches. The cup-admin
 * welcome mail is built from a system mail template in the cup's admin language, sent, then saved.
 */
package modules.cup.usercup;

import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.privileges.HierarchyGuard;
import common.prosperworks.CopperManager;

import java.util.Collection;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;
import modules.cup.impl.CupImpl;
import modules.cup.impl.OrganizerImpl;

/**
 * Utility class that provides functionality to create and edit Cups and Organizers. The Manager resides on the server
 */
public class ServerUserCupManager extends UserCupManager {

    @Override
    public Organizer createOrganizer ( String name, String orgNumber, String orgNumberSuffix,
        Nation nation, Cup.Environment env )
    {
        if ( env == null) {
            env = Cup.Environment.getCurrent();
        }
        // The environment is set before ensureTestStripeAccount is called, so that call sees the
        // chosen environment.
        OrganizerImpl organizer = OrganizerImpl.construct( name, orgNumber, orgNumberSuffix, nation );
        organizer.setEnvironment( env );
        organizer.ensureTestStripeAccount();
        return organizer;
    }

    @Override
    public void setOrganizerData ( Organizer o, String name, String orgNumber, String orgNumberSuffix, Nation nation ) {
        o.setName( name );
        o.setOrgNumber( orgNumber );
        o.setOrgNumberSuffix( orgNumberSuffix );
        o.setNation( nation );
    }

    @Override
    public Cup createCup ( String name, Organizer organizer, Language defLanguage, Cup.Environment env ) {
        if ( env == null) {
            env = Cup.Environment.getCurrent();
        }
        // The language is re-fetched by its code, so the new cup references this server's Language
        // entity instead of the instance passed in.
        defLanguage = (Language) LanguageImpl.getByCode.getEntity( defLanguage.getCode() );
        Currency defCurrency = CurrencyImpl.sek();
        Language adminLanguage = LanguageImpl.svenska();
        Cup cup = EntityFactory.construct( CupImpl.class , defLanguage, defCurrency, adminLanguage );
        cup.setName( name );
        cup.setEnvironment( env );
        cup.setOrganizer( organizer );
        return cup;
    }

    @Override
    public void setCupName ( Cup cup, String name ) {
        cup.setName( name );
    }

    @Override
    public User createUser ( String email ) {
        email = email.trim();
        User user = UserImpl.getUser( email );
        if ( user == null ) user = UserImpl.construct( email );
        return user;
    }

    public void setUserPassword ( User user, String password ) {
        // Users for which HierarchyGuard.isGod returns true are skipped silently, with no error
        // and no log line.
        if ( !HierarchyGuard.isGod( user ) ) {
            user.setPassword( password );
            Logga.Debug( "Password", "Changed password for " + user.getEmail() );
        }
    }

    public boolean testPassword ( String email, String password ) {
        User user = UserImpl.getUser( email );
        // An unknown email returns false instead of throwing.
        if ( user == null ) return false;

        return user.testPassword( password );
    }

    public void setUserHasReceivedPassword ( User user ) {
        user.setReceivedPassword();
    }

    public boolean getUserHasReceivedPassword ( User user ) {
        return user.hasReceivedPassword();
    }

    // CupAdmins
    @Override
    public CupAdmin addCupAdmin ( Cup cup, User user ) {
        // An existing admin record for this email is reactivated and reused, so adding the same
        // user twice never creates a second record.
        CupAdmin ca = CupAdmin.getCupAdmin( cup, user.getEmail() );
        if ( ca != null ) {
            ca.setActive( true );
            return ca;
        }
        return CupAdmin.construct( cup, user );
    }

    @Override
    public void editCupAdmin ( CupAdmin cupadmin, String name, String phone, Collection< Cup.Resources > resources,
        Collection< CupAdmin.CupAdminRole > roles, String otherRole )
    {
        cupadmin.setName( name );
        cupadmin.setPhone( phone );
        cupadmin.setResources( resources );
        cupadmin.setRoles( roles );
        cupadmin.setOtherRole( otherRole );
    }

    @Override
    public boolean sendCupAdminMail ( CupAdmin cupadmin, String password ) {

        Cup cup = CupImpl.byCommonId( cupadmin.getCupCommonId() );
        User user =UserImpl.getUser( cupadmin.getEmail() );

        // Build a NameHolder
        Receiver receiver = Receiver.fromEmail( null, cupadmin.getNameString(), cupadmin.getEmail(), cup.getDefaultLanguage() );
        // The receiver uses the cup's default language, while the mail below is built in the cup's
        // admin language.
        CompositeName name = TextMailManager.buildStandardName( cup, null, null, receiver, user, cup.getDefaultLanguage() );
        name.add( "password", password );
        // Besides the password, the admin's name is added under "admin" for the template to use.
        name.add( "admin", cupadmin.getName() );

        Mail mail;
        Language lang = cup.getAdminLanguage();
        // Built from the AdminWelcome system mail, keeping the template's sender, tagged with the
        // cup, and sent as the cup manager actor.
        mail = new SystemMailManager( cup, null, null, lang )
            .getMailBuilder( SystemMailManager.SystemMailPath.AdminWelcome )
            .name( name )
            .dontOverrideSender()
            .tag( cup )
            .buildMail( MessageActor.cupManager(), receiver );
        Mailer.mail( mail );
        // The sent mail is also stored through saveSystemMail after Mailer.mail returns.
        CopperManager.me().saveSystemMail(mail);
        return true;
    }

    @Override
    public void deactivateCupAdmin ( CupAdmin cupadmin ) {
        // Only the active flag changes; the record is kept.
        cupadmin.setActive( false );
    }


}
