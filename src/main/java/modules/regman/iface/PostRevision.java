/*
 * A revision of one Post, with the user who made it, a motivation text and values stored as
 * strings per field name. It links to the previous and next revisions and has a setter for its
 * internal status.
 */
package modules.regman.iface;

import java.util.Map;

import modules.common.iface.User;

public interface PostRevision extends Revision {

    Post getPost();

    String getMotivation();

    String getValue(Enum field);

    String getValue(String field);

    Map<String, String> getValues();

    User getUser();

    PostRevision previous();

    PostRevision next();

    void setInternalStatus(Revision.Status status);

}
