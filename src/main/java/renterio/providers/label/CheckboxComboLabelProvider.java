/*
 * Builds the text shown for a CheckboxCombo selection. When getText receives a collection of
 * selected items, it compares them with the full list of choices, taken from a set list or else
 * from the viewer. It then returns the all string, an all-except phrase, a count phrase or the
 * joined item labels, depending on how many items are selected and on the two limits. A single
 * item gets its text from the wrapped provider.
 */
package renterio.providers.label;

import common.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;

import renterio.CheckboxCombo;

public class CheckboxComboLabelProvider extends StandardLabelProvider {

	private ILabelProvider provider;
	private Comparator<Object> comparator;
	private ILabelProvider comboTextProvider;
	private List<? extends Object> allObjects;
	private CheckboxCombo viewer;
	protected String allString;

	/**
	 * topLimit caps how many unselected items are named before the text switches to a count, and
	 * bottomLimit does the same for selected items; zero turns either cap off.
	 */
	private int topLimit = 4;
	private int bottomLimit = 7;

	public CheckboxComboLabelProvider(ILabelProvider provider, List<? extends Object> allObjects, String allString) {
		this.allObjects = allObjects;
		this.provider = provider;
		this.comboTextProvider = provider;
		this.allString = allString;
	}

	public CheckboxComboLabelProvider(ILabelProvider provider,
			CheckboxCombo v, String allString) {
		this.allString = allString;
		this.provider = provider;
		this.comboTextProvider = provider;
		this.viewer = v;
	}

	public CheckboxComboLabelProvider(ILabelProvider provider, Object[] allObjects, String allString) {
		this.allObjects = Arrays.asList(allObjects);
		this.provider = provider;
		this.comboTextProvider = provider;
		this.allString = allString;
	}

	public CheckboxComboLabelProvider(ILabelProvider provider) {
		this.provider = provider;
		this.comboTextProvider = provider;
	}

	public void setLimits(int l1, int l2) {
		this.topLimit = l1;
		this.bottomLimit = l2;
	}

	public void setComboTextProvider(ILabelProvider provider) {
		this.comboTextProvider = provider;
	}

	private List<? extends Object> getAllObjects() {
		if (allObjects != null)
			return allObjects;
		if (viewer != null)
			return viewer.getAllElements();
		return null;
	}

	@SuppressWarnings("unchecked")
	public String getText(Object object) {
		if (object instanceof Collection) {
			// The collection must be a List. It is copied so that the sort in join does not
			// reorder the caller's list.
			List<Object> selected = new ArrayList<Object>((List<Object>)object);
			List<? extends Object> allObjects = getAllObjects();
			if (allObjects == null)
				return join(selected);
			// containsAll also returns allString when the selection holds extra items, and when
			// the choice list is empty.
			if (selected.containsAll(allObjects))
				return allString;
			return getSomeString(selected, allObjects);
		}
		else {
			return provider.getText(object);
		}
	}

	protected String getSomeString(List<Object> selected,
			List<? extends Object> allObjects) {
		// Example: with 10 choices and 7 selected, 7 > 5 and 10 >= 4, so the 3 unselected items
		// are named with the all-except text (3 is not above topLimit 4). With 3 of 10 selected,
		// the else branch joins the 3 names, since 3 is not above bottomLimit 7.
		if (selected.size() > allObjects.size() / 2 && allObjects.size() >= 4) {
			List<Object> all = new ArrayList<Object>(allObjects);
			all.removeAll(selected);
			if (all.size() > topLimit && topLimit != 0)
				return T.T("Alla utom X st", all.size());
			else
				return T.T("Alla utom X", join(all));
		}
		else {
			if (selected.size() > bottomLimit && bottomLimit != 0)
				return T.T("X st utav Y", selected.size(), allObjects.size());
			else
				return join(selected);
		}
	}

	private String join(List<Object> list) {

		// The sort works in place on the list that is passed in.
		if (comparator != null)
			Collections.sort(list, comparator);
		List<String> labels = new ArrayList<String>();
		for (Object o : list){
			labels.add(comboTextProvider.getText(o));
		}

		return T.and(labels);
	}

	public void setComparator(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

	public void setAllObjects(List<? extends Object> all) {
		allObjects = all;
	}

	@Override
	public Color getForeground(Object element) {
		// Only the foreground color is forwarded, and only when the wrapped provider implements
		// IColorProvider; otherwise the result is null.
		if (provider instanceof IColorProvider)
			return ((IColorProvider)provider).getForeground(element);
		return null;
	}

}
