/*
 * Satellite implementation that sends each change to the main server as a task, then repeats the
 * change on a local copy so the satellite's own data matches. Every task goes through the
 * SatelliteServerContext's server task manager, and the local setters run only after run returns.
 * Create methods build a local entity, filling it with values the server reports back, such as the
 * cup's commonId. Reads such as getUserHasReceivedPassword and testPassword ask the server rather
 * than local data. sendCupAdminMail is the exception and builds and sends the mail entirely on the
 * satellite.
 */
package modules.cup.usercup;

import common.context.Context;
import common.context.SatelliteServerContext;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.task.BooleanResult;
import common.task.EntityResult;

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
import modules.cup.usercup.tasks.AddCupAdminTask;
import modules.cup.usercup.tasks.CreateCupTask;
import modules.cup.usercup.tasks.CreateOrganizerTask;
import modules.cup.usercup.tasks.CreateUserTask;
import modules.cup.usercup.tasks.DeactivateCupAdminTask;
import modules.cup.usercup.tasks.EditCupAdminTask;
import modules.cup.usercup.tasks.GetUserHasReceivedPasswordTask;
import modules.cup.usercup.tasks.SetCupNameTask;
import modules.cup.usercup.tasks.SetOrganizerDataTask;
import modules.cup.usercup.tasks.SetUserHasReceivedPasswordTask;
import modules.cup.usercup.tasks.SetUserPasswordTask;
import modules.cup.usercup.tasks.TestUserPasswordTask;
import modules.web.tools.WebTool;

/**
 * Utility class that provides functionality to create and edit Cups and Organizers.
 */
public class SatelliteUserCupManager extends UserCupManager {

    /**
     * Casts the current Context; calling any method here outside a SatelliteServerContext throws
     * ClassCastException.
     */
    SatelliteServerContext context () {
        return (SatelliteServerContext) Context.getContext();
    }

    @Override
    public Organizer createOrganizer ( String name, String orgNumber, String orgNumberSuffix, Nation nation, Cup.Environment env ) {
        // A null environment is replaced before the task is built, so the server always receives
        // an explicit value.
        if ( env == null) {
            env = Cup.Environment.getCurrent();
        }
        EntityResult result = (EntityResult) context().getServerTaskManager().run(
                new CreateOrganizerTask( name, orgNumber, orgNumberSuffix, nation, env ) );
        // Construct local twin
        Organizer serverOrganizer = (Organizer) result.getResult();
        // The local organizer is built from the arguments, but its name is then overwritten with
        // the server's name string, so the local copy carries whatever name the server stored.
        Organizer organizer = OrganizerImpl.construct( name, orgNumber, orgNumberSuffix, nation );
        // Add the parameters
        organizer.setName( serverOrganizer.getNameString() );
        organizer.setOrgNumber( orgNumber );
        organizer.setOrgNumberSuffix( orgNumberSuffix );
        organizer.setNation( nation );
        return organizer;
    }

    @Override
    public void setOrganizerData ( Organizer o, String name, String orgNumber, String orgNumberSuffix, Nation nation ) {
        context().getServerTaskManager().run( new SetOrganizerDataTask( o, name, orgNumber, orgNumberSuffix, nation ) );
        // Local setters mirror the same values just sent to the server.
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
        EntityResult result = (EntityResult) context().getServerTaskManager().run(
                new CreateCupTask( name, organizer, defLanguage, env ) );
        // Construct local twin
        Cup serverCup = (Cup) result.getResult();
        // The local cup gets SEK and Swedish as its currency and admin language, the same defaults
        // the server manager uses.
        Currency defCurrency = CurrencyImpl.sek();
        Language adminLanguage = LanguageImpl.svenska();
        Cup cup = EntityFactory.construct( CupImpl.class , defLanguage, defCurrency, adminLanguage );
        // Add the parameters
        cup.setName( serverCup.getNameString() );
        cup.setEnvironment( serverCup.getEnvironment() );
        // Copying commonId links the local cup to the server cup; sendCupAdminMail later finds the
        // cup through this id.
        cup.setCommonId( serverCup.getCommonId() );
        cup.setOrganizer( organizer );
        return cup;
    }

    @Override
    public void setCupName ( Cup cup, String name ) {
        context().getServerTaskManager().run( new SetCupNameTask( cup, name ) );
        cup.setName( name );
    }

    @Override
    public User createUser ( String email ) {
        // Check if we already know this user
        User localUser = UserImpl.getUser( email );
        // The server is contacted only for an email unknown locally; a known user is returned
        // without any server call. The email is not trimmed here.
        if ( localUser == null ) {
            EntityResult result = (EntityResult) context().getServerTaskManager().run( new CreateUserTask( email ) );
            // The local twin is built with the email the server returns, not the raw argument.
            User serverUser = (User) result.getResult();
            // Construct local twin
            localUser = UserImpl.construct( serverUser.getEmail() );
        }
        return localUser;
    }

    public void setUserPassword ( User user, String password ) {
        // Only the server stores the password; the local user object is left unchanged.
        context().getServerTaskManager().run( new SetUserPasswordTask( user, password ) );
    }

    public void setUserHasReceivedPassword ( User user ) {
        context().getServerTaskManager().run( new SetUserHasReceivedPasswordTask( user ) );
        // The flag is set locally too, so the local user agrees with the server.
        user.setReceivedPassword();
    }

    public boolean getUserHasReceivedPassword ( User user ) {
        // Read from the server, so a local flag that has not been synced does not affect the
        // answer.
        BooleanResult result = (BooleanResult) context().getServerTaskManager().run(
            new GetUserHasReceivedPasswordTask( user ) );
        return result.getResult();
    }

    public boolean testPassword ( String email, String password ) {
        BooleanResult res = (BooleanResult) context().getServerTaskManager().run(
                new TestUserPasswordTask( email, password ) );
        return res.getResult();
    }

    // CupAdmins
    @Override
    public CupAdmin addCupAdmin ( Cup cup, User user ) {
        // The task result is ignored; the local record is then found by email, reactivated if it
        // exists, or created.
        context().getServerTaskManager().run( new AddCupAdminTask( cup, user ) );
        // Remote has done the work, now obtain a local copy
        CupAdmin ca = CupAdmin.getCupAdmin( cup, user.getEmail() );
        if ( ca != null ) {
            ca.setActive( true );
            return ca;
        }
        // Construct local twin
        return CupAdmin.construct( cup, user );

    }

    @Override
    public void editCupAdmin ( CupAdmin cupadmin, String name, String phone, Collection< Cup.Resources > resources,
        Collection< CupAdmin.CupAdminRole > roles, String otherRole )
    {
        // Server first, then the same five values are set on the local CupAdmin.
        context().getServerTaskManager().run( new EditCupAdminTask( cupadmin, name, phone, resources, roles, otherRole ) );
        cupadmin.setName( name );
        cupadmin.setPhone( phone );
        cupadmin.setResources( resources );
        cupadmin.setRoles( roles );
        cupadmin.setOtherRole( otherRole );
    }

    @Override
    public boolean sendCupAdminMail ( CupAdmin cupadmin, String password ) {
        // The mail is built and sent locally rather than through a server task
        Cup cup = CupImpl.byCommonId( cupadmin.getCupCommonId() );
        // The user is looked up locally by email and may be null if the satellite does not know
        // it; it is passed on as is.
        User user =UserImpl.getUser( cupadmin.getEmail() );

        // Both the receiver and the mail text use the cup's default language.
        Receiver receiver = Receiver.fromEmail( null, cupadmin.getNameString(), cupadmin.getEmail(), cup.getDefaultLanguage() );
        TextMailManager mailMan = new TextMailManager( cup, null, null, cup.getDefaultLanguage() );
        // Get the admin welcome text mail
        TextMailManager.TextMail textMail = mailMan.getTextMail( TextMailManager.TextMailPath.AdminWelcome );
        // Build a NameHolder
        CompositeName name = TextMailManager.buildStandardName( cup, null, null, receiver, user, cup.getDefaultLanguage() );
        // Adding the password to the name lets the welcome text refer to it when it is filled in.
        name.add( "password", password );
        textMail.setName( name );

        // The subject and body are read after setName, so they already reflect the name values.
        String subject = textMail.getSubject();
        String body = textMail.getBody();
        // Run the texts through the Wiki-engine
        subject = WebTool.renderWiki( subject, cup, null, null, cup.getDefaultLanguage(), false );
        body = WebTool.renderWiki( body, cup, null, null, cup.getDefaultLanguage(), false );


        // Create the mail
        Mail mail = new MailBuilder( cup, null, null )
                .systemMail( TextMailManager.TextMailPath.AdminWelcome )
                .buildMail( MessageActor.make( cup, false ), receiver, subject, body );
        // Returns true once Mailer.mail returns; no delivery result is checked.
        Mailer.mail( mail );
        return true;
    }

    @Override
    public void deactivateCupAdmin ( CupAdmin cupadmin ) {
        context().getServerTaskManager().run( new DeactivateCupAdminTask( cupadmin ) );
        // The local record is deactivated after the server task returns.
        cupadmin.setActive( false );
    }


}
