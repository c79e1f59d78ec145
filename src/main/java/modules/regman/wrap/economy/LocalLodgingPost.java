/*
 * A Post that stands in for a lodging booking whose person count has changed but is not yet
 * committed. It either sits over an existing booking post (first constructor) or is built from a
 * form, team and lodging alternative that have no post yet (second constructor). The Persons field
 * always reports the new count. Most other reads go to the wrapped post when there is one, and
 * otherwise fall back to empty lists, null settings or defaults; revision calls and setParent
 * throw. getMoneyWithClass prices the booking on a LocalMoneyWrapper, so the cost of the new count
 * can be worked out before anything is committed.
 */
package modules.regman.wrap.economy;

import common.name.Name;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.EntityImpl;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import common.Util;

/**
 * This class is a temporary Post implementation, which tracks a potential lodging booking, which
 * has not yet been committed.
 *
 */
public class LocalLodgingPost implements Post {
    /**
     * Existing booking post. It stays null with the second constructor, and every delegating
     * method checks it to choose between delegating and a local fallback.
     */
    private Post post;
    /**
     * Either the existing post's id or a value derived from the team post and the alternative. For
     * example, team post 40 and alternative 7 give -47.
     */
    private int id;
    /**
     * Only read when post is null, to answer relation queries for LodgingAlternative.
     */
    private LodgingAlternative lodgingAlternative;
    /**
     * Person count reported through the Persons field instead of any stored value.
     */
    private int newCount;
    /**
     * Team sub-post that parent, ancestor and, for new bookings, rank are taken from.
     */
    private TeamSubPostWrapper tspw;
    private LodgingSubFormImpl form;

    /**
     * Wraps an existing booking, so post, id, parent, form and alternative are all copied from the
     * wrapper's current state.
     */
    public LocalLodgingPost(LodgingSubPostWrapper pw, int newCount) {
        this.post = pw.getPost();
        this.id = this.post.getId();
        this.tspw = pw.getParent();
        this.form = pw.getForm();
        this.lodgingAlternative = pw.getLodgingAlternative();
        this.newCount = newCount;
    }

    /**
     * New booking with no stored post; post stays null, so methods that need it fall back or
     * throw.
     */
    public LocalLodgingPost(LodgingSubFormImpl form, TeamSubPostWrapper tspw, LodgingAlternative la,
            int newCount) {
        this.tspw = tspw;
        this.id = -tspw.getPost().getId() - la.getId();
        this.lodgingAlternative = la;
        this.newCount = newCount;
        this.form = form;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public boolean equals(Entity e) {
        // Equality looks only at ids, so a local post equals the stored post it wraps.
        return e.getId() == this.getId();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove local lodging post");
    }

    @Override
    public Setting getSetting(String name) {
        return null;
    }

    @Override
    public Setting getSetting(Enum e) {
        return null;
    }

    /**
     * The name is obtained by wrapping this object again, so the wrapper sees the overridden
     * Persons value.
     */
    @Override
    public Name getName() {
        return wrap().getName();
    }

    @Override
    public Form<? extends PostWrapper> getForm() {
        return this.form;
    }

    @Override
    public PostWrapper wrap() {
        // Builds a new wrapper on each call, over this local post rather than the stored one.
        return new LodgingSubPostWrapper(this);
    }

    @Override
    public Setting getValue(Enum key) {
        return getValue(key.name());
    }

    @Override
    public Setting getValue(String key) {
        // Persons is checked before delegation, so newCount wins even when a stored post exists.
        // For example, newCount 3 makes doGet return "3".
        if (key.equals(LodgingSubFormImpl.LodgingFields.Persons.name())) {
            return new AbstractSettingImpl() {
                @Override
                protected void doSet(String value) {
                    throw new UnsupportedOperationException(
                            "Cannot set field Persons on local lodging post");
                }

                @Override
                protected String doGet() {
                    return "" + newCount;
                }
            };
        } else if (this.post != null) {
            return this.post.getValue(key);
        } else {
            // With no stored post, every other field reads as null, and any attempt to set it
            // throws.
            return new AbstractSettingImpl() {
                @Override
                protected void doSet(String value) {
                    throw new UnsupportedOperationException(
                            "Cannot set values on local lodging post");
                }

                @Override
                protected String doGet() {
                    return null;
                }
            };
        }
    }

    /**
     * All revision access needs a stored post; a new local booking has no revision history.
     */
    @Override
    public PostRevision getLastRevision() {
        if (this.post != null) {
            return this.post.getLastRevision();
        } else {
            throw new UnsupportedOperationException("Cannot create revision on local lodging post");
        }
    }

    @Override
    public PostRevision getLastRevisionFast() {
        if (this.post != null) {
            return this.post.getLastRevisionFast();
        } else {
            throw new UnsupportedOperationException("Cannot use revisions from local lodging post");
        }
    }

    @Override
    public PostRevision getLastApprovedRevision() {
        if (this.post != null) {
            return this.post.getLastApprovedRevision();
        } else {
            throw new UnsupportedOperationException("Cannot use revisions from local lodging post");
        }
    }

    @Override
    public List<PostRevision> getRevisions() {
        if (this.post != null) {
            return this.post.getRevisions();
        } else {
            throw new UnsupportedOperationException("Cannot use revisions from local lodging post");
        }
    }

    @Override
    public PostRevision createRevision(Revision.Action action) {
        if (this.post != null) {
            return this.post.createRevision(action);
        } else {
            throw new UnsupportedOperationException("Cannot use revisions from local lodging post");
        }
    }

    /**
     * With no stored post, every field counts as changed because no stored value exists to compare
     * with.
     */
    @Override
    public boolean isChanged(Enum key) {
        if (this.post != null) {
            return this.post.isChanged(key);
        } else {
            return true;
        }
    }

    @Override
    public boolean isChanged(String key) {
        if (this.post != null) {
            return this.post.isChanged(key);
        } else {
            return true;
        }
    }

    @Override
    public Date getRegistrationDate() {
        // A new booking gets the current time, and each call creates a fresh Date.
        if (this.post != null) {
            return this.post.getRegistrationDate();
        } else {
            return new Date();
        }
    }

    @Override
    public int getFormId() {
        return this.form.getId();
    }

    @Override
    public Post getParent() {
        // The parent is the team sub-post's post, even when a stored post exists with its own
        // parent.
        return this.tspw.getPost();
    }

    @Override
    public int getParentId() {
        return getParent().getId();
    }

    @Override
    public boolean isAncestor() {
        // Compares the ancestor found two levels up with this object through Util.equals.
        return Util.equals(getAncestor(), this);
    }

    /**
     * Two levels up: the team sub-post's parent post.
     */
    @Override
    public Post getAncestor() {
        return this.tspw.getParent().getPost();
    }

    @Override
    public void setParent(Post post) {
        if (this.post != null) {
            this.post.setParent(post);
        } else {
            throw new UnsupportedOperationException("Cannot set parent of local lodging post");
        }
    }

    @Override
    public int getRank() {
        // A new booking takes its rank from the number of lodgings the team currently has. For
        // example, two existing lodgings give rank 2.
        if (this.post != null) {
            return this.post.getRank();
        } else {
            return this.tspw.getLodgings().size();
        }
    }

    @Override
    public int getAncestorId() {
        return getAncestor().getId();
    }

    @Override
    public List<Post> getSubPosts(Form<?> subForm) {
        if (this.post != null) {
            return this.post.getSubPosts(subForm);
        } else {
            return new ArrayList();
        }
    }

    @Override
    public void setTestMode(boolean testMode) {
        throw new UnsupportedOperationException("Cannot set test mode on local lodging post");
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public <T extends MoneyImpl> T getMoneyWithClass(Class<T> moneyClass) {
        // Only the exact MoneyImpl class takes this path; subclasses are delegated or get null.
        // The wrapper built over this post makes LodgingMoneyWrapper.update read newCount as the
        // person count. A stored money keeps its id and context inside the LocalMoneyWrapper,
        // while a new booking gets a fresh one.
        if (moneyClass == MoneyImpl.class) {
            LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(this);
            if (this.post != null) {
                MoneyImpl m = this.post.getMoneyWithClass(moneyClass);
                LocalMoneyWrapper lm = new LocalMoneyWrapper(this, m);
                LodgingMoneyWrapper.update(lspw, lm, null);
                // noinspection unchecked
                return (T) lm;
            } else {
                LocalMoneyWrapper lm = new LocalMoneyWrapper(this);
                LodgingMoneyWrapper.update(lspw, lm, null);
                // noinspection unchecked
                return (T) lm;
            }
        } else {
            // Other money classes come from the stored post, or are null for a new booking.
            if (this.post != null) {
                return this.post.getMoneyWithClass(moneyClass);
            } else {
                return null;
            }
        }
    }

    @Override
    public List<Integer> getEntityIds(PostImpl.RelationTypes type) {
        if (this.post != null) {
            return this.post.getEntityIds(type);
        } else {
            // Without a stored post, only the LodgingAlternative relation is answered, with a new
            // one-element list holding the booked alternative's id.
            if (type == PostImpl.RelationTypes.LodgingAlternative) {
                List<Integer> ints = new ArrayList<>();
                ints.add(lodgingAlternative.getId());
                return ints;
            } else {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public List<Integer> getEntityIds(PostImpl.RelationTypes type, Class<? extends EntityImpl> c) {
        if (this.post != null) {
            return this.post.getEntityIds(type, c);
        } else {
            // Also requires the class to be exactly LodgingAlternativeImpl before the alternative
            // id is returned.
            if (type == PostImpl.RelationTypes.LodgingAlternative && c == LodgingAlternativeImpl.class) {
                List<Integer> ints = new ArrayList<>();
                ints.add(lodgingAlternative.getId());
                return ints;
            } else {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public <T extends Entity> List<T> getEntities(PostImpl.RelationTypes type) {
        if (this.post != null) {
            return this.post.getEntities(type);
        } else {
            // The stored alternative is cast to the caller's type without a check, and the list is
            // fresh on each call.
            if (type == PostImpl.RelationTypes.LodgingAlternative) {
                List<T> ints = new ArrayList<>();
                // noinspection unchecked
                ints.add((T) this.lodgingAlternative);
                return ints;
            } else {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public <T extends EntityImpl> List<T> getEntities(PostImpl.RelationTypes type, Class<T> clazz) {
        if (this.post != null) {
            return this.post.getEntities(type, clazz);
        } else {
            if (type == PostImpl.RelationTypes.LodgingAlternative && clazz == LodgingAlternativeImpl.class) {
                List<T> ints = new ArrayList<>();
                // noinspection unchecked
                ints.add((T) this.lodgingAlternative);
                return ints;
            } else {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public boolean actionMatches(Revision.Action action) {
        // Always reports an ADD action, whatever the revisions of any wrapped post say.
        return action == Revision.Action.ADD;
    }

}
