/*
 * Builds the editing row for a transition already in the shared list: a number label, read-only
 * combos for group type, group size and places, and a remove button. setStageLink binds the row to
 * its viewer, the list and the transition. After that, any combo change writes straight into the
 * transition and rebuilds the whole viewer. The rebuild disposes this row and creates a fresh one
 * whose filters and labels reflect the new values, which is why those are set up only once per
 * row.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import common.T;

import java.util.List;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.RowGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.util.GUI;
import renterio.wizard.beginlot.TransitionTemplate;

public class StageLinkControl extends RowGrid {

	private TransitionTemplate link;
	private List<TransitionTemplate> transitions;
	private Label index;
	private ComboViewer groupType, groupSize, position;
	private Button remove;
	private TransitionViewer viewer;

	private class SelectionChangedListener implements
			ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// All three values are read on every change, so the transition always matches the
			// combos, even when only one of them moved.
			link.size = (Integer) GUI.getSelection(groupSize);
			link.rank = (Integer) GUI.getSelection(position);
			link.type = (TransitionType) GUI.getSelection(groupType);
			// The refresh re-sorts the list and recreates every row, so this control is disposed
			// by this call and must not be used afterwards.
			viewer.refresh();
		}

	}

	public StageLinkControl(Composite parent, int type) {
		super(parent, type);
		setPack(false);
		removeMargins();
		createControl(Label.class, SWT.NONE, true);
		index = createControl(Label.class, SWT.RIGHT, false, 10);
		GridData data = (GridData) index.getLayoutData();
		data.verticalIndent = 3;
		groupType = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		groupType.setContentProvider(new ArrayContentProvider());
		groupType.setLabelProvider(new GroupTypeLabelProvider());
		groupSize = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		groupSize.setContentProvider(new NumberContentProvider());
		groupSize.setLabelProvider(new SizeLabelProvider());
		position = createViewer(ComboViewer.class, SWT.READ_ONLY, false, 70);
		position.setContentProvider(new NumberContentProvider());
		remove = createControl(Button.class, SWT.NONE, false, 110);
		remove.setText(T.T("Ta bort"));
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// List.remove drops the first element equal to the link; the rebuild then makes
				// its row disappear.
				transitions.remove(link);
				viewer.refresh();
			}
		});
		createControl(Label.class, SWT.NONE, true);
		groupSize.setInput(new Object[] { 0, 30 });
		position.setInput(new Object[] { 0, 30 });
		groupType.setInput(TransitionType.values());
	}

	public void setStageLink(TransitionViewer viewer,
			List<TransitionTemplate> transitions, TransitionTemplate link) {
		this.transitions = transitions;
		this.link = link;
		this.viewer = viewer;

		// Selections are set before the listeners are added, so setting up the row neither writes
		// into the transition nor triggers a rebuild.
		groupType.setSelection(new StructuredSelection(link.type));
		groupSize.setSelection(new StructuredSelection(link.size));
		position.setSelection(new StructuredSelection(link.rank));

		// The link itself is in the list, but each filter lets the link's own current value
		// through before scanning, so the link never hides its own choice.
		TypeFilter typeFilter = new TypeFilter(transitions);
		typeFilter.setGroupSize(link.size);
		typeFilter.setPosition(link.rank);
		typeFilter.setGroupType(link.type);
		typeFilter.setSource(link.source);
		groupType.addFilter(typeFilter);
		PositionFilter positionFilter = new PositionFilter(transitions);
		positionFilter.setGroupSize(link.size);
		positionFilter.setGroupType(link.type);
		positionFilter.setPosition(link.rank);
		positionFilter.setSource(link.source);
		position.addFilter(positionFilter);
		SizeFilter sizeFilter = new SizeFilter(transitions);
		sizeFilter.setGroupType(link.type);
		sizeFilter.setPosition(link.rank);
		sizeFilter.setGroupSize(link.size);
		sizeFilter.setSource(link.source);
		groupSize.addFilter(sizeFilter);
		PositionLabelProvider lp = new PositionLabelProvider(transitions);
		lp.setTransition(link);
		position.setLabelProvider(lp);
		position.refresh();
		groupType.refresh();
		groupSize.refresh();
		groupType.addSelectionChangedListener(new SelectionChangedListener());
		groupSize.addSelectionChangedListener(new SelectionChangedListener());
		position.addSelectionChangedListener(new SelectionChangedListener());
		pack();
		layout();
	}

	public void setIndex(int index) {
		this.index.setText(index + ".");
		// The first row of each section cannot be removed, so a section that has rows always keeps
		// its first transition.
		if (index == 0)
			remove.setEnabled(false);
	}
}
