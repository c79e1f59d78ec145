/*
 * Implements the database-backed form entity, whose content lives in a chain of XML revisions:
 * each edit either rewrites the newest revision or, once that revision is approved, opens a new
 * pending one. Revision, subform, post and payment lookups go through static Query objects,
 * several of them cached under form or post taints. Parsed revision XML is held in a shared
 * Document cache, and single attribute values are held in a second cache that reads from the
 * first. initFormCache must run before serialize or any setting is used. A static allowPending
 * flag, shared by every form, decides whether unapproved revisions are visible.
 */
package modules.regman.impl.forms;

import com.google.common.base.Function;

import common.FieldObject;
import common.cache.CacheKey;
import common.cache.CacheKeyCacheLoader;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.CupIdCacheKeyCache;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Filter;
import db.Query;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.FormRevision;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.SubForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.FormRevisionImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.list.FormPartList;
import modules.regman.impl.list.FormTaskList;
import modules.regman.wrap.PostWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@EntityTable("regman.forms")
abstract public class FormImpl<W extends PostWrapper> extends EntityImpl
		implements Form<W> {

	private static final long serialVersionUID = 6363306570366401038L;

	/**
	 * Newest revision by creation date; the second argument is allowPending rendered as "true" or
	 * "false", substituted into the status filter.
	 */
	@Cached(Taints.form_id)
	@CachedId(0)
	private static final Query getLastRevision = new Query(
			FormImpl.class,
			0,
			"SELECT * FROM regman.entityView_formRevisions\n"
					+ "\tWHERE formId = %d\t\tAND (status = 'APPROVED' OR '%s')\n"
					+ "\tORDER BY creationDate DESC\n" + "\tLIMIT 1\n");

	/**
	 * Same as getLastRevision, but limited to revisions created before a point given in epoch
	 * milliseconds (date.getTime()).
	 */
	@Cached(Taints.form_id)
	@CachedId(0)
	private static final Query getLastRevisionBeforeDate = new Query(
			FormImpl.class,
			873465,
			"SELECT * FROM regman.entityView_formRevisions\n"
					+ "\tWHERE formId = %d\t\tAND (status = 'APPROVED' OR '%s') AND creationDate < %d\n"
					+ "\tORDER BY creationDate DESC\n" + "\tLIMIT 1\n");

	public static final Query SQL = new Query(FormImpl.class, 9987561,
			"SELECT * FROM regman.view_forms WHERE id = %d");
	private static final Query getSubForms = new Query(FormImpl.class, 2,
			"SELECT * FROM regman.view_forms WHERE parentId = %d");
	public static Query findSubForm = new Query(FormImpl.class, 3,
			"SELECT * FROM regman.view_forms WHERE parentId = %d AND class = %d\n");
	@Filter("class=%d")
	public static Query findSubFormHashed = new Query(FormImpl.class, 4,
			"SELECT * FROM regman.view_forms WHERE parentId = %d");
	public static final Query getTopForms = new Query(FormImpl.class, 5,
			"SELECT * FROM regman.view_forms WHERE parentId IS NULL");

	public static <T extends Form> List<T> getFormsByClass(
			Class<? extends T> clazz) {
		return (List<T>) getClassForms.getEntities(Form.class, clazz);
	}

	public static <T extends Form> T getFormByClass(Class<? extends T> clazz) {
		return (T) getClassForms.getEntity(clazz);
	}

	public static <T extends Form> List<T> getFormsByClass(
			Class<? extends T> clazz, Cup cup, SubCup subcup) {
		// Matches on the subcup's sport rather than the subcup itself, so forms in any subcup of
		// that sport within the cup's editions are returned, newest id first.
		return (List<T>) getClassFormsByCup.getEntities(Form.class, clazz, cup, subcup
				.getSport());
	}

	public final static Query getClassForms = new Query(FormImpl.class, 6,
			"SELECT * FROM regman.view_forms WHERE class = %d");
	@Taint(Taints.post_formId)
	@TaintId(0)
	public final static Query createPost = new Query(FormImpl.class, 7,
			"SELECT regman.createPost([uid], %d) AS postId");

	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query getFormPosts = new Query(
			FormImpl.class,
			8,
			"SELECT * FROM regman.entityView_posts WHERE formId = %d ORDER BY rank ASC");

	@Cached({ Taints.post_formId, Taints.payment })
	@CachedId({ 0, -1 })
	private static final Query getFormPayments = new Query(FormImpl.class, 9,
			"SELECT p.* FROM regman.entityView_payments AS p, "
					+ "\t\tregman.posts WHERE p.postId = posts.id "
					+ "\t\t\t\t\t\t\tAND posts.formId = %d"
					+ "\t\t\t\tORDER BY payDate ASC");

	@Cached(Taints.form_id)
	@CachedId(0)
	private static final Query getFirstRevision = new Query(
			FormImpl.class,
			10,
			"SELECT * FROM regman.entityView_formRevisions\n"
					+ "\tWHERE formId = %d\t\tAND (status = 'APPROVED' OR '%s')\n"
					+ "\tORDER BY creationDate ASC\n" + "\tLIMIT 1\n");

	public final static Query getClassFormsByCup = new Query(
			FormImpl.class,
			11,
			"SELECT * FROM regman.view_forms WHERE class = %d AND editionId IN "
					+ "\t(SELECT id FROM cm.editions WHERE cupId = %d) AND "
					+ "\tsubcupId IN (SELECT id FROM cm.subcups WHERE sportId = %d) ORDER BY id DESC ");
	/**
	 * Post counts per form id, shared by all forms and threads; filled lazily by hasManyPosts or
	 * directly by logPostCount.
	 */
	private static final Map<Integer, Integer> postCounts = Collections
			.synchronizedMap(new HashMap<Integer, Integer>());
	/**
	 * Global switch read by every revision query below; while false, only APPROVED revisions are
	 * found.
	 */
	private static boolean allowPending;

	public static void allowPending(boolean allow) {
		allowPending = allow;
		Logga.Debug("Form", "Allowpending = " + allow);
	}

	public static boolean pendingAllowed() {
		return allowPending;
	}

	/**
	 * A count is only queried when the current context reads in bulk; otherwise an unknown form
	 * reports false and nothing is cached, so a later bulk call still queries. Example: a cached
	 * count of 2500 gives true, 2000 gives false.
	 */
	public static boolean hasManyPosts(int formId) {
		if (!postCounts.containsKey(formId)) {
			if (Context.getContext().readInBulk()) {
				int count = getPostCounts.getIntValue(formId);
				postCounts.put(formId, count);
				return postCounts.get(formId) > 2000;
			}
			return false;
		}
		return postCounts.get(formId) > 2000;
	}

	public static boolean hasManyPosts(Form form) {
		return hasManyPosts(form.getId());
	}

	public static void logPostCount(int formId, int count) {
		postCounts.put(formId, Integer.valueOf(count));
	}

	private String name;

	@Cached(Taints.post_formId)
	@CachedId(0)
	public final static Query getPostCounts = new Query(FormImpl.class, 12,
			"SELECT count(*) FROM regman.posts WHERE formId = %d");

	private int ancestorId;

	/**
	 * Reads only name and ancestorId here; everything else comes from EntityImpl.
	 */
	public FormImpl(DataSet rs) {
		super(rs);

		name = rs.getString("name");
		ancestorId = rs.getInt("ancestorId");
	}

	@Override
	public void init() {
		// Recurses depth-first, so every form in the subform tree is initialised.
		for (Form f : getSubForms())
			f.init();
	}

	@Override
	public void setName(String string) {
		set("regman.forms", "name", string);
	}

	/**
	 * Serialises the DOM through an identity Transformer and compares the text with the newest
	 * revision's XML, so unchanged content writes nothing. An approved revision is left intact and
	 * a new PENDING revision with action EDIT is created; any other status is overwritten in
	 * place. Transformer failures are printed and swallowed, so the caller gets no signal that
	 * nothing was stored.
	 */
	@Override
	public void setXML(org.w3c.dom.Document document) {

		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(sw));

			String oldXml = getLastRevision().getXML();
			String newXml = sw.toString();

			if (oldXml.equals(newXml))
				return;

			if (getLastRevision().getStatus().equals(Revision.Status.APPROVED)) {
				FormRevision fr = EntityFactory.construct(
						FormRevisionImpl.class, this, newXml,
						Revision.Action.EDIT);
				fr.setStatus(Revision.Status.PENDING);
			} else
				getLastRevision().setXML(sw.toString());

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Form<?> getAncestorForm() {
		return this;
	}

	private Document _serialize() {
		// Returns the shared cached Document of the newest revision, never a copy; formCache is
		// null until initFormCache has run.
		return formCache.get(getLastRevision());
	}

	@Override
	public Document serialize() {
		// Deep clone, so callers may mutate the result without touching the cached instance.
		return (Document) _serialize().cloneNode(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T serializeSync(Function<Document, T> func) {
		Document d = _serialize();
		synchronized (d) {
			return func.apply(d);
		}
	}

	/**
	 * Uses the newest revision before date, so the result follows allowPending as well.
	 */
	private Document _serialize(Date date) {
		return formCache.get(getLastRevisionBefore(date));
	}

	@Override
	public Document serialize(Date date) {
		return (Document) _serialize(date).cloneNode(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T serializeSync(Date date, Function<Document, T> func) {
		Document d = _serialize(date);
		synchronized (d) {
			return func.apply(d);
		}
	}

	/**
	 * The stored function creates the post and returns its id, which is then loaded through
	 * PostImpl.SQL and wrapped; null if the function returns no row. The createPost query taints
	 * post_formId, which invalidates cached getFormPosts and getPostCounts results.
	 */
	@Override
	public W createPost() {
		DataSet ds = createPost.runQuery(this);

		if (ds.next()) {
			int postId = ds.getInt("postId");
			Post post = PostImpl.SQL.getEntity(postId);
			return wrap(post);
		}

		return null;
	}

	/**
	 * Uses the earliest visible revision, so the date depends on allowPending.
	 */
	@Override
	public Date getCreationDate() {
		FormRevision revision = getFirstRevision.getEntity(this,
				new Boolean(allowPending).toString());

		return revision.getCreationDate();
	}

	/**
	 * Published means at least one revision is visible under the current allowPending setting.
	 */
	@Override
	public boolean isPublished() {
		FormRevision revision = getLastRevision.getEntity(this,
				new Boolean(allowPending).toString());

		return revision != null;
	}

	/**
	 * With allowPending off, a form without an approved revision is an error. With it on, a
	 * skeleton revision (empty FormParts and FormTasks under a Form element carrying this id) is
	 * constructed with action ADD and status EDITING, so each call made while no revision exists
	 * constructs another one.
	 */
	@Override
	public FormRevision getLastRevision() {
		FormRevision revision = getLastRevision.getEntity(this, new Boolean(
				allowPending).toString());
		if (revision == null && !allowPending)
			throw new RuntimeException("AJABAJA! formId = " + id);

		if (revision == null) {
			revision = EntityFactory.construct(FormRevisionImpl.class, this,
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
							+ "<Form id=\"" + id + "\">" + " <FormParts/>"
							+ " <FormTasks/>" + " </Form>", Revision.Action.ADD);
			revision.setStatus(Revision.Status.EDITING);
		}

		return revision;
	}

	/*
	 * Latest revision created before the given date; revisions that are not
	 * approved count only while pending revisions are allowed.
	 */
	public FormRevision getLastRevisionBefore(Date date) {
		FormRevision revision = getLastRevisionBeforeDate.getEntity(this,
				new Boolean(allowPending).toString(), date.getTime());

		return revision;
	}

	@Override
	public Name getName() {
		return new NameImpl("name", name);
	}

	@Override
	public List<SubForm> getSubForms() {
		return getSubForms.getEntities(SubForm.class, this);
	}

	@Override
	public <T extends SubFormImpl> T getSubForm(Class<T> formClass) {
		return findSubFormHashed.getEntity(EntityFactory
				.lookupClassId(formClass), this);
	}

	/**
	 * A newly constructed subform gets its parent and simple class name first, then an APPROVED
	 * revision holding an empty Form element, so it is visible immediately regardless of
	 * allowPending. The subform must exist before the revision is built, because its id goes into
	 * the XML.
	 */
	@Override
	public <F extends SubFormImpl> F getSubForm(Class<F> c, boolean create) {
		F subForm = getSubForm(c);
		if (subForm == null && create) {
			subForm = EntityFactory.construct(c);
			Logga.Debug("SubForm", "SubForm created! Id = " + subForm.getId());
			subForm.setParentForm(this);
			subForm.setName(c.getSimpleName());
			FormRevision rev = EntityFactory.construct(FormRevisionImpl.class,
					subForm, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> "
							+ "<Form id=\"" + subForm.getId() + "\" ></Form>",
					Revision.Action.ADD);
			rev.setStatus(Revision.Status.APPROVED);
		}

		return subForm;
	}

	@Override
	public PostCollection<W> getFormPosts() {
		List<Post> posts = getFormPosts.getEntities(Post.class, this);
		return new PostCollection<W>(posts);
	}

	@Override
	public List<Enum> getFormParts() {
		return new FormPartList(this);
	}

	@Override
	public List<Enum> getFormTasks() {
		return new FormTaskList(this);
	}

	@Override
	public boolean isFormTask(Enum e) {
		return getAvailiableFormTasks().contains(e);
	}

	@Override
	public boolean containsFormTask(String enumName) {
		// Unknown names depend on what parseFormTask returns; SubFormImpl returns null here.
		return containsAny(parseFormTask(enumName));
	}

	@Override
	public boolean containsFormPart(String enumName) {
		return containsAny(parseFormPart(enumName));
	}

	@Override
	public boolean isFormPart(Enum e) {
		return getAvailiableFormParts().contains(e);
	}

	/**
	 * New means the newest revision is still EDITING, which is the state getLastRevision gives a
	 * skeleton revision.
	 */
	@Override
	public boolean isNew() {
		FormRevision revision = getLastRevision();
		return revision.getStatus() == Revision.Status.EDITING;
	}

	/**
	 * True if this form or any subform, at any depth, has a PENDING newest revision.
	 */
	@Override
	public boolean isRevised() {
		FormRevision revision = getLastRevision();
		if (revision.getStatus() == Revision.Status.PENDING)
			return true;
		for (Form f : getSubForms())
			if (f.isRevised())
				return true;
		return false;
	}

	/**
	 * Approval runs validate first and throws with its message when it is non-null; the status is
	 * then applied to this form's newest revision and recursively to every subform, each of which
	 * validates itself again.
	 */
	@Override
	public void setStatus(Revision.Status status) {
		if (status == Revision.Status.APPROVED) {
			String validateStatus = validate();

			if (validateStatus != null)
				throw new RuntimeException(
						"Not valid form cannot be published! Reason: "
								+ validateStatus);
		}

		getLastRevision().setStatus(status);
		for (Form f : getSubForms())
			f.setStatus(status);
	}

	/**
	 * Only a PENDING newest revision is removed, exposing the previous one; EDITING or APPROVED
	 * revisions stay, and subforms are handled recursively.
	 */
	@Override
	public void undoChanges() {
		if (getLastRevision().getStatus() == Revision.Status.PENDING)
			getLastRevision().remove();
		for (Form f : getSubForms())
			f.undoChanges();
	}

	/**
	 * Cache key for a single attribute lookup: the revision plus the element tag and attribute
	 * names.
	 */
	private static class FormCacheKey extends FieldObject {

		private FormRevision form;
		private String tagName, attrName;

		public FormCacheKey(FormRevision form, String tagName, String attrName) {
			this.form = form;
			this.tagName = tagName;
			this.attrName = attrName;
		}
	}

	private static CupIdCacheKeyCache<FormRevision, Document> formCache;
	private static CupIdCacheKeyCache<FormCacheKey, String> formValueCache;

	/**
	 * Runs once; later calls see the caches already set and do nothing. Both caches tag each entry
	 * with the form_id key of the revision's form, the same taint the revision queries are cached
	 * under, and both are registered with CacheManager at database priority.
	 */
	public static void initFormCache() {
		if (formCache == null) {
			formCache = new CupIdCacheKeyCache<FormRevision, Document>(
					new CacheKeyCacheLoader<FormRevision, Document>() {

						@Override
						public List<CacheKey> getCacheKeys(FormRevision key) {
							return Collections.singletonList(new CacheKey(
									Taints.form_id, new int[] { key.getForm()
											.getId() }));
						}

						@Override
						public Document load(FormRevision key) throws Exception {
							// A load failure is printed and cached as null, so callers of
							// _serialize then receive null.
							try {
								Document d = key.getDatabaseXML();
								return d;
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
						}
					});
			formValueCache = new CupIdCacheKeyCache<FormCacheKey, String>(
					new CacheKeyCacheLoader<FormCacheKey, String>() {

						@Override
						public List<CacheKey> getCacheKeys(FormCacheKey key) {
							return Collections.singletonList(new CacheKey(
									Taints.form_id,
									new int[] { key.form.getForm().getId() }));
						}

						@Override
						public String load(FormCacheKey key) throws Exception {
							try {
								Document d = formCache.get(key.form);
								// DOM Documents are not thread-safe, so the shared cached instance
								// is locked while it is read, as serializeSync does.
								synchronized (d) {
									NodeList nl = d
											.getElementsByTagName(key.tagName);
									// Only the first element with the tag is used; a missing tag
									// or any failure yields "", as does a missing attribute.
									if (nl.getLength() == 0)
										return "";
									return ((Element) nl.item(0))
											.getAttribute(key.attrName);
								}
							} catch (Exception e) {
								e.printStackTrace();
								return "";
							}
						}

					});
			CacheManager.me().register(formCache,
					CacheManager.CacheListenerPriorities.database);
			CacheManager.me().register(formValueCache,
					CacheManager.CacheListenerPriorities.database);
		}
	}

	@Override
	public Setting getSetting(final String tagName, final String attrName) {
		return getSetting(getLastRevision(), tagName, attrName);
	}

	public Setting getValueSetting(final String tagName, final String attrName) {
		return getSetting(tagName, attrName);
	}

	/**
	 * Shorthand for attributes on the Settings element.
	 */
	public Setting getValueSetting(final String attrName) {
		return getSetting("Settings", attrName);
	}

	public Setting getSetting(final Date lastChanged, final String tagName,
			final String attrName) {
		// A null date means the newest revision; otherwise the newest revision created before that
		// date.
		if (lastChanged == null)
			return getSetting(getLastRevision(), tagName, attrName);
		return getSetting(getLastRevisionBefore(lastChanged), tagName, attrName);
	}

	/**
	 * Reads are bound to the given revision through formValueCache, but writes always edit a clone
	 * of the newest revision and go through setXML, so a setting bound to an older revision writes
	 * into the current one.
	 */
	private Setting getSetting(final FormRevision revision,
			final String tagName, final String attrName) {
		return new AbstractSettingImpl() {

			@Override
			protected String doGet() {
				return formValueCache.get(new FormCacheKey(revision, tagName,
						attrName));
			}

			@Override
			protected void doSet(String value) {
				try {
					Document d = serialize();
					NodeList nl = d.getElementsByTagName(tagName);
					// A missing tag is created as a direct child of the root element before the
					// attribute is set.
					if (nl.getLength() == 0) {
						Element e = d.createElement(tagName);
						d.getDocumentElement().appendChild(e);
						e.setAttribute(attrName, value);
					} else
						((Element) nl.item(0)).setAttribute(attrName, value);
					setXML(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public String validate() {
		return null;
	}

	@Override
	public boolean containsAny(Enum... parts) {
		for (Enum e : parts)
			if (getFormParts().contains(e) || getFormTasks().contains(e))
				return true;
		return false;
	}

	@Override
	public boolean containsAll(Enum... parts) {
		for (Enum e : parts)
			if (!getFormParts().contains(e) && !getFormTasks().contains(e))
				return false;
		return true;
	}

	@Override
	public List<Payment> getPayments() {
		return getFormPayments.getEntities(Payment.class, this);
	}
}
