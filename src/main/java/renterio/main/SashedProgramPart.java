/*
 * Base for program parts laid out as three side-by-side panes in a sash form: a button panel, a
 * body panel and an optional story panel. Each pane sits in its own scrolled composite. Subclasses
 * supply the button and body panels and may override the story panel and the updateScrollbars
 * hook. The story pane starts at weight zero and is shown or hidden by moving weight to and from
 * the body. Resizes of the form or either of the first two panels trigger the hook.
 */
package renterio.main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;

import renterio.ScrolledComposite;
import renterio.util.GUI;

public abstract class SashedProgramPart extends ProgramPart {

	private int buttonScrollType;
	private int bodyScrollType;
	
	/**
	 * Index 0 holds the button pane, 1 the body and 2 the story; these and form stay null until
	 * doCreateContent runs, which the methods below rely on.
	 */
	private ScrolledComposite[] scomps = new ScrolledComposite[3];
	private Composite[] comps = new Composite[3];
	private SashForm form;
	
	public SashedProgramPart(int buttonScrollType, int bodyScrollType) {
		super();
		this.bodyScrollType = bodyScrollType;
		this.buttonScrollType = buttonScrollType;
	}
	
	protected abstract Composite createButtonPanel(Composite parent);
	protected abstract Composite createBodyPanel(Composite parent);
	protected Composite createStoryPanel(Composite parent) {
		return new Composite(parent, SWT.NONE);
	}

	@Override
	protected final Composite doCreateContent(Composite parent) {
		this.form = new SashForm(parent, SWT.HORIZONTAL);
		this.form.SASH_WIDTH = 12;
		
		this.scomps[0] = new ScrolledComposite(this.form, this.buttonScrollType);
		this.comps[0] = createButtonPanel(this.scomps[0]);
		this.scomps[0].setContent(this.comps[0]);
		
		this.scomps[1] = new ScrolledComposite(this.form, this.bodyScrollType);
		this.comps[1] = createBodyPanel(this.scomps[1]);
		this.scomps[1].setContent(this.comps[1]);
		
		this.scomps[2] = new ScrolledComposite(this.form, SWT.V_SCROLL);
		this.comps[2] = createStoryPanel(this.scomps[2]);
		this.scomps[2].setContent(this.comps[2]);

		// Thin layouts give the button pane a larger share; the zero weight keeps the story pane
		// hidden.
		if (GUI.isThin())
			this.form.setWeights(new int[] { 18, 32, 0 });
		else
			this.form.setWeights(new int[] { 8, 32, 0 });
			
		this.form.addControlListener(new ControlListener() {
			@Override public void controlMoved(ControlEvent arg0) {
			}
			@Override public void controlResized(ControlEvent arg0) {
				// Redraw is switched off around the hook so changes it makes are painted once.
				form.setRedraw(false);
				updateScrollbars();
				form.setRedraw(true);
			}
		});

		this.comps[0].addControlListener(new ControlListener() {
			@Override public void controlMoved(ControlEvent arg0) {
			}
			@Override public void controlResized(ControlEvent arg0) {
				comps[0].setRedraw(false);
				updateScrollbars();
				comps[0].setRedraw(true);
			}
		});

		this.comps[1].addControlListener(new ControlListener() {
			@Override public void controlMoved(ControlEvent arg0) {
			}
			@Override public void controlResized(ControlEvent arg0) {
				comps[1].setRedraw(false);
				updateScrollbars();
				comps[1].setRedraw(true);
			}
		});
		
		return this.form;
	}
	
	public void showStoryPanel() {
		int[] weights = this.form.getWeights();

		if (weights.length != 0) {
			// Acts only while the story weight is zero or missing, so repeated calls don't shrink
			// the body again. Weights {8, 32, 0} become {8, 24, 8}; in a thin layout, {18, 32, 0}
			// become {18, 25, 6}.
			if (!(weights.length >= 3 && weights[2] != 0)) {
				if (GUI.isThin())
					this.form.setWeights(new int[] { weights[0], (int)(weights[1] * 0.8), (int)(weights[1] * 0.2) });
				else
					this.form.setWeights(new int[] { weights[0], (int)(weights[1] * 0.75), (int)(weights[1] * 0.25) });
			}
		}
	}
	
	public void hideStoryPanel() {
		int[] weights = this.form.getWeights();
		// Gives the story weight back to the body; this needs three weights, which doCreateContent
		// sets up.
		this.form.setWeights(new int[] { weights[0], weights[1] + weights[2], 0 });
	}
	
	@Override
	public void refresh() {
		super.refresh();
		updateScrollbars();
		
		// The layout of the whole content comes before each scrolled pane's layout.
		getContent().layout();
		this.scomps[0].layout();
		this.scomps[1].layout();
		this.scomps[2].layout();
	}
	
	public void scrollTo(int x) {
		// Only the body pane scrolls.
		this.scomps[1].scrollTo(x);
	}
	
	protected void updateScrollbars() {
		// Do nothing by default.
	}
	
}
