/*
 * Hosts the three RFID install pages in a StackLayout and shows one at a time, starting with the
 * start page. The pages navigate by calling back into showStart, showArena and showSelect.
 */
package renterio.result.rfid;

import java.util.List;

import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionHandler;

public class RfidManagerComposite extends Composite {

	private StackLayout layout;
	
	private StartComposite start;
	private ArenaComposite arena;
	private SelectComposite select;
	private SelectionHandler sh;
	
	public RfidManagerComposite(Composite parent, int style){
		super(parent, style);
		layout = new StackLayout();
		start = new StartComposite(this, SWT.NONE);
		// Each page casts its parent to this class, so they must be created with this as parent.
		arena = new ArenaComposite(this, SWT.NONE);
		select = new SelectComposite(this, SWT.NONE);
		layout.topControl = start;
		setLayout(layout);
	}
	
	/**
	 * Only the start and arena pages get the handler; the select page receives the edition through
	 * showSelect.
	 */
	public void setSelectionHandler(SelectionHandler sh){
		this.sh = sh;
		arena.setSelectionHandler(sh);
		start.setSelectionHandler(sh);
	}

	public void showStart() {
		layout.topControl = start;
		// A new topControl only takes effect once layout() runs.
		layout();
	}
	
	public void showSelect(List<Arena> arenas, boolean live) {
		select.setInput(sh.getEdition(), arenas, live);
		layout.topControl = select;
		layout();
	}
	
	public void showArena() {
		layout.topControl = arena;
		layout();
	}
}
