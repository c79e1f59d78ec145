/*
 * Builds a collapsible panel: a header row (RowGrid) with an optional resize arrow, an optional
 * help button and a label, check box or radio button, placed above a body and an optional
 * minimized body, all laid out with FormLayout. The constructor turns style bits into flags. After
 * that, createBody or createBodyViewer must run before expansion changes, because fixLayout reads
 * body. The arrow, double clicks, the check box and setSelection all change expansion through
 * setExpanded, which calls fixLayout to attach, show or hide the bodies and relayout the ancestor.
 * Radio headers uncheck and collapse sibling HeaderComposites and uncheck plain radio buttons that
 * share the parent.
 */
package renterio.main;

import common.T;
import common.log.Logga;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ImageButton;
import renterio.RowGrid;
import renterio.util.GUI;

public class HeaderComposite extends Composite {
	
	private static final String	OPEN_STRING		= T.T("Visa innehåll");
	private static final String	CLOSE_STRING	= T.T("Förminska");

	/**
	 * Starts true, but check and radio headers set it to false in the constructor, so they begin
	 * collapsed.
	 */
	protected boolean 				expanded			= true;
	protected RowGrid					header;
	protected Control					label;
	protected Control					body;
	/**
	 * Control shown while collapsed, or under the body in cascade mode; it stays null unless a
	 * createMinimizedBody method runs.
	 */
	private Control						smallBody;
	
	protected Color yellow;
	protected Color blue;
	protected Color active;
	protected Color inactive;	
	
	private ImageButton			resizeButton;
	/**
	 * Set only by setHeaderImage on resize headers; once it is non-null, setExpanded stops
	 * swapping the arrow images.
	 */
	private String						image;
	
	private boolean						center;
	private boolean						cascade;
	private boolean						simple;
	private boolean						low;
	private boolean						resize;
	private boolean						left_to_right;
	/**
	 * Composite that is laid out again after every fixLayout; it starts as the parent and
	 * setLayoutAncestor can replace it.
	 */
	private Composite 				ancestor;
	private Composite					ancestorChild;
	private boolean 					check;
	private boolean 					radio;
	private boolean						nolabel;
	private boolean 					help;
	private ImageButton				helpButton;
	private URI								helpUri;
	/**
	 * Remembers that the GridData once grabbed vertical space, so collapsing can drop the grab and
	 * expanding can restore it.
	 */
	private boolean						grabVertical;
	public static int HELP 		= SWT.HELP; 
	
	public HeaderComposite(Composite parent, int style) {
		// SWT.CENTER centres the header; it is kept from the Composite, where the same bit is
		// SWT.EMBEDDED and the composite would paint nothing.
		super(parent,style & ~SWT.CENTER);
		ancestor = parent;
		ancestorChild = this;
		// Style bits become flags here; 0x10000, 0x800000 and the value 1 are tested as raw bits.
		nolabel		= (style & 0x10000) == 0x10000;
		center 		= (style & SWT.CENTER) == SWT.CENTER;
		cascade 	= (style & SWT.CASCADE) == SWT.CASCADE;
		simple 		= (style & 0x800000) == 0x800000;
		low 			= (style & 1) == 1;
		check 		= (style & SWT.CHECK) == SWT.CHECK;
		// Resize is ignored on check headers, and radio also needs the check bit, so SWT.RADIO
		// alone sets neither flag.
		resize 		= !check && (style & SWT.RESIZE) == SWT.RESIZE;
		left_to_right = (style & SWT.LEFT_TO_RIGHT) == SWT.LEFT_TO_RIGHT;
		radio			= check && (style & SWT.RADIO) == SWT.RADIO;
		help 			= (style & HELP) == HELP;
		
		yellow		= GUI.SWTColor(GUI.RGB_BLUE);
		blue			= GUI.SWTColor(GUI.RGB_BLUE);
		active		= GUI.SWTColor(GUI.RGB_BLUE);
		inactive	= GUI.SWTColor(new RGB(250,250,250));
		GUI.disposer(this,yellow,blue,active,inactive);
		
		setLayout(new FormLayout());
		
		header = new RowGrid(this,simple ? SWT.NONE : SWT.NONE);
		header.setPack(false);
		if(low||simple)
			header.removeMargins();
			
		if (resize) {
			// The arrow starts pointing down with the collapse tooltip, which matches expanded
			// starting as true.
			resizeButton = header.createControl(ImageButton.class,SWT.NONE,false);
			resizeButton.setToolTipText(CLOSE_STRING);
			resizeButton.setImage("images/silk/bullet_arrow_down.png");
			resizeButton.addSelectionListener(new SelectionAdapter() {				
				@Override
				public void widgetSelected(SelectionEvent e) {
					setExpanded(!expanded);
				}
			});
		}
		
		if(help) {
			helpButton = header.createControl(ImageButton.class,SWT.NONE,false);
			helpButton.setToolTipText(T.T("Visa manual med hjälp"));
			if(low)
				helpButton.setImage("images/silk/help_small.png");
			else 
				helpButton.setImage("images/silk/help.png");
			helpButton.addSelectionListener(new SelectionAdapter() {				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Clicks do nothing until setHelpUrl has parsed a URI; an IOException from
					// browse is logged, not thrown.
					if(helpUri!=null) {
						try {
							Desktop.getDesktop().browse(helpUri);
						} catch (IOException ioe) {
							Logga.Crash(ioe);
						}
					}
				}
			});
			((GridData)helpButton.getLayoutData()).verticalIndent = -2;
		}		
		
		if(check||radio) {
			Button check = header.createControl(Button.class,radio ? SWT.RADIO : SWT.CHECK,true);
			// Check and radio headers start unchecked and collapsed, so the body appears only
			// after selection.
			expanded = false;				
			check.addSelectionListener(new SelectionAdapter() {				
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button check = (Button)e.widget;
					setExpanded(check.getSelection());			
					if(check.getSelection()&&radio) {
						// Each sibling radio header is unchecked and collapsed through its own
						// setExpanded, which relayouts it; setSelection repeats this loop for
						// selection made in code.
						for (Control c : getParent().getChildren()) {
							if(c instanceof HeaderComposite) {
								HeaderComposite hc = (HeaderComposite)c;
								if(hc!=HeaderComposite.this&&hc.label instanceof Button) {
									((Button)hc.label).setSelection(false);
									hc.setExpanded(false);
								}
							} else if (c instanceof Button){
								Button b = (Button)c;
								if((b.getStyle()&SWT.RADIO)==SWT.RADIO)
									b.setSelection(false);
							}
						}
					}
				}
			});	
			label = check;
		} else { 
			// Label width hint is 0 with no label, 150 for left_to_right, and otherwise the label
			// grabs the remaining width; the negative indents shift the label up and, when there
			// is a help button, toward it.
			if(nolabel) {
				label = header.createControl(CLabel.class,SWT.NONE,false,0);
				((GridData)label.getLayoutData()).verticalIndent = -2;
			}	else if(left_to_right) {
				label = header.createControl(CLabel.class,SWT.NONE,false,150);
				((GridData)label.getLayoutData()).verticalIndent = -2;
				if(help) 
					((GridData)label.getLayoutData()).horizontalIndent = -6;
			} else {
				label = header.createControl(CLabel.class,SWT.NONE,true);			
				((GridData)label.getLayoutData()).verticalIndent = -2;
				if(help) 
					((GridData)label.getLayoutData()).horizontalIndent = -6;
			}
		}
	
		// Only text labels are made bold and dark grey; check and radio buttons keep their default
		// look.
		if(!check&&!radio) {
			GUI.setBold(label);
			GUI.setForeground(label,GUI.SWTColor(new RGB(60,60,60))); 
		}
		
		if(resize) {
			header.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					setExpanded(!expanded);
				}
			});
			label.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					setExpanded(!expanded);
				}
			});
		}
		
		// The header fills the width at the top; fixLayout attaches the bodies below it.
		FormData data	= new FormData();
		data.left			= new FormAttachment(0,0);
		data.right		= new FormAttachment(100,0);
		data.top 			= new FormAttachment(0,0);
		
		header.setLayoutData(data);
		
		if(!simple)
			header.setBackground(yellow);
		
		
	}
	
	public int getHeaderWidth() {
		// Preferred width of the whole header row, computed with no width or height hint.
		return header.computeSize(-1,-1).x;
	}
	
	public void setHeaderLabelWidth(int width) {
		((GridData)label.getLayoutData()).widthHint = width;
	}
	
	/**
	 * An unparsable URL is logged and leaves any earlier helpUri in place.
	 */
	public void setHelpUrl(String url) {
		try {
			helpUri	= new URI(url); 
		} catch (URISyntaxException e) {
			Logga.Crash(e);
		}
	}
	
	public Color getHeaderBackground() {
		return header.getBackground();
	}
	
	
	public void setExpanded(boolean expanded) {
		// Setting the current state again does nothing, so no relayout happens.
		if(expanded!=this.expanded) {
			this.expanded = expanded;
			if(resizeButton!=null) {
				if(expanded) { 
					if(image==null)
						resizeButton.setImage("images/silk/bullet_arrow_down.png");
					resizeButton.setToolTipText(CLOSE_STRING);
				} else { 
					if(image==null)
						resizeButton.setImage("images/silk/bullet_arrow_right.png");
					resizeButton.setToolTipText(OPEN_STRING);
				}
			}
			fixLayout();			
		}
	}
	
	/**
	 * Text labels are upper-cased with every colon removed, so "Namn:" becomes "NAMN"; check and
	 * radio text is kept as given.
	 */
	public void setHeaderText(String text) {
		if(!check&&!radio)
			GUI.setText(label, text.toUpperCase().replaceAll(":", ""));
		else
			GUI.setText(label, text);	  
	}
	
	public void setHeaderImage(String image) {
		// On resize headers the image replaces the arrow and stays through expansion changes;
		// otherwise it goes on the label. Resize is false for check headers, so resizeButton
		// exists whenever this branch runs.
		if(resize) {
			this.image = image;
			resizeButton.setImage(image);
		} else
			GUI.setImage(label, image);
	
	}
	
	
	public <T extends Control> T createHeaderControl(Class<T> control, int type,boolean grabHorizontal,int widthHint) {
		T c = header.createControl(control,type, grabHorizontal,widthHint);
		return c;
	}
	
	public <T extends Viewer> T createHeaderViewer(Class<T> control, int type,boolean grabHorizontal,int widthHint) {
		return header.createViewer(control,type, grabHorizontal,widthHint);
	}
	
	/**
	 * Unlike the four-argument overload, this one copies the header background onto the new
	 * control.
	 */
	public <T extends Control> T createHeaderControl(Class<T> control, int type,boolean grabHorizontal) {
		T c = header.createControl(control,type, grabHorizontal);
		GUI.setBackground(c,getHeaderBackground());
		return c;
	}
	
	public <T extends Viewer> T createHeaderViewer(Class<T> control, int type,boolean grabHorizontal) {
		return header.createViewer(control,type, grabHorizontal);
	}

	/**
	 * Each body creator stores the new control and then relayouts; calling one again changes which
	 * control is laid out but does not dispose the earlier one.
	 */
	public <T extends Control> T createBody(Class<T> bodyClass,int type) {
		T b 				= create(bodyClass,type);
		body				= b;
		fixLayout();
		return b;
	}
	
	public <T extends Viewer> T createBodyViewer(Class<T> bodyClass,int type) {
		T b 				= create(bodyClass,type);
		body				= b.getControl();
		fixLayout();
		return b;
	}
	
	public <T extends Control> T createMinimizedBody(Class<T> bodyClass,int type) {
		T b 				= create(bodyClass,type);
		smallBody		= b;
		fixLayout();
		return b;
	}
	
	public <T extends Viewer> T createMinimizedBodyViewer(Class<T> bodyClass,int type) {
		T b 				= create(bodyClass,type);
		smallBody		= b.getControl();
		fixLayout();
		return b;
	}
	
	/**
	 * Rebuilds the form attachments from scratch on every call, between setRedraw(false) and
	 * setRedraw(true) so the steps in between are not painted; body must already exist.
	 */
	public void fixLayout() {
		
		
		setRedraw(false);
		FormData bodyData = new FormData();
		bodyData.top 		=	new FormAttachment(header,0);
		// The left inset is 6 when centred and 12 otherwise; the right inset is always 6.
		bodyData.left 	= new FormAttachment(0,center ? 6 : 12);
		bodyData.right 	= new FormAttachment(100,-6);
		bodyData.bottom	= new FormAttachment(100,0);
		
		// Vertical grab is adjusted only when this composite has GridData, as it does in a
		// GridLayout parent.
		if(getLayoutData() instanceof GridData) {
			GridData data = (GridData)getLayoutData();
			if(data.grabExcessVerticalSpace)
				this.grabVertical = true;
			if(!expanded) {
				data.grabExcessVerticalSpace = false;
			} else {
				if(grabVertical)
					data.grabExcessVerticalSpace = true;	
			}
		}
		
		
		// When collapsed, the body is hidden and forced to height 0, so the form shows only the
		// header and smallBody, if there is one.
		if(!expanded) {
			bodyData.height = 0;			
			body.setVisible(false);			
		} else {
			body.setVisible(true);
		}
		
		if(smallBody!=null) {
			FormData data = new FormData();
			data.top 		=	new FormAttachment(header,0);
			data.left 	= new FormAttachment(0,center ? 6 : 12);
			data.right 	= new FormAttachment(100,-6);
			data.bottom	= new FormAttachment(100,0);
			
			if(expanded) {
				
				// Expanded in cascade mode, smallBody is attached under the body and the body's
				// bottom is freed; otherwise smallBody is hidden at height 0. The z-order is
				// swapped so the visible control is on top.
				if(cascade) {
					data.top 		= new FormAttachment(body,0);
					bodyData.bottom = null;
					smallBody.setVisible(true);
				} else {
					data.height = 0;
					smallBody.setVisible(false);
				}
				body.moveAbove(smallBody);
			} else {
				body.moveBelow(smallBody);
				smallBody.setVisible(true);
			}
			smallBody.setLayoutData(data);
		}
		
		body.setLayoutData(bodyData);
		
		header.layout();
		layout();

		// A Shell ancestor grows to the new preferred height at its current width but never
		// shrinks: at 400x300, a preferred height of 350 gives 400x350, while 250 keeps 400x300.
		if(ancestor instanceof Shell) {
			Shell shell = (Shell)ancestor;
		
			int y = shell.computeSize(shell.getSize().x,-1).y;
			shell.setSize(shell.getSize().x,Math.max(y,shell.getSize().y));
			
		}
		// Passing this as the changed control makes the ancestor relayout the chain of composites
		// down to it.
		ancestor.layout(new Control[]{this});
		setRedraw(true);
	}
	
	
	/**
	 * Walks up from this to the direct child of composite, so composite has to be an ancestor of
	 * this.
	 */
	public void setLayoutAncestor(Composite composite) {
		ancestor = composite;
		ancestorChild = this;
		while(!ancestorChild.getParent().equals(ancestor)) {
			ancestorChild = ancestorChild.getParent();
		}
	}
	
	
	/**
	 * Instantiates through the public (Composite, int) constructor with this as the parent; any
	 * reflection exception is printed and null is returned.
	 */
	private <T> T create(Class<T> control,int type) {
		 Constructor<T> ct;
		try {
			ct = control.getConstructor(Composite.class,int.class);
			return ct.newInstance(this,type);
	  } catch (SecurityException e) {
		  e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
		
	}



	public void setHeaderColor(Color color) {
		GUI.setBackground(header, color);
	}



	public void refreshHeaderBackground() {
		setHeaderColor(header.getBackground());
	}



	public void addSelectionListener(SelectionListener listener) {
		if(label instanceof Button)
			((Button)label).addSelectionListener(listener);
	}
	
	public void addResizeListener(SelectionListener listener) {
		// Only usable on resize headers, because resizeButton is null otherwise.
		resizeButton.addSelectionListener(listener);
	}



	public boolean isExpanded() {
		return expanded;
	}



	public void createHeaderSeparator() {
		CLabel separator = header.createControl(CLabel.class, SWT.NONE, false);
		GUI.setGray(separator);
		separator.setText(" | ");
		separator.setBackground(getHeaderBackground());
		((GridData)separator.getLayoutData()).verticalIndent = -2;
	}



	/**
	 * Selecting any of these outside buttons unchecks this header's button and collapses it, so
	 * label must be a Button, as on check and radio headers.
	 */
	public void setRadioButtons(Button... buttons) {
		for(final Button b : buttons) {
			b.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(b.getSelection()) {
						((Button)label).setSelection(false);
						setExpanded(false);
					}
				}			
			});
		}
	}



	/**
	 * Works like the check-box listener but for selection made in code: it sets the button state,
	 * which in SWT fires no selection event, then expands or collapses and, for radio headers,
	 * clears siblings.
	 */
	public void setSelection(boolean selected) {
		if(label instanceof Button) {
			((Button)label).setSelection(selected);
			setExpanded(selected);			
			if(selected && radio) {
				for (Control c : getParent().getChildren()) {
					if(c instanceof HeaderComposite) {
						HeaderComposite hc = (HeaderComposite)c;
						if(hc != this && hc.label instanceof Button) {
							((Button)hc.label).setSelection(false);
							hc.setExpanded(false);
						}
					} else if (c instanceof Button){
						Button b = (Button)c;
						if((b.getStyle()&SWT.RADIO) == SWT.RADIO)
							b.setSelection(false);
					}
				}
			}
		}
	}

}
