/*
 * Represents the time sub form of a referee registration, stored in regman.forms, whose posts are
 * wrapped as LocalRefereeTimePostWrapper. Besides a notes setting, it keeps a list of edition days
 * as XML elements. Each day is written as its edition id and day index. It is read back by loading
 * that edition and finding the day with the same index.
 */
package modules.regman.impl.forms.referee;

import common.Util;

import db.DataSet;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionImpl;
import modules.regman.iface.Form;
import modules.regman.iface.LocalRefereeTimeForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.list.FormList;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@EntityTable("regman.forms")
public class LocalRefereeTimeFormImpl extends SubFormImpl<LocalRefereeTimePostWrapper, LocalRefereeSubFormImpl> implements LocalRefereeTimeForm {

	/**
	 * A FormList of edition days whose parse and serialize use the same two attributes, editionId
	 * and index, so a written day reads back to the day with that index.
	 */
	private static class EditionDayList extends FormList<EditionDay> {
		public EditionDayList(Form form, String tagName) {
			super(form, tagName);
		}

		@Override
		protected EditionDay parse(Form form, Element element) {
			final String id = element.getAttribute("editionId");
			final int index = Util.toInt(element.getAttribute("index"));
			
			// The edition id goes through Integer.parseInt, so a non-numeric editionId throws
			// NumberFormatException, while the index goes through Util.toInt.
			final Edition e = EditionImpl.SQL.getEntity(Integer.parseInt(id));
			// A linear search over the edition's days; if no day has the stored index, the element
			// parses to null.
			for(final EditionDay ed : e.getEditionDays())
				if(ed.getIndex() == index)
					return ed;
			return null;
		}
		
		@Override
		protected Node serialize(EditionDay day, Document d) {
			// The element takes the list's tag name, and both ids are turned into strings by
			// concatenation.
			final Element node = d.createElement(tagName);
			node.setAttribute("editionId", day.getEdition().getId()+"");
			node.setAttribute("index", day.getIndex()+"");
			return node;
		}
	}
	
	public LocalRefereeTimeFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LocalRefereeTimePostWrapper wrap(Post post) {
		return new LocalRefereeTimePostWrapper(post);
	}

	/**
	 * A new list is built on every call over the "Days" tag of this form.
	 */
	@Override
	public FormList<EditionDay> getEditionDays() {
		return new EditionDayList(this, "Days");
	}

	@Override
	public Setting letRefereesEditTimeNotes() {
		return getSetting("General", "letRefereesEditTimeNotes");
	}
}
