/*
 * Scrolls a single content control by moving its location: scrollbar selections become negative x
 * or y offsets of the content. ScrolledLayout does the sizing, reading the package-private bar and
 * content fields and calling needHScroll and needVScroll to decide bar visibility. The update
 * methods and the layout skip work while content is null.
 */
package renterio;

import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

import renterio.async.ASyncRunnable;
import renterio.util.GUI;

public class ScrolledComposite extends Composite{
	private ScrolledLayout layout;

		/**
		 * A Scrolled Composite provides scrollbars for a child composite.
		 * The content can than be scrolled.
		 * If SWT.V_SCROLL or SWT.H_SCROLL are supplied scrollbars will be created in those directions.
		 * 
		 * Mousewheel scrolling works if you set SWT.V_SCROLL.
		 * @param parent
		 * @param style
		 */
	public ScrolledComposite(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setLayout(new ScrolledLayout(this));
		// The bars start hidden with an empty 0 to 0 range until ScrolledLayout sets real maximums
		// and thumbs.
		initScrollers();
		
		if((style & SWT.V_SCROLL) == SWT.V_SCROLL)
			addMouseWheelListener(new MouseWheelListener() {
				
				@Override
				public void mouseScrolled(MouseEvent e) {
					// e.count is positive when the wheel turns up, so selection 30 with count 3
					// scrolls to 27 and the content moves down.
					scrollTo(vScroll.getSelection()-e.count);
				}
			});
	}

	/**
	 * getVerticalBar and getHorizontalBar return null when the style lacks V_SCROLL or H_SCROLL,
	 * and the layout code checks for that.
	 */
	ScrollBar vScroll;
	ScrollBar hScroll;
	Control content;
	Control topContent;
	Control bottomContent;

	@Override
	public void layout() {
		super.layout();
	}
	
	private void initScrollers(){
		vScroll =getVerticalBar();
		hScroll = getHorizontalBar();
		if(hScroll != null){
			hScroll.setVisible(false);
			hScroll.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					updateHScroll();
				}
			});
			hScroll.setMinimum(0);
			hScroll.setMaximum(0);
			hScroll.setThumb(0);
		}
		if(vScroll != null){
			vScroll.setVisible(false);
			vScroll.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					System.err.println(""+vScroll.getSelection());
					updateVScroll();
				}
			});
			vScroll.setMinimum(0);
			vScroll.setMaximum(0);
			vScroll.setThumb(0);
		}
	}
	
	private void updateHScroll(){
		if(content != null){
			Point location = content.getLocation();
			int hSelection = hScroll.getSelection();
			
			// The x offset is the negated selection, e.g. selection 40 places content at x = -40
			// with y unchanged.
			content.setLocation(-hSelection,location.y);
			
			System.err.println("*************** FORCE REPAINT *************");
		}
	}
	
	public void setContentLocation(int x, int y){
		content.setLocation(x,y);
	}
	
	public void setContentBounds(Rectangle rect){
		content.setBounds(rect);
	}

	private void setContentRedraw(boolean b) {
		setRedraw(b);
	}
	
	private void updateVScroll(){
		if(content != null){
			Point location = content.getLocation();
			int vSelection = vScroll.getSelection();
			content.setLocation(location.x,-vSelection);
		}
	}

	private TimerTask repaint;
	private void repaintContent() {
		if(repaint != null){
			repaint.cancel();
		}
		repaint = new TimerTask() {
			
			@Override
			public void run() {
				new ASyncRunnable() {
					@Override
					public void run() {
						System.err.println("APA");
						content.setVisible(false);
						content.setVisible(true);
					}
				};
			}
		};
		GUI.timer.schedule(repaint, 500);
	}
	
	/**
	 * Set this composites content. Content is laid out by the {@link ScrolledLayout}.
	 * You can have only <b>one</b> child in this.
	 * @param content
	 */
	public void setContent(Control content){
		this.content = content;
		// Any resize of the content triggers a layout pass here; ScrolledLayout's inLayout flag
		// stops the setBounds it performs from recursing.
		this.content.addListener(SWT.Resize, new Listener() {
		      @Override
		      public void handleEvent(Event event) {
		    	  System.err.println("RESIZE EVENT!");
		        // re-do the whole layout
		        layout(false);
		      }
		    });
		this.content.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent event) {
			}
		});
	}
	
	public void setTopContent(Control content){
		topContent = content;
	}
	
	public void setBottomContent(Control content){
		bottomContent = content;
	}

	boolean needVScroll(Rectangle contentBounds, boolean hVisible) {
		if(vScroll == null)
			return false;
		final Rectangle hostRect = getBounds();
		final int border = getBorderWidth();
		// Usable height is the composite height minus the border on both sides and, when shown,
		// the horizontal bar: 200 - 2*1 - 15 = 183, so 190 pixels of content needs a vertical bar.
		hostRect.height -= 2 * border;
		if (hVisible && hScroll != null)
			hostRect.height -= hScroll.getSize().y;
		return (contentBounds.height > hostRect.height);
	}

	boolean needHScroll(Rectangle contentBounds, boolean vVisible) {
		if(hScroll == null)
			return false;
		Rectangle hostRect = getBounds();
		int border = getBorderWidth();
		hostRect.width -= 2 * border;
		// A visible vertical bar likewise takes its width from the space left for content.
		if (vVisible && vScroll != null)
			hostRect.width -= vScroll.getSize().x;
		return (contentBounds.width > hostRect.width);
	}
	
	public void scrollTo(int x){
		// SWT clamps the selection to the bar's range, so wheel values past either end stop there
		// before the content moves.
		vScroll.setSelection(x);
		updateVScroll();
	}

	public Control getContent() {
		return content;
	}

}
