/*
 * Resolves the referee cell of a match import into a list of Referee objects for the listener's
 * edition and subcup. getReferee splits the cell on commas and handles each token in turn: a
 * numeric id, a group reference starting with g or G, or an unknown token. Unresolved tokens leave
 * null placeholders, and one ChooseRefereesDialog fills them in order. modifyPersistantObjects
 * lets the user prune the saved referee mappings held on the cup.
 */
package renterio.regman.manager.imports;

import common.T;
import common.Util;
import common.imports.ImportMatchRefereeParserListener;
import common.imports.ImportObject;
import common.imports.XLSParser;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import renterio.SyncRunnable;

public class ImportMatchRefereeParserListenerImpl extends ImportMatchRefereeParserListener {
	
	public ImportMatchRefereeParserListenerImpl(Edition edition, SubCup subcup) {
		super(edition, subcup);
	}	
	
	/**
	 * Runs the resolution inside SyncRunnable and returns whatever start() yields. The result's
	 * save flag comes only from the dialog. Example: "12, g3, X, abc" gives referee 12, every
	 * referee of group 3, nothing for X, and a null slot for abc that the dialog fills.
	 */
	public ImportObject<ArrayList<Referee>> getReferee(final String _value) {
		return new SyncRunnable<ImportObject<ArrayList<Referee>>>() {
			
			public ImportObject<ArrayList<Referee>> run() {
				ArrayList<Referee> refs = new java.util.ArrayList<Referee>();
				
				// Each element of parts is trimmed before it is tested, so "12 , 13" gives the
				// tokens 12 and 13.
				String[] parts = _value.split(",");
				java.util.List<String> unknown = new java.util.ArrayList<String>();
				for (String s : parts) {
					s = s.trim();
					if (s.isEmpty()) {
						continue;
					} else if (s.equals("X")) {
						continue;
					} else if (s.startsWith("g") || s.startsWith("G")) {
						// For "g 3" the letter is dropped and the rest trimmed to "3". That
						// stripped form, not "g3", is what goes to the dialog if the group is
						// empty.
						s = s.substring(1).trim();
						final List<Referee> list = RefereeImpl.byGroupId(Util.toInt(s),edition,subcup);
						if (list.isEmpty()) {
							unknown.add(s);
							// The null placeholder keeps the position of the unresolved token so
							// the dialog's choice lands in the same slot.
							refs.add(null);
							continue;
						}
						refs.addAll(list);
						continue;
					}
					// Any other non-numeric token is treated as a name the user must map by hand.
					if (!Util.isNumeric(s)) {
						unknown.add(s);
						refs.add(null);
						continue;
					}
					Referee r = RefereeImpl.byId(s, edition, subcup);
					// A numeric token that matches no referee aborts the whole row instead of
					// prompting the user.
					if (r == null) {
						throw new RuntimeException(T.T("En rad har ett domarnummer som inte finns! (X)",s));
					}
					refs.add(r);
				}
				boolean save = false;
				
				// The dialog is shown at most once per cell, with every unknown token collected in
				// order.
				if (unknown.size() > 0) {
					ChooseRefereesDialog d = new ChooseRefereesDialog(null,edition,subcup,unknown);
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					List<Referee> _refs = d.getReferees();
					for (Referee _r : _refs) {
						// Each returned referee goes into the earliest remaining null. Dialog
						// order must therefore match the order of the unknown list.
						int idx = refs.indexOf(null);
						refs.set(idx, _r);
					}
					save = d.shouldSave();
				}
				
				return new ImportObject<ArrayList<Referee>>(refs,save);
			}
		}.start();
	}
	
	/**
	 * Nothing to do after parsing; failed rows are ignored here.
	 */
	public void done(List<Row> failedRows) {
		
	}
	
	public void modifyPersistantObjects(XLSParser parser) {
		Cup cup = edition.getCup();
		
		final ModifyPersistantObjectsDialog dialog = new ModifyPersistantObjectsDialog(null, parser, this);
		// Only the referee mappings stored under the cup's refereePositionKeys column are offered
		// for review.
		dialog.addObjectType("Domare:", cup, "refereePositionKeys");
		
		// Skips the dialog entirely when nothing has been saved yet.
		if (!dialog.hasPersistantObjects())
			return;
		
		new SyncRunnable<Object>() { public Object run() { // sync
			dialog.open();
			return null;
		}}.start();
		
	}
	@Override
	public void initSheet(Sheet sheet) {
		
	}
}
