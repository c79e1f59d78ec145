/*
 * A form that hangs under a parent form through the parentId column and reuses FormImpl's revision
 * handling. It resolves its top-level form by walking parents and, by default, offers no form
 * parts or tasks.
 */
package modules.regman.impl.forms;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.SubForm;
import modules.regman.wrap.PostWrapper;

@EntityTable("regman.forms")
abstract public class SubFormImpl<W extends PostWrapper, P extends Form>
		extends FormImpl<W> implements SubForm<W, P> {

	public static Query SQL = new Query(SubFormImpl.class, 0,
			"SELECT * FROM regman.entityView_subForms WHERE id = %d\n");

	public static Query findByParent = new Query(SubFormImpl.class, 1,
			"SELECT * FROM regman.entityView_subForms WHERE parentFormId = %d\n");

	private int parentId;

	public SubFormImpl(DataSet rs) {
		super(rs);
		parentId = rs.getInt("parentId");
	}

	@Override
	public Form<?> getAncestorForm() {
		Form p = getParentForm();
		while (p instanceof SubForm)
			p = ((SubForm) p).getParentForm();
		return p;
	}

	@Override
	@SuppressWarnings("unchecked")
	public P getParentForm() {
		// Loads the parent through FormImpl.SQL each call; the unchecked cast trusts the stored
		// parent to be a P.
		return (P) FormImpl.SQL.getEntity(parentId);
	}

	@Override
	public void setParentForm(Form<?> form) {
		parentId = form.getId();
		set("regman.forms", "parentId", parentId);
	}

	public Name getPostName(Post post) {
		return new CompositeName();
	}

	@Override
	public List<Enum> getAvailiableFormParts() {
		return new ArrayList<Enum>();
	}

	@Override
	public List<Enum> getAvailiableFormTasks() {
		return new ArrayList<Enum>();
	}

	@Override
	public Enum parseFormPart(String name) {
		return null;
	}

	@Override
	public Enum parseFormTask(String name) {
		return null;
	}

}
