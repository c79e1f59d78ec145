/*
 * Describes a submitted form entry that belongs to a form, can be wrapped as a PostWrapper, and
 * keeps a list of revisions. Field values are read as Settings by enum or string key, and change
 * checks on fields take the same keys. Posts form a tree through the parent, ancestor and sub-post
 * accessors. They link to other entities by relation type, returned either as ids or as entity
 * objects, with overloads that also take an entity class.
 */
package modules.regman.iface;

import common.name.Name;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.impl.EntityImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.wrap.PostWrapper;

public interface Post extends Entity {

    Name getName();

    Form<? extends PostWrapper> getForm();

    PostWrapper wrap();

    Setting getValue(Enum field);

    Setting getValue(String field);

    PostRevision getLastRevision();

    PostRevision getLastRevisionFast();

    PostRevision getLastApprovedRevision();

    List<PostRevision> getRevisions();

    PostRevision createRevision(Revision.Action action);

    boolean isChanged(Enum field);

    boolean isChanged(String field);

    Date getRegistrationDate();

    int getFormId();

    Post getParent();

    int getParentId();

    boolean isAncestor();

    Post getAncestor();

    void setParent(Post parent);

    int getRank();

    int getAncestorId();

    List<Post> getSubPosts(Form<?> form);

    void setTestMode(boolean testMode);

    boolean isTestMode();

    <T extends MoneyImpl> T getMoneyWithClass(Class<T> moneyClass);

    /**
     * Returns only ids for the relation type, while the getEntities overloads return entity
     * objects; the overloads with a class argument take an EntityImpl subtype.
     */
    List<Integer> getEntityIds(PostImpl.RelationTypes relationType);

    List<Integer> getEntityIds(PostImpl.RelationTypes relationType, Class<? extends EntityImpl> entityClass);

    <T extends Entity> List<T> getEntities(PostImpl.RelationTypes relationType);

    <T extends EntityImpl> List<T> getEntities(PostImpl.RelationTypes relationType, Class<T> entityClass);

    boolean actionMatches(Revision.Action action);

}
