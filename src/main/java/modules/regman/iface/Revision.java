/*
 * Common base for revisions, giving each one a status and an action from the two nested enums,
 * plus a creation date.
 */
package modules.regman.iface;

import java.util.Date;

import modules.common.iface.Entity;

public interface Revision extends Entity {

    Status getStatus();

    Action getAction();

    Date getCreationDate();

    public static enum Status {
        EDITING, PENDING, APPROVED
    }

    public static enum Action {
        ADD, EDIT, REMOVE, ERASE
    }

}
