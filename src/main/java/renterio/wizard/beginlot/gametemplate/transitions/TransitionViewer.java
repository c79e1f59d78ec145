/*
 * Shows the shared transition list grouped into one section per source and target stage pair. Each
 * section has a header, column titles, one StageLinkControl per transition and an add button.
 * setInput stores the list and builds the sections. refresh sorts the list in place and rebuilds
 * every child from scratch, and the row controls call it after each change, so the list is the
 * only state that survives a rebuild.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import common.T;
import common.Tuple;
import common.Util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;

public class TransitionViewer extends ColumnGrid {

	private List<TransitionTemplate> transitions;

	public TransitionViewer(Composite parent, int type) {
		super(parent, type);
		setPack(false);

	}

	public void setInput(List<TransitionTemplate> transitions) {
		this.transitions = transitions;
		refresh();
	}

	/**
	 * Collects the stage pairs to show in first-seen order: first each source and target pair used
	 * by a transition, then a pair from the first stage seen to each other stage. For transitions
	 * A to B and B to C, the stages are A, B and C, and the extra loop adds A to C.
	 */
	public Set<Tuple<StageTemplate, StageTemplate>> getLinks() {
		Set<Tuple<StageTemplate, StageTemplate>> stages = new LinkedHashSet<Tuple<StageTemplate, StageTemplate>>();
		Set<StageTemplate> _stages = new LinkedHashSet<StageTemplate>();
		for (TransitionTemplate transition : transitions) {
			stages.add(Tuple.create(transition.source, transition.target));
			_stages.add(transition.source);
			_stages.add(transition.target);
		}
		// With no transitions there are no stages, so refresh builds no sections.
		if (!_stages.isEmpty()) {
			StageTemplate st1 = _stages.iterator().next();
			for (StageTemplate st2 : _stages) {
				if (!Util.equals(st1, st2))
					stages.add(Tuple.create(st1, st2));
			}
		}
		return stages;
	}

	public void refresh() {
		// Sorting uses TransitionTemplate's natural order and reorders the shared list itself, so
		// row numbers follow that order.
		Collections.sort(transitions);
		// Every child is disposed before rebuilding, so rows from an earlier refresh, including
		// any unsaved draft row, are gone afterwards.
		for (Control c : getChildren())
			c.dispose();
		for (final Tuple<StageTemplate, StageTemplate> s : getLinks()) {
			final StageTemplate source = s.getFirst();
			final StageTemplate target = s.getSecond();
			final ColumnGrid c = createControl(ColumnGrid.class, SWT.NONE,
					false);
			c.removeSpacing();
			c.setPack(false);
			CLabel label = c.createControl(CLabel.class, SWT.CENTER, true);
			GridData data = (GridData) label.getLayoutData();
			data.heightHint = 20;
			GUI.setBold(label);
			label.setText(T.T("Övergångar från X till Y:", source.name,
					target.name));
			final RowGrid rg = c.createControl(RowGrid.class, SWT.NONE, false);
			rg.createControl(Label.class, SWT.NONE, true);
			rg.createControl(Label.class, SWT.NONE, false, 10);
			rg.createControl(Label.class, SWT.CENTER, false, 95).setText(
					T.T("Grupptyp:"));
			rg.createControl(Label.class, SWT.CENTER, false, 95).setText(
					T.T("Gruppstorlek:"));
			rg.createControl(Label.class, SWT.CENTER, false, 95).setText(
					T.T("Platser:"));
			rg.createControl(Label.class, SWT.NONE, false, 110);
			rg.createControl(Label.class, SWT.NONE, true);
			int index = 0;
			for (TransitionTemplate link : transitions) {
				// Stages are matched by reference here; index numbers the matching rows from 0
				// within this section.
				if (source == link.source && target == link.target) {
					StageLinkControl slc = c.createControl(
							StageLinkControl.class, SWT.NONE, false);
					slc.setStageLink(this, transitions, link);
					slc.setIndex(index);
					index++;
				}
			}
			// Captured so that a draft row is numbered after the section's existing rows.
			final int newIndex = index;
			final RowGrid rg2 = c
					.createControl(RowGrid.class, SWT.NONE, false);
			rg2.createControl(Label.class, SWT.NONE, true);
			rg2.createControl(Label.class, SWT.NONE, false, 319);
			rg2.removeMargins();
			Button button = rg2.createControl(Button.class, SWT.NONE, false,
					110);
			button.setText(T.T("Lägg till..."));
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					TransitionTemplate tt = new TransitionTemplate();
					// The draft copies the type of the first transition in the sorted list; size
					// and place are not set here.
					tt.type = transitions.get(0).type;
					tt.source = s.getFirst();
					tt.target = s.getSecond();
					// The add row is removed and replaced by the draft row, and c.layout places
					// the new row without a full refresh.
					rg2.dispose();
					NewStageLinkControl slc = c.createControl(
							NewStageLinkControl.class, SWT.NONE, false);
					slc.setStageLink(TransitionViewer.this, transitions, tt);
					slc.setIndex(newIndex);
					c.layout();
				}
			});
			rg2.createControl(Label.class, SWT.NONE, true);
		}
		pack();
		getParent().layout();
		layout();
	}
}
