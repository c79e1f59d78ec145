/*
 * Stores one saved XML snapshot of a form, linked by formId, and finds the snapshot saved just
 * before it. When a new revision's XML equals the previous one, setXML removes that revision
 * instead of storing it, which keeps consecutive duplicates out of the history. Cache taints key
 * changes, removals and creations on the form id, while fetches use the general form taint.
 */
package modules.regman.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.regman.iface.Form;
import modules.regman.iface.FormRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.FormImpl;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Taint(Taints.form)
@Cached(Taints.form)
@EntityTable("regman.formRevisions")
public class FormRevisionImpl extends RevisionImpl implements FormRevision {

	/**
	 * Finds the latest other revision of the same form created strictly earlier than this one; a
	 * revision with the same creation time does not count as previous.
	 */
	@Cached({Taints.form_id})
	@CachedId(1)
	private static Query previous = new Query(FormRevisionImpl.class, 1,
			"SELECT fr_prev.* FROM regman.entityView_formRevisions AS fr_prev,\n" +
			"\t\t\t\t\tregman.entityView_formRevisions AS fr_this\n" +
			"\t\tWHERE fr_this.id = %d AND\n" +
			"\t\t\t  fr_this.id != fr_prev.id AND\n" +
			"\t\t\t  fr_this.formId = fr_prev.formId AND\n" +
			"\t\t\t  fr_prev.creationDate < fr_this.creationDate \n" +
			"\t\tORDER BY fr_prev.creationDate DESC LIMIT 1\n" +
			"\t\t\t \n");

	private String xml;
	private int formId;

	public FormRevisionImpl(DataSet rs) {
		super(rs);
		xml = rs.getString("xml");
		formId = rs.getInt("formId");
	}

	@Override
	public Document getDatabaseXML() throws ParserConfigurationException, SAXException, IOException {
		return Util.parse(new InputSource(new StringReader(xml)));
	}

	@Override
	public void setXML(String xml) {
		/* avoid storing redundant revisions */
		FormRevision prev = previous();
		// xml must not be null here, because equals is called on it.
		if (prev != null && xml.equals(prev.getXML())) {
			remove();
		} else {
			this.xml = xml;
			set("regman.formRevisions", "xml", xml);
		}
	}

	@Override
	public String getXML() {
		return xml;
	}

	@Override
	public Form getForm() {
		return (Form) FormImpl.SQL.getEntity(formId);
	}

	@Override
	public FormRevision previous() {
		return (FormRevision) previous.getEntity(this, formId);
	}

	/**
	 * Written to regman.revisions rather than regman.formRevisions, since status is inherited from
	 * the base revision.
	 */
	@Override
	public void setStatus(Revision.Status status) {
		this.status = status.toString();
		set("regman.revisions", "status", status.toString());
	}

	/**
	 * A change to any column invalidates caches for this revision's form id, whichever column it
	 * was.
	 */
	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		return new CacheKey[] { new CacheKey(Taints.form_id, new int[] { formId }) };
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		return new CacheKey[] { new CacheKey(Taints.form_id, new int[] { formId }) };
	}

	/**
	 * Takes formId from the first create parameter, accepting an entity or a number; any other
	 * value gives 0.
	 */
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int formId = 0;
		Object form = parameters.get(0);
		if (form instanceof Entity) {
			formId = ((Entity) form).getId();
		} else if (form instanceof Number) {
			formId = ((Number) form).intValue();
		}

		return new CacheKey[] { new CacheKey(Taints.form_id, new int[] { formId }) };
	}

	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		return new CacheKey[] { new CacheKey(Taints.form) };
	}
}
