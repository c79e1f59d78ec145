/*
 * Builds a composite that puts an image button on the left and a hyperlink five pixels to its
 * right, held together by a FormLayout. Selection listeners go to both children; the hyperlink has
 * no selection event of its own, so its mouse-up stands in for one. The image button starts with
 * zero width and only takes its preferred size once setImage runs. An optional pop-up menu opens
 * under the hyperlink on mouse-down, but only after createDropDownMenu has been called.
 */
package renterio;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.util.GUI;

public class ImageLinkButton extends Composite {

	private ImageButton ib;
	private Hyperlink hyperlink;
	private Menu dropDownMenu; 
	
	public ImageLinkButton(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new FormLayout());
		
		this.ib = new ImageButton(this, SWT.NONE);
		FormData data = new FormData();
	      data.left = new FormAttachment (0, 0);
	      data.top = new FormAttachment (0, 1);
	      // A zero width keeps the button collapsed, so a link with no image sits at the left
	      // edge; setImage later replaces this with -1.
	      data.width = 0;
	      ib.setLayoutData(data);
	      
		this.hyperlink =  new Hyperlink(this, SWT.NONE);
		hyperlink.setText("");
		data = new FormData();
	      data.left = new FormAttachment (ib, 5);
	      data.top = new FormAttachment (0, 0);
	      hyperlink.setLayoutData(data);
	     
		
		GUI.makeLinky(hyperlink);
		
	}
	private class MouseListenerImpl extends MouseAdapter {
	    @Override
	    public void mouseDown(MouseEvent e) {
	      showMenu();
	    }
	  }

	/**
	 * showMenu depends on the menu built here, and the hyperlink only opens it once this method
	 * has run.
	 */
	public Menu createDropDownMenu(){
		this.dropDownMenu = new Menu(getShell(), SWT.POP_UP);
		
		hyperlink.addMouseListener(new MouseListenerImpl());
		
		return this.dropDownMenu;
	}
	
	  public void showMenu() {
	      Rectangle rect = hyperlink.getBounds();
	  // Takes the midpoint of the hyperlink's bottom edge and converts it to display coordinates.
	  // With bounds x=5, width=40, y=0, height=20 the point is (25,20); if that maps to (125,220),
	  // the menu opens at (60,220), which is 65 pixels to the left.
	  Point pt = new Point(rect.x + rect.width / 2, rect.y + rect.height);
	      pt = toDisplay(pt);
	      dropDownMenu.setLocation(pt.x - 75+10, pt.y);
	      dropDownMenu.setVisible(true);
	  }
	
	public void addSelectionListener(final SelectionListener listener) {
		  this.ib.addSelectionListener(listener);
		  this.hyperlink.addListener(
				  SWT.MouseUp,
				  new Listener() {
					      @Override
					      public void handleEvent(Event e) { 
					    	// Wraps the raw mouse-up event so the listener receives the same
					    	// widget and coordinates it would get from the button.
					    	SelectionEvent event = new SelectionEvent(e);
					        listener.widgetSelected(event);
					      }
					    });
	  }

	  /**
	   * Registers the listener on both children but not on the composite itself.
	   */
	  @Override
	  public void addListener(int eventType, Listener listener) {
		  this.ib.addListener(eventType, listener);
		  
		  // the hyperlink reports selection as a mouse-up
		  if(eventType == SWT.Selection) {
			  this.hyperlink.addListener(SWT.MouseUp, listener);
		  }
		  else {
			  this.hyperlink.addListener(eventType, listener);
		  }
	  }

	public void setText(String text) {
		// A null, empty or whitespace-only text hides the link, leaving just the image, while the
		// tooltip still receives the text.
		this.hyperlink.setVisible( !StringUtils.isBlank(text) );
		this.hyperlink.setText(text);
		this.ib.setToolTipText(text);
	}
	
	/**
	 * After the image is set, the width becomes -1 (SWT.DEFAULT), so the button takes its
	 * preferred size at the next layout.
	 */
	public void setImage(String fileName) {
		this.ib.setImage(fileName);
		((FormData) ib.getLayoutData()).width = -1;
	}
	
	@Override
	public void setForeground(Color color) {
	    hyperlink.setForeground(color);
	  }

	  @Override
	  public void setBackground(Color color) {
	    hyperlink.setBackground(color);
	    ib.setBackground(color);

	    super.setBackground(color);
	  }

	  @Override
	  public void setEnabled(boolean enabled) {
	    super.setEnabled(enabled);
	    hyperlink.setEnabled(enabled);
	    ib.setEnabled(enabled);
	    redraw();
	  }

	  /**
	   * Removes every MouseUp listener on the hyperlink, including any added through addListener
	   * with a non-selection type.
	   */
	  public void removeListeners() {
		  this.ib.removeSelectionListeners();
		  for(Listener l : hyperlink.getListeners(SWT.MouseUp) )
			  hyperlink.removeListener(SWT.MouseUp, l);
	  }

}
