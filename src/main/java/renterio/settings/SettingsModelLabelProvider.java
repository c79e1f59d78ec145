/*
 * Labels viewer elements. A collection of selected templates is summarized against all current
 * templates of one or two models; anything else falls back to NameableLabelProvider. The summary
 * is the none text, the all text, a form naming or counting the unselected rest when most are
 * selected, or a count or list of the selected otherwise.
 */
package renterio.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;

import renterio.providers.label.NameableLabelProvider;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class SettingsModelLabelProvider<T extends ObjectTemplate> extends NameableLabelProvider {

	private ObjectTemplateModel<? extends T> model1;
	private ObjectTemplateModel<? extends T> model2;
	/**
	 * Both constructors overwrite these defaults with their arguments.
	 */
	private String allString = common.T.T("Alla");
	private String noneString = common.T.T("Inga");

	public SettingsModelLabelProvider(ObjectTemplateModel<? extends T> model, StructuredViewer viewer, String allString, String noneString) {
		super("", viewer);
		this.model1 = model;
		this.allString = allString;
		this.noneString = noneString;
	}

	public SettingsModelLabelProvider(ObjectTemplateModel<? extends T> model1, ObjectTemplateModel<? extends T> model2, StructuredViewer viewer, String allString, String noneString) {
		super("", viewer);
		this.model1 = model1;
		this.model2 = model2;
		this.allString = allString;
		this.noneString = noneString;
	}

	/* (non-Javadoc)
	 * @see renterio.providers.label.NameableLabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object object) {

		if (object instanceof Collection<?>) {

			List<T> all = new ArrayList<T>(model1.getCurrent(true));
			if (model2 != null)
				all.addAll(model2.getCurrent(true));
			
			// The collection is cast to a List, so it must be one.
			List<T> selected = new ArrayList<T>((List<T>) object);
			
			if (selected.isEmpty())
				return noneString;
			
			if (selected.containsAll(all))
				return allString;
			
			// This uses integer division. With 10 templates and 7 selected, 5 < 7 and 7 > 2, so
			// the 3 unselected are named; above 4 unselected only their count appears. With 3 of
			// 10 selected the 3 names are listed.
			if (all.size() / 2 < selected.size() && selected.size() > 2) {

				all.removeAll(selected);
				
				if (all.size() > 4)
					return common.T.T("Alla utom X st", all.size());
				else
					return common.T.T("Alla utom X", common.T.and(all));
				
			} else {
				
				if (selected.size() > 7)
					return common.T.T("X st utav Y", selected.size(), all.size());
				else
					return common.T.and(selected);
			}
		}

		else
			return super.getText(object);
	}
}
