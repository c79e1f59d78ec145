package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;

/**
 * This class is a comp. The layout consits of two sides, one "short" one with some buttons,
 * and one larger one. That one could represnt scrolling table for instance. <br />  
 * Each panel is scrolled independantly of the other one. This class is to be used
 * rather than a normal {@link SashForm} when you want to provide scrolling to either of the panes. 
 */
public abstract class SashControl extends SashForm{

	private org.eclipse.swt.custom.ScrolledComposite[] scomps = new org.eclipse.swt.custom.ScrolledComposite[2];
	private Composite[] comps = new Composite[2];
	
	/**
	 * <pre>
	 * +--------+--------+
	 * |  SC1   |  SC2   |
	 * +--------+--------+
	 * </pre>
	 * @param parent
	 * @param type SWT horizontal or vertical constants. Note that {@link SashForm}.VERTICAL means horizontally, like the sash is horizontal.
	 * @param sc1Scroller
	 * @param sc2Scroller
	 */
	public SashControl(Composite parent, int type, int sc1Scroller, int sc2Scroller) {
		super(parent, type | SWT.HORIZONTAL);
		
		// Each resize recomputes the panes' minimum sizes, which decide when each pane shows
		// scrollbars.
		addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent event) {
				updateScrollbars();
			}
			
			@Override
			public void controlMoved(ControlEvent event) {
				//nothing ,
			}
		});
		
		// Set before the panes are created, so the sash between them is 12 pixels wide.
		SASH_WIDTH = 12;
		scomps[0] = new org.eclipse.swt.custom.ScrolledComposite(this, sc1Scroller);
		scomps[0].setExpandHorizontal(true);
		scomps[0].setExpandVertical(true);
		// The panel must be created with the given scrolled pane as its parent, since setContent
		// expects a child of that pane.
		comps[0] = createButtonPanel(scomps[0]);
		scomps[0].setContent(comps[0]);
		
		scomps[1] = new org.eclipse.swt.custom.ScrolledComposite(this, sc2Scroller);
		scomps[1].setExpandHorizontal(true);
		scomps[1].setExpandVertical(true);
		comps[1] = createBodyPanel(scomps[1]);
		scomps[1].setContent(comps[1]);
		
		// One weight per pane. With 500 pixels available, the button pane gets 100 and the body
		// gets 400.
		setWeights(new int[] { 1, 4 });
		
		refresh();
	}
	
	/**
	 * Override this method to create the upper/left control. The parameter is another control 
	 * which is used for scrolling. You can use your favorite method of packing controls in there.
	 * @see SashControl
	 * @see RowGrid
	 * @param parent
	 * @return the upper/left control
	 */
	protected abstract Composite createButtonPanel(Composite parent);
	
	/**
	 * Override this method to create the lower/right control. The parameter is another control 
	 * which is used for scrolling. You can use your favorite method of packing controls in there.
	 * @see SashControl
	 * @see RowGrid
	 * @param parent
	 * @return the lower/right control
	 */
	protected abstract Composite createBodyPanel(Composite parent);
	
	/**
	 * Call this after the panels' contents change so the minimum sizes and the layout catch up.
	 */
	public final void refresh(){
		updateScrollbars();
		layout();
	}

	private void updateScrollbars() {
		for (int i = 0; i < scomps.length; i++) {
			scomps[i].setMinSize(comps[i].computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}
	
	
}
