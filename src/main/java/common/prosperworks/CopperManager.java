/*
 * Abstract entry point for keeping Copper in step with local cups, editions, organizers and users.
 * Subclasses supply the sync and task primitives. The concrete event handlers here decide which
 * primitives to call for each change, and me() hands out the instance obtained from the
 * application context.
 */
package common.prosperworks;

import common.context.Context;
import common.log.Logga;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;

public abstract class CopperManager
{
    public static final boolean active = true;

    private static CopperManager me;

    /**
     * Resolved on the first call and cached after that; Context decides which subclass is
     * returned.
     */
    public static CopperManager me()
    {
        if (me == null) {
            me = Context.getContext().getCopperManager();
        }
        return me;
    }

    public abstract void syncOrganizer(final Organizer org);
    public abstract void syncPerson(final User person);
    public abstract void syncEdition(final Edition ed);
    public abstract void syncUserEditions(final User person);
    public abstract void syncEditionUsers(final Edition edition);

    abstract public void syncActivity(final Copper.CopperActivity ca);
    abstract public void syncActivityForIntercom(final Copper.CopperActivity ca, String type, String id, String email);
    abstract public void syncActivityForTelavox(final Copper.CopperActivity ca, String phoneNumber, long date, String telavoxCallId);

    /**
     * Records the mail as a SYSTEM_MAIL activity for its receiver, with details formatted as
     * *subject*, then a newline, then the body. Any exception is logged through Logga.Crash and
     * swallowed, so the caller never sees a failed sync.
     */
    public void saveSystemMail(final Mail mail) {
        try {
            final String title = mail.getSubject();
            final String body = mail.getBody();
            final String details = String.format("*%s*\n%s", title, body);
            long sentDate = mail.getCreatedDate();
            // The created date is divided by 1000 before it is passed, e.g. 1500000000123 becomes
            // 1500000000, turning milliseconds into seconds.
            syncActivity(Copper.CopperActivity.make(mail.getReceiverEmail(), Copper.CopperActivityTypeEnum.SYSTEM_MAIL, details, null, sentDate / 1000));
        }
        catch (Exception e) {
            Logga.Crash(e);
        }
    }

    abstract public void createTask(final User user, final String taskTitle, final Date dueDate, final Date reminderDate, final Entity relatedEntity, final Copper.CopperTaskTag[] tags);
    abstract public void deleteTasks(Edition edition, Copper.CopperTaskTag[] tags);

    /**
     * Syncs the organizer first, then for each edition syncs the edition itself before its users.
     */
    public void onCupChanged(final Cup cup) {
        syncOrganizer(cup.getOrganizer());
        for (final Edition edition : cup.getEditions()) {
            syncEdition(edition);
            syncEditionUsers(edition);
        }
    }

    public void onEditionChanged(final Edition edition) {
        if (edition == null) return;
        syncEdition(edition);
        syncEditionUsers(edition);
    }

    /**
     * Besides the new edition and its users, also re-syncs the edition returned by getPrevious.
     */
    public void onEditionCreated(final Edition edition) {
        if (edition == null) return;
        syncEdition(edition);
        syncEdition(edition.getPrevious());
        syncEditionUsers(edition);
    }

    /**
     * The cup argument is not used: the user and all of their editions are resynced.
     * onCupAdminRemoved below does exactly the same.
     */
    public void onCupAdminChanged(final User user, final Cup cup) {
        syncPerson(user);
        syncUserEditions(user);
    }

    public void onCupAdminRemoved(final User user, final Cup cup) {
        syncPerson(user);
        syncUserEditions(user);
    }

    public void onOrganizerChanged(final Organizer organizer) {
        syncOrganizer(organizer);
    }
}
