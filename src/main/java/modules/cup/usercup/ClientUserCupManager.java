/*
 * Client-side implementation that does no work itself and hands each call to TaskManager.me().run
 * as a task. Each result is cast to the type that task is expected to return (EntityResult,
 * BooleanResult or ObjectResult), and the contained value is passed back to the caller. Void
 * operations ignore whatever run returns. No entity is modified locally here.
 */
package modules.cup.usercup;

import common.task.BooleanResult;
import common.task.EntityResult;
import common.task.ObjectResult;
import common.task.TaskManager;

import java.util.Collection;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;
import modules.cup.usercup.tasks.AddCupAdminTask;
import modules.cup.usercup.tasks.CreateCupTask;
import modules.cup.usercup.tasks.CreateOrganizerTask;
import modules.cup.usercup.tasks.CreateUserTask;
import modules.cup.usercup.tasks.DeactivateCupAdminTask;
import modules.cup.usercup.tasks.EditCupAdminTask;
import modules.cup.usercup.tasks.GetUserHasReceivedPasswordTask;
import modules.cup.usercup.tasks.SendCupAdminMailTask;
import modules.cup.usercup.tasks.SetCupNameTask;
import modules.cup.usercup.tasks.SetOrganizerDataTask;
import modules.cup.usercup.tasks.SetUserHasReceivedPasswordTask;
import modules.cup.usercup.tasks.SetUserPasswordTask;
import modules.cup.usercup.tasks.TestUserPasswordTask;

/**
 * Utility class that provides functionality to create and edit Cups and Organizers.
 */
public class ClientUserCupManager extends UserCupManager {
    /*
    Creating and editing Organizers and Cups must be done directly on the server
     */

    @Override
    public Organizer createOrganizer ( String name, String orgNumber, String orgNumberSuffix, Nation nation, Cup.Environment env ) {
        // The cast assumes the task manager returns an EntityResult for this task; any other
        // result type throws ClassCastException.
        EntityResult result = (EntityResult) TaskManager.me().run(
                new CreateOrganizerTask( name, orgNumber, orgNumberSuffix, nation, env ) );
        return (Organizer) result.getResult();
    }

    @Override
    public void setOrganizerData ( Organizer o, String name, String orgNumber, String orgNumberSuffix, Nation nation ) {
        // The return value of run is ignored; any change is made wherever the task executes.
        TaskManager.me().run( new SetOrganizerDataTask( o, name, orgNumber, orgNumberSuffix, nation ) );
    }

    @Override
    public Cup createCup ( String name, Organizer organizer, Language defLanguage, Cup.Environment env ) {
        // env is forwarded exactly as given, including null; the satellite and server managers
        // substitute the current environment for null, but this one does not.
        EntityResult result = (EntityResult) TaskManager.me().run(
                new CreateCupTask( name, organizer, defLanguage, env ) );
        return (Cup) result.getResult();
    }

    @Override
    public void setCupName ( Cup cup, String name ) {
        TaskManager.me().run( new SetCupNameTask( cup, name ) );
    }

    @Override
    public User createUser ( String email ) {
        // The email is passed through untouched; no local lookup or trimming happens before the
        // task runs.
        EntityResult result = (EntityResult) TaskManager.me().run( new CreateUserTask( email ) );
        return (User) result.getResult();
    }

    public void setUserPassword ( User user, String password ) {
        TaskManager.me().run( new SetUserPasswordTask( user, password ) );
    }

    public void setUserHasReceivedPassword ( User user ) {
        TaskManager.me().run( new SetUserHasReceivedPasswordTask( user ) );
    }

    public boolean getUserHasReceivedPassword ( User user ) {
        // The flag comes from the task result, not from the user object passed in.
        BooleanResult result = (BooleanResult) TaskManager.me().run(
            new GetUserHasReceivedPasswordTask( user ) );
        return result.getResult();
    }

    public boolean testPassword ( String email, String password ) {
        // The check happens wherever the task runs; an unknown email yields whatever boolean that
        // task reports.
        BooleanResult res = (BooleanResult) TaskManager.me().run( new TestUserPasswordTask( email, password ) );
        return res.getResult();
    }

    // CupAdmins
    @Override
    public CupAdmin addCupAdmin ( Cup cup, User user ) {
        // Unlike the create methods, this task's result is read as an ObjectResult before being
        // cast to CupAdmin.
        ObjectResult objectResult = (ObjectResult) TaskManager.me().run( new AddCupAdminTask( cup, user ) );
        CupAdmin cupAdmin = (CupAdmin)objectResult.getResult();
        return cupAdmin;
    }

    @Override
    public void editCupAdmin ( CupAdmin cupadmin, String name, String phone, Collection< Cup.Resources > resources,
        Collection< CupAdmin.CupAdminRole > roles, String otherRole ) {
        // The collections are handed to the task as they are, and nothing is updated locally.
        TaskManager.me().run( new EditCupAdminTask( cupadmin, name, phone, resources, roles, otherRole ) );
    }

    public boolean sendCupAdminMail ( CupAdmin cupadmin, String password ) {
        // Returns the boolean produced by the task, so a failure reported by the task reaches the
        // caller as false.
        BooleanResult result = (BooleanResult) TaskManager.me().run( new SendCupAdminMailTask( cupadmin, password ) );
        return result.getResult();
    }

    public void deactivateCupAdmin ( CupAdmin cupadmin ) {
        // Deactivation is done entirely by the task; the passed CupAdmin is not changed here.
        TaskManager.me().run( new DeactivateCupAdminTask( cupadmin ) );
    }


}
