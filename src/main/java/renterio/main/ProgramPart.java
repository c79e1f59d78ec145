/*
 * Base for one section of the main window: subclasses supply the label, colour, image and inner
 * content, and this class wraps that content in grids and ties refreshing to a SelectionHandler.
 * setSelectionHandler registers a listener so that every selection change calls refresh, which
 * calls doRefresh. createContent builds an outer ColumnGrid, an optional top panel and an inner
 * grid with margins that holds what doCreateContent returns.
 */
package renterio.main;

import common.log.Logga;

import java.awt.Image;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.SelectionHandler;

public abstract class ProgramPart {
	
	protected SelectionHandler sh;
	
	
	/**
	 * Each call adds one more listener, and replacing the handler does not remove the listener
	 * from the previous one.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		sh.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				refresh();
			}
		});
	}
	
	private Composite			content;
	private Image					image;
	protected Composite topPanel;

	public abstract String getButtonLabel();
	public abstract boolean dispose();
	public abstract void show();	
	protected abstract void doRefresh();
	
	protected abstract Image loadImage();
	protected abstract Composite doCreateContent(Composite parent);
	
	public void refresh() {
		
		doRefresh();
	}
	
	public abstract Color getButtonColor();
	
	public void setRedraw(boolean redraw) {
		content.setRedraw(redraw);
	}
	
	
	
	public SelectionHandler	getSelectionHandler() {
		return sh;
	}
	
	public Image getButtonImage() {
		// loadImage runs on first use and its result is cached; a null result means it runs again
		// on the next call.
		if(image==null) {
			image = loadImage();
		}
		return image;
	}
	
	public Composite createContent(Composite parent) {
		Logga.Debug("GUI", "Begin "+getButtonLabel()+".createContent()");

		ColumnGrid cg = new ColumnGrid(parent,SWT.NONE);
		
		cg.removeMargins();
		cg.removeSpacing();
		topPanel = createTopPanel(cg);
		
		// The inner grid gets 12-pixel margins; its top margin drops to 3 while the top panel has
		// height and goes back to 12 when that height is 0.
		final ColumnGrid _cg = cg.createControl(ColumnGrid.class, SWT.NONE,true);
		_cg.removeMargins();
		_cg.setMargin(12);
		
		if(topPanel!=null) {
			topPanel.addControlListener(new ControlListener() {
				
				public void controlResized(ControlEvent e) {
					if(topPanel.getSize().y==0)
						_cg.setMarginTop(12);
					else 
						_cg.setMarginTop(3);

				}
				
				public void controlMoved(ControlEvent e) {}
			});			
		}
		
		content = doCreateContent(_cg);
		GridData gl = new GridData(GridData.FILL_BOTH);	 
		content.setLayoutData(gl);
		
		Logga.Debug("GUI", "End "+getButtonLabel()+".createContent()");
		// content ends up as the outer grid, so getContent, setRedraw and isContentCreated refer
		// to it and not to what doCreateContent returned.
		content = cg;
		return cg;
	}
	
	protected Composite createTopPanel(ColumnGrid cg) {
		return null;
	}
	
	public Composite getContent() {
		return content;
	}
	
	public boolean prepare() throws Exception {
		return true;		
	}
	
	@Override
	public int hashCode() {
		// Every instance of the same subclass has the same hash code.
		return getClass().hashCode();
	}
	
	protected void settingsChanged() {}
	
	
	public boolean isContentCreated() {
		return content != null;
	}


}
