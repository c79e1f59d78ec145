/*
 * Keeps a mutable list of raw Post objects and presents them as wrappers of type W. It stores no
 * wrappers: each post is wrapped through its Form only when it is read. Forms are looked up
 * through a cache keyed by form id. Collections derived by where, without, sorted and filter
 * receive the same cache map as their source, so a form fetched once is reused across all of them.
 * where and without take string criteria such as "pending" or "!approved". These are parsed into
 * operator and negation pairs and tested against each wrapped post.
 */
package modules.regman.collection;

import com.google.common.base.Predicate;

import common.Util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class PostCollection<W extends PostWrapper> extends AbstractCollection<W> implements Iterable<W>, Serializable {
    private static final long serialVersionUID = 3272592476439131579L;
    /**
     * Form id to Form, filled lazily by getForm and assigned by reference to derived collections,
     * so one map and its lock can serve several collections.
     */
    private Map<Integer, Form<W>> formCache = new HashMap<Integer, Form<W>>();

    /**
     * The backing list; getList returns it directly, so changes made through that list change this
     * collection.
     */
    private List<Post> posts;

    /**
     * One parsed criterion; yes is false when the input began with '!', and toString renders it
     * back, e.g. "!pending".
     */
    private static class PostCriteria {
        public Operators operator;
        public boolean yes;

        @Override
        public String toString() {
            return (yes ? "" : "!") + operator;
        }
    }

    /**
     * parse lowercases its input before valueOf, so only these lowercase constants can match;
     * manifested/manifest and removed/remove are aliases that share a case in meets.
     */
    private enum Operators {
        manifested, manifest,
        removed, remove,
        add,
        edit,
        erased,
        editing,
        pending, approved,
        standby,
        empty
        ;
    }

    /**
     * A leading '!' sets yes to false and is skipped; the rest is lowercased and resolved with
     * valueOf, e.g. "!Pending" gives yes=false, operator pending. An unknown name makes valueOf
     * throw IllegalArgumentException, and an empty string makes charAt(0) throw.
     */
    private static PostCriteria parse(String string) {
        PostCriteria c = new PostCriteria();
        c.yes = string.charAt(0) != '!';
        c.operator = Operators.valueOf(string.toLowerCase().substring(c.yes ? 0 : 1));
        return c;
    }

    /**
     * PostCriteria does not override equals or hashCode, so repeated strings stay as separate
     * entries and each is checked.
     */
    private static Set<PostCriteria> parse(String[] strings) {
        Set<PostCriteria> set = new HashSet<PostCriteria>();
        for (String s : strings)
            set.add(parse(s));
        return set;
    }

    public PostCollection(List<? extends Post> posts) {
        this.posts = Util.convertList(posts);
    }
    public PostCollection() {
        posts = new ArrayList<Post>();
    }
    /**
     * Copies the post list into a new ArrayList but not the form cache, which starts empty here.
     */
    @SuppressWarnings("unchecked")
    public PostCollection(PostCollection<W> postList) {
        posts = new ArrayList<Post>(postList.posts);
    }
    /**
     * A null wrapper yields an empty collection.
     */
    @SuppressWarnings("unchecked")
    public PostCollection(W postWrapper) {
        posts = new ArrayList<Post>();
        if (postWrapper != null)
            posts.add(postWrapper.getPost());
    }

    /**
     * Wraps the post through its form and tests the wrapper. standby is true only for a
     * TeamSubPostWrapper that reports standby. empty is true for every wrapper that is not a
     * RootPostWrapper. Every current constant has a case, so default applies only to a constant
     * without one.
     */
    private boolean meets(Post post, Operators operator) {
        Form<W> form = getForm(post);
        switch (operator) {
        case add:
            return form.wrap(post).actionMatches(Revision.Action.ADD);
        case approved:
            return form.wrap(post).statusMatches(Revision.Status.APPROVED);
        case edit:
            return form.wrap(post).actionMatches(Revision.Action.EDIT);
        case editing:
            return form.wrap(post).statusMatches(Revision.Status.EDITING);
        case manifest:
        case manifested:
            return form.wrap(post).isManifested();
        case pending:
            return form.wrap(post).statusMatches(Revision.Status.PENDING);
        case removed:
        case remove:
            return form.wrap(post).actionMatches(Revision.Action.REMOVE);
        case standby:
            return (form.wrap(post) instanceof TeamSubPostWrapper) && ((TeamSubPostWrapper)form.wrap(post)).isStandby();
        case erased:
            return form.wrap(post).actionMatches(Revision.Action.ERASE);
        case empty:
            PostWrapper pw = form.wrap(post);
            if (pw instanceof RootPostWrapper)
                return ((RootPostWrapper)pw).isEmpty();
            else
                return true;
        default:
            return false;
        }
    }

    /**
     * Fetches post.getForm() once per form id and reuses it under the cache's lock; posts with the
     * same form id share the first Form stored.
     */
    @SuppressWarnings("unchecked")
    private Form<W> getForm(Post post) {
        synchronized (formCache) {
            if (!formCache.containsKey(post.getFormId()))
                formCache.put(post.getFormId(), (Form<W>) post.getForm());
            return formCache.get(post.getFormId());
        }
    }

    /**
     * The XOR rejects a post when a positive criterion is not met or a negated one is met. For
     * example, "!approved" on an approved post gives false ^ true = true, so the post is rejected.
     * An empty criteria set accepts every post.
     */
    private boolean acceptPost(Post post, Set<PostCriteria> set) {
        for (PostCriteria pc : set)
            if (pc.yes ^ meets(post, pc.operator))
                    return false;
        return true;
    }

    /**
     * Keeps posts meeting every criterion, e.g. where("pending", "!standby") keeps pending posts
     * that are not on standby.
     */
    public PostCollection<W> where(String... criterias) {
        Set<PostCriteria> set = parse(criterias);
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts)
            if (acceptPost(p, set))
                list.add(p);
        PostCollection<W> pc = new PostCollection<W>(list);
        pc.formCache = formCache;
        return pc;
    }

    /**
     * Complement of where. Only posts meeting all criteria are dropped, so without("pending",
     * "standby") still keeps a pending post that is not on standby.
     */
    public PostCollection<W> without(String... criterias) {
        Set<PostCriteria> set = parse(criterias);
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts)
            if (!acceptPost(p, set))
                list.add(p);
        PostCollection<W> pc = new PostCollection<W>(list);
        pc.formCache = formCache;
        return pc;
    }

    /**
     * Builds new wrappers on each call; changing the returned list does not affect posts.
     */
    public List<W> getWrappedList() {
        List<W> list = new ArrayList<W>();
        for (Post post : posts)
            list.add(getForm(post).wrap(post));
        return list;
    }

    @Override
    public int size() {
        return posts.size();
    }

    @Override
    public boolean isEmpty() {
        return posts.isEmpty();
    }

    /**
     * Returns null for an index at or past the end; a negative index reaches posts.get and throws.
     */
    public W get(int index) {
        if (index >= size())
            return null;
        Post post = posts.get(index);
        return getForm(post).wrap(post);
    }

    @Override
    public Iterator<W> iterator() {
        return getWrappedList().iterator();
    }

    public List<Post> getList() {
        return posts;
    }

    /**
     * Stores only the underlying post, not the wrapper.
     */
    @Override
    public boolean add(PostWrapper pw) {
        return posts.add(pw.getPost());
    }

    public void add(Post post) {
        posts.add(post);
    }

    /**
     * Passing this collection itself works: iteration runs over a snapshot, so its posts are
     * appended once more without a ConcurrentModificationException.
     */
    public void addAll(PostCollection<W> pc) {
        for (W w : pc)
            posts.add(w.getPost());
    }

    public void addAllPosts(Collection<Post> ps) {
        for (Post p : ps)
            posts.add(p);
    }

    /**
     * List.remove(Object) drops only the first equal occurrence for each element of ps.
     */
    public void removeAllPosts(Collection<Post> ps) {
        for (Post p : ps)
            posts.remove(p);
    }

    /**
     * Matches on the underlying post's equality, returning -1 when absent.
     */
    public int indexOf(W pw) {
        return posts.indexOf(pw.getPost());
    }

    public boolean contains(W pw) {
        return (indexOf(pw) > -1);
    }

    public void reverse() {
        Collections.reverse(posts);
    }

    public List<Post> asPosts() {
        List<Post> list = new ArrayList<Post>();
        for (W pw : this)
            list.add(pw.getPost());
        return list;
    }

    /**
     * Sorts a copy of the list, so this collection keeps its order. The comparator receives
     * freshly wrapped posts on every comparison.
     */
    public PostCollection<W> sorted(final Comparator<W> comparator) {
        List<Post> list = new ArrayList<Post>(posts);
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post o1, Post o2) {
                return comparator.compare(getForm(o1).wrap(o1), getForm(o2).wrap(o2));
            }
        });
        PostCollection<W> pc = new PostCollection<W>(list);
        pc.formCache = formCache;
        return pc;
    }

    /**
     * Keeps posts whose wrapper satisfies the Guava predicate; order is preserved.
     */
    public PostCollection<W> filter(Predicate<W> predicate) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts)
            if (predicate.apply(getForm(p).wrap(p)))
                list.add(p);
        PostCollection<W> pc = new PostCollection<W>(list);
        pc.formCache = formCache;
        return pc;
    }

    /**
     * Compares names rendered with the given format using String.compareTo, which is
     * case-sensitive and ordered by UTF-16 code unit.
     */
    public PostCollection<W> orderBy(final String format) {
        return sorted(new Comparator<W>() {
            @Override
            public int compare(W o1, W o2) {
                String v1 = o1.getName().format(format);
                String v2 = o2.getName().format(format);
                return v1.compareTo(v2);
            }
        });
    }
}
