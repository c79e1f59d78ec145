/*
 * Referee filter that keeps referees who are assigned to at least one match, in the filter's
 * edition and subcup, played at one of a chosen set of arenas. init opens a modal checkbox dialog
 * listing every arena of the edition, all checked at first, and copies the checked set back once
 * the dialog closes. accept then runs a counting query for each referee with that set, and
 * toString describes the choice as an "or" list of arena names.
 */
package renterio.schedulenew.bundle.referee.filters;

import static common.T.T;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.filter.MultiFilterImpl;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;

public class ArenasFilter extends MultiFilterImpl<Referee> implements InteractiveFilter {
	/**
	 * Joins matches to rounds, divisions, referee assignments and schedule entities, and counts
	 * those whose location is in the list. The placeholders are filled, in order, from the
	 * edition, subcup, referee and arena list passed in accept.
	 */
	@Cached({Taints.schedule,Taints.general,Taints.referee_refereeId})
	@CachedId({-1,-1,2})
	public final static Query getMatches = new Query(ArenasFilter.class,123799,"SELECT count(*) FROM cm.entityView_matches AS m, sched.scheduleEntities AS se, cm.rel_refereematches AS rm,\n" + 
			"\t\tcm.rounds AS r, cm.divisions AS d\n" + 
			"\tWHERE d.editionId = %d \n" + 
			"\t\tAND d.subCupId = %d \n" + 
			"\t\tAND r.divisionId = d.id \n" + 
			"\t\tAND m.roundId = r.id \n" + 
			"\t\tAND m.id = rm.matchId\n" + 
			"\t\tAND rm.refereeId = %d\n" + 
			"\t\tAND m.id = se.entityId \n" + 
			"       AND se.locationId IN (%s)");	
	/**
	 * The selection stays empty until init copies the dialog's choice into it.
	 */
	private List<Arena> arenas = new ArrayList<Arena>();
	private List<Arena> allArenas;
	private Edition edition;
	private SubCup subcup;
	
	public ArenasFilter(Edition e,SubCup subcup){
		this.allArenas = ArenaImpl.getAllByEdition(e);
		this.edition = e;
		this.subcup = subcup; 
	}
	@Override
	public String toString() {
		return T("Domare som dömer i X",T.or(Util.getNamedList(arenas, Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"))));
	}
	@Override
	public void init() {
		ArenasDialog dialog = new ArenasDialog(null);
		// Dialog.open blocks by default, so the checked list is read after the user closes the
		// dialog.
		dialog.open();
		this.arenas = dialog.arenas;		
	}
	private class ArenasDialog extends TitleAreaDialog {
		/**
		 * Starts as a copy of all arenas, matching the all-checked table, so closing without
		 * changes keeps every arena.
		 */
		public List<Arena> arenas = new ArrayList<Arena>(allArenas);
		public ArenasDialog(Shell shell) {
			super(shell != null ? shell : new Shell());
		}
		@Override
		protected Control createDialogArea(Composite parent) {		
			// grab both directions, fill horizontally, align to top
			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);		
			ColumnGrid column = new ColumnGrid(parent,SWT.NONE);
			column.setLayoutData(data);
			final CheckboxTableViewer countText = column.createViewer(CheckboxTableViewer.class, SWT.BORDER,false, 350);
			countText.setContentProvider(new ListContentProvider());
			countText.setLabelProvider(new NameableLabelProvider(Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"),countText));
			countText.setInput(allArenas);
			countText.getTable().getColumn(0).setWidth(300);
			countText.setAllChecked(true);
			countText.addCheckStateListener(new ICheckStateListener() {				
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// This assigns the dialog's own arenas field, which shadows the filter's; init
					// copies it across.
					arenas = Util.convertList(Arrays.asList(countText.getCheckedElements()));
				}
			});
			getShell().setText(T("Vilka spelplatser?"));
			setTitle(T("Välj vilka spelplatser"));
			setMessage(T("Vilka spelplatser skall användas för att filtrera fram domare?"));			
			return null;
		}
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL,true);		
		}
	}
	@Override
	public boolean accept(Referee t) {
		return getMatches.getIntValue(edition, subcup, t, arenas) > 0;
	}	
}
