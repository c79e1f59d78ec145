/*
 * Second page of the RFID install flow, where the user checks which arenas get phones and whether
 * results are entered goal by goal. Both action buttons start disabled and are enabled once either
 * radio button is selected, so a live or final-only choice always exists before moving on. The
 * print button sends a label report to a printer and then switches to the pairing page; the other
 * button switches directly. Both paths pass the checked arenas and the live radio state to the
 * parent's showSelect. setSelectionHandler must run before the page is used, since it fills the
 * arena list and sets the handler the print action reads.
 */
package renterio.result.rfid;

import common.T;
import common.Util;
import common.log.Logga;
import common.name.Format;
import common.sort.Weight;
import common.tree.TreeNode;

import java.awt.print.PrinterException;
import java.util.Arrays;
import java.util.List;

import modules.cup.wrap.MatchCache;
import modules.print.PrintReport;
import modules.print.ReportPrinterPrinter;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

class ArenaComposite extends ColumnGrid {

	private CheckboxCombo arenaCombo;
	private Button live;
	private SelectionHandler sh;
	private RfidManagerComposite parent;
	private Button notLive;

	public ArenaComposite(Composite parent, int style){
		super(parent, style);
		// The cast requires the parent to be an RfidManagerComposite; any other parent throws
		// ClassCastException here, and every navigation call below goes through this field.
		this.parent = (RfidManagerComposite) parent;
		CLabel label = createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);	
		label.setText(T.T("Välj spelplaner"));
		
		Group group = createControl(Group.class, 0, false);
		group.setText(T.T("1. Välj spelplatser:"));
		InputGrid ig = group.createBody(InputGrid.class, 0);

		arenaCombo = ig.createInputViewer(T.T("Spelplaner"), 
				CheckboxCombo.class, 0);

		group = createControl(Group.class, 0, false);
		group.setText(T.T("2. Ska turneringen mata in mål för mål:"));
		ig = group.createBody(InputGrid.class, 0);
		// Neither radio starts selected, and selecting either one enables both action buttons
		// below.
		live = ig.createInputControl("", Button.class, SWT.RADIO);
		live.setText(T.T("Mata in mål-för-mål"));
		notLive = ig.createInputControl("", Button.class, SWT.RADIO);
		notLive.setText(T.T("Mata bara in slutresultat"));

		group = createControl(Group.class, 0, false);
		group.setText(T.T("3. Skriv ut etiketter eller gå vidare:"));
		RowGrid rg = group.createBody(RowGrid.class, 0);
		final Button b1 = rg.createControl(Button.class, 0, false);
		b1.setEnabled(false);
		b1.setText(T.T("Skriv ut etiketter och påbörja installation"));
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try{
					PrintReport report = new PrintReport("templates/arenas_labels.xslt");
					// Only the checked arenas are used, and this list later sets the order in
					// which phones are paired.
					List<Arena> arenas = Util.convertList(Arrays.asList(arenaCombo.getCheckedElements()));
					Format formats = sh.getCup().getFormats();
					String format = formats.format("<*'arena_simple'*>");
					// Each arena adds two identical label nodes, and two Reserv nodes follow the
					// loop, so three checked arenas give 3*2+2 = 8 labels.
					for(Arena a : arenas){
						TreeNode node = new TreeNode(T.T("Arena"));
						node.setAttribute("name", a.getName().format(format));
						report.addPrintData(node);
						node = new TreeNode(T.T("Arena"));
						node.setAttribute("name", a.getName().format(format));
						report.addPrintData(node);
					}
					
					TreeNode node = new TreeNode(T.T("Arena"));
					node.setAttribute("name", T.T("Reserv"));
					report.addPrintData(node);
					node = new TreeNode(T.T("Arena"));
					node.setAttribute("name", T.T("Reserv"));
					report.addPrintData(node);
					

					ReportPrinterPrinter printer = new ReportPrinterPrinter(T.T("Cupmanager-utskrift"));
					printer.print(report);
					
					// The page switch happens only after print returns without a PrinterException;
					// on failure the error is logged and the user stays on this page.
					ArenaComposite.this.parent.showSelect(arenas, live.getSelection());

				}catch(PrinterException e){
					Logga.Crash(e);
				}


			}
		});

		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T(" eller "));
		
		final Button b2 = rg.createControl(Button.class, 0, false);
		b2.setEnabled(false);
		b2.setText(T.T("Påbörja installation utan att skriva ut"));
		b2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Same hand-off as the print path, without building or printing a report.
				List<Arena> arenas = Util.convertList(Arrays.asList(arenaCombo.getCheckedElements()));
				ArenaComposite.this.parent.showSelect(arenas, live.getSelection());
			}
		});

		live.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				b1.setEnabled(true);
				b2.setEnabled(true);
			}
		});

		notLive.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				b1.setEnabled(true);
				b2.setEnabled(true);
			}
		});
		rg.createControl(CLabel.class, SWT.NONE, true);
		Hyperlink back = rg.createControl(Hyperlink.class, SWT.NONE, false);
		GUI.makeLinky(back);
		back.setText(T.T("Backa"));
		back.addHyperlinkListener(new HyperlinkAdapter(){
			@Override
			public void linkActivated(HyperlinkEvent event) {
				ArenaComposite.this.parent.showStart();				
			}
		});

		
	}
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		
		// Arenas are loaded through ArenaImpl.byCupAndEdition for the cup and edition given as
		// input further down.
		arenaCombo.setContentProvider(new EntityProvider<Arena>(Arena.class, ArenaImpl.byCupAndEdition));
		arenaCombo.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("<*'arena_simple'*>", arenaCombo,
						sh) {
					public String getText(Object object) {
						String s = super.getText(object);
						// For a null element only the base text is returned; otherwise the arena's
						// cached match count for the current edition is appended, so an arena with
						// 5 matches reads as its name followed by (5 matcher).
						if (object != null) {
							Arena a = (Arena) object;
							int size = MatchCache.me().getArenaMatches(a.getId(),sh.getEdition().getId()).size();
							s += " (" + size + " matcher)";
						}
						return s;
					}
				}, arenaCombo, T.T("Alla spelplatser")));
		arenaCombo.addSelectionChangedListener(new SelectionChangedListener<Arena>(){
			public void selectionChanged(Arena object) {
				
			}			
		});
		
		arenaCombo.setSorter(new AsyncSorter() {
			public Weight getWeight(Object object) {
				Arena a = (Arena) object;

				// The weight is built from the arena's name text, its parent index and its own
				// index.
				return new Weight(a.getName().get("name"),a.getParentIndex(), a.getIndex());
			}
		});
		
		// The input array carries the cup and edition that the content provider reads; all arenas
		// then start checked, so proceeding without changes uses every arena.
		arenaCombo.setInput(new Object[] { sh.getCup(), sh.getEdition() });
		arenaCombo.setAllChecked(true);

	}

}
