/*
 * Shows the progress of a long job in an SWT composite: a main bar, a stack of nested sub-bars, a
 * grid of named values, a tree of grouped messages, and inline yes/no style prompts. Worker code
 * drives it through the ProgressListener from getProgressListener, whose methods post their widget
 * work to the display thread. The first begin creates the main bar, and each later begin pushes a
 * sub-bar and a description. Each end pops the description and the top sub-bar, and an empty
 * description stack switches the view to its finished state. confirm blocks its caller on a
 * ConfirmMonitor until a prompt button posts an answer, and the dead flag makes most listener
 * calls throw a cancellation exception.
 */
package renterio;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import common.ProgressListener;
import common.ProgressListener.ProgressPriority;
import common.T;
import common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

import renterio.async.ASyncRunnable;
import renterio.dialog.ProgressDialogCancelledException;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.TipControl;

public class ProgressComposite extends Composite {
	/**
	 * Four-column grid holding name/value label pairs, so each row shows two pairs; it stays
	 * collapsed until the first variable is set.
	 */
	private Composite variableGrid;
	private TreeViewer messageViewer;
	private ColumnGrid mainGrid;
	/**
	 * Holds the nested ProgressControls; its reported height only grows until reset is called.
	 */
	private GrowingColumnGrid subBarsColumns;
	private TipControl confirmMessageTip;
	private TipControl doneMessageTip;
	
	/**
	 * Root node of the message tree for one group and priority pair; equals and hashCode use both
	 * fields, so the content provider's HashSet reduces many messages to one header per pair.
	 */
	public static class MessageHeader {
		private final String group;
		private final ProgressPriority priority;

		public MessageHeader(String group, ProgressPriority priority) {
			this.group = group;
			this.priority = priority;
		}
		
		@Override
		public String toString() {
			return group; 
		}
		
		public boolean equals(Object object) {
			if (object instanceof MessageHeader) {
				MessageHeader mh = (MessageHeader)object;
				return mh.group.equals(group) && mh.priority == priority;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return group.hashCode() + priority.hashCode() * 13;
		}
	}

	/**
	 * Labelled sub-bar for one nested begin. progress starts at 1 to match begin, which sets the
	 * maximum to expectedLength + 1 and the selection to 1: with expectedLength 10 the maximum is
	 * 11, and ten work(1) calls bring progress to 11, a full bar.
	 */
	public static class ProgressControl extends RowGrid {
		private CLabel label;
		private ProgressBar bar;
		/**
		 * Read by worker threads through isUpdating and cleared by the timer runnable, hence
		 * volatile.
		 */
		private volatile boolean updating;
		private int progress = 1;
		
		public ProgressControl(Composite parent, int type) {
			super(parent, SWT.NONE);
			removeMargins();
			setPack(false);

			label = createControl(CLabel.class, SWT.NONE, false);
			GUI.setSmall(label);

			bar = createControl(ProgressBar.class, type, true);
			((GridData)bar.getLayoutData()).heightHint = 1;
	        ((GridData)label.getLayoutData()).horizontalIndent = 16;
		}
		/**
		 * Coalesces redraws: the flag is set at once, and a 50 ms timer later clears it and copies
		 * the accumulated progress into the bar, so work calls made in between only add to
		 * progress and share one update.
		 */
		public void updateProgress() {
			updating = true;
			new ASyncRunnable() {
				@Override
				public void run() {
					Display.getDefault().timerExec(50, new Runnable() {
						@Override
						public void run() {
							updating = false;
							// end may dispose this control before the timer fires.
							if (bar.isDisposed()) return;
							bar.setSelection(progress);
						}
					});
				}
			};
		}
		
		public boolean isUpdating() {
			return updating;
		}
		
		/**
		 * Only accumulates; the bar shows the new value after the next updateProgress timer runs.
		 */
		public void work(int amount) {
			progress += amount;
		}
		
		public void begin(String name, String description, int expectedLength) {
			label.setText(name + ":");
			bar.setToolTipText(description);

			// For zero or negative lengths the bar's range is left untouched; the listener creates
			// such bars as indeterminate.
			if (expectedLength > 0) {
				bar.setMaximum(expectedLength + 1);
				bar.setSelection(1);
			}
		}
	}
	
	/**
	 * Hands one answer from the display thread, through setAnswer, to a worker thread blocked in
	 * confirm.
	 */
	public static class ConfirmMonitor {
		private int answer;
		private boolean answered = false;

		public synchronized int confirm() {
			// Cleared first so the answer from an earlier prompt is not returned; wait releases
			// the monitor so setAnswer can enter and set the flag.
			answered = false;
			// Loops until setAnswer has run, so a wakeup without an answer goes back to waiting,
			// and so does an interrupt, which is only printed.
			while (!answered) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return answer;
		}

		public synchronized void setAnswer(int answer) {
			this.answer = answer;
			answered = true;
			notifyAll();
		}
	}
	
	/**
	 * currentValue keeps the last text set for the name, so increase can add to it.
	 */
	public static class VariableControls {
		private CLabel name;
		private CLabel value;
		private String currentValue;
	}
	
	/**
	 * One received message; toString supplies the text the tree shows for it.
	 */
	public static class Message {
		String group;
		ProgressPriority priority;
		String message;
		Serializable object;
		
		public Message(String group, ProgressPriority priority, String message, Serializable object) {
			this.group = group;
			this.priority = priority;
			this.message = message;
			this.object = object;
		}
		
		@Override
		public String toString() {
			return message;
		}
	}

	
	// Column grid whose height never shrinks below the largest height computed since the last reset
	private static class GrowingColumnGrid extends ColumnGrid {
		public GrowingColumnGrid(Composite parent, int type) {
			super(parent, type);
		}
		
		/**
		 * Clears the remembered height so the grid can shrink again, and zeroes the top indent of
		 * its current layout data.
		 */
		public void reset() {
			minHeight = 0;
			((GridData)getLayoutData()).verticalIndent = 0;			
		}

		int minHeight = 0;
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// Example: after a 40 px result, a new 24 px result is reported as 40, while a 52 px
			// result is returned and becomes the new minimum.
			Point size = super.computeSize(wHint, hHint, changed);
			if (size.y < minHeight) {
				size.y = minHeight;
			} else {
				minHeight = size.y;
			}
			return size;
		}

		@Override
		public Point computeSize(int wHint, int hHint) {
			Point size = super.computeSize(wHint, hHint);
			if (size.y < minHeight) {
				size.y = minHeight;
			} else {
				minHeight = size.y;
			}
			return size;
		}
		
	}
	

    /**
     * One monitor serves all prompts; only one prompt at a time can be waiting on it.
     */
    private ConfirmMonitor confirmMonitor = new ConfirmMonitor();
	/**
	 * One entry per open begin plus one per open prompt; the top entry is the description the
	 * listener shows.
	 */
	private Stack<String> descriptions = new Stack<String>();
	/**
	 * Sub-bars in nesting order; work advances only the top one.
	 */
	private Stack<ProgressControl> bars = new Stack<ProgressControl>();
	public Map<String, VariableControls> variables = new HashMap<String, VariableControls>();
	/**
	 * Every message received, kept in arrival order; the list itself is the tree viewer's input.
	 */
	public List<Message> messages = new ArrayList<Message>();
	private ProgressCompositeListener listener;
	/**
	 * When true, begin, work, end and set throw ProgressDialogCancelledException in the calling
	 * worker thread.
	 */
	public boolean dead = false;
	/**
	 * False until the first begin has created the main bar; it separates that call from nested
	 * begins.
	 */
	private boolean initiated = false;
	private Composite buttonBarStackComposite;
	private StackLayout buttonBarStack;
	/**
	 * Main bar, null until the first begin runs on the display thread.
	 */
	private ProgressBar bar;
	/**
	 * Worker-side copy of the main bar's selection, accumulated while no sub-bar is open.
	 */
	private int mainProgress = 0;
	private Button okButton;
	private Control ordinaryButtons;
	/**
	 * When true, the shell is resized to fit content as sections appear.
	 */
	private boolean autoResize = true;
	/**
	 * Last Error-priority message; if set, showOkState takes its error branch.
	 */
	public String errorMessage;
	
	/**
	 * Builds, top to bottom, the variable grid, message tree, main bar grid, sub-bar grid, prompt
	 * tip and done tip; all but the main bar grid start with heightHint 0 and are revealed later
	 * by swapping in new GridData.
	 */
	public ProgressComposite(Composite parent, int style) {
		super(parent, style);
		
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 6;
		layout.marginLeft = 12;
		layout.marginRight = 12;

		setLayoutData(new GridData(SWT.NONE | GridData.FILL_BOTH));
		setLayout(layout);
		
		GridData data;

		data = new GridData();
		data.heightHint = 0;
		variableGrid = new Composite(this, SWT.NONE);

		GridLayout grid = new GridLayout(4, false);
		grid.verticalSpacing = 2;
		grid.marginLeft = 10;
		grid.marginRight = 10;
		variableGrid.setLayout(grid);
		variableGrid.setLayoutData(data);

		data = new GridData();
		data.heightHint = 0;
		messageViewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL);
		GUI.setSmall(messageViewer.getControl());
		messageViewer.getTree().setLayoutData(data);
		messageViewer.getTree().setVisible(false);
		// Orders headers by priority enum order, then by group name; any other pair compares as
		// equal.
		messageViewer.setSorter(new ViewerSorter() {
		    @Override
		    public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof MessageHeader && e2 instanceof MessageHeader) {
				    int result = ((MessageHeader)e1).priority.compareTo(((MessageHeader)e2).priority);
					if (result == 0) return ((MessageHeader)e1).group.compareTo(((MessageHeader)e2).group);
					else return result;
				} else {
					return 0;
				}
		    }
		});
	    messageViewer.setLabelProvider(new StandardLabelProvider(){
	        @Override
	        public Image getImage(Object object) {
	        	if (object instanceof MessageHeader) {
					MessageHeader header = (MessageHeader)object;
					// Priorities not listed here get no image.
					switch (header.priority) {
					case Error:return GUI.loadImage("images/silk/delete.png", false);
					case Information:return GUI.loadImage("images/silk/information.png", false);
					case Message:return GUI.loadImage("images/silk/information.png", false);
					case Warning:return GUI.loadImage("images/silk/warning.png", false);
					}
				}	        	
	            return null;
	        }
	    });
	    // Two-level tree: roots are the distinct headers built from the input list, and the
	    // children of a header come from the messages of its group.
	    messageViewer.setContentProvider(new ITreeContentProvider() {
	        private List<Message> input;
	        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	        	// The input is the messages list, re-set after each new message.
	        	this.input = (List<Message>)newInput;
	        }
	        public void dispose() {
	        }
	        public Object[] getElements(Object inputElement) {
	        	// The set removes duplicate headers; display order comes from the sorter.
	        	Set<MessageHeader> groups = new HashSet<MessageHeader>();
	        	for (Message message : input)
	        		groups.add(new MessageHeader(message.group, message.priority));
	            return groups.toArray();
	        }
	        public boolean hasChildren(Object element) {
	            return (element instanceof MessageHeader);
	        }
	        public Object getParent(Object element) {
	        	if (element instanceof MessageHeader) return null;
	        	Message message = (Message)element;
	            return message.group;
	        }
	        public Object[] getChildren(final Object parentElement) {
	        	// Filters the input to messages of the header's group, then passes them to
	        	// Util.unique with the message text as the key function.
	        	if (parentElement instanceof MessageHeader)
	        		return Util.unique(
	        				Util.filter(input, new Predicate<Message>() {
								@Override
								public boolean apply(Message input) {
									return input.group.equals(((MessageHeader)parentElement).group);
								}
	        				}), new Function<Message, String>() {
								@Override
								public String apply(Message input) {
									return input.message;
								}
	        				}).toArray();
	        	return new Object[0];
	        }
	    });	    

		data = new GridData(GridData.FILL_HORIZONTAL);
		// Hosts the main bar once the first begin creates it.
		mainGrid = new ColumnGrid(this, SWT.NONE);
		mainGrid.setMargin(10);
		mainGrid.removeSpacing();
		mainGrid.setLayoutData(data);
		
		data = new GridData();
		data.heightHint = 0;
		// Collapsed until the first nested begin gives it FILL_HORIZONTAL data.
		subBarsColumns = new GrowingColumnGrid(this, SWT.NONE);
		subBarsColumns.removeMargins();
		subBarsColumns.setMarginRight(10);
		subBarsColumns.setLayoutData(data);
		
		data = new GridData();
		data.heightHint = 0;
		confirmMessageTip = new TipControl(this, SWT.BORDER);
		confirmMessageTip.setTitle(T.T("Bekräfta för att fortsätta"));
		confirmMessageTip.setLayoutData(data);
		confirmMessageTip.setVisible(false);

		data = new GridData();
		data.heightHint = 0;
		doneMessageTip = new TipControl(this, SWT.BORDER);
		doneMessageTip.setTitle(T.T("Klar!"));
		doneMessageTip.setText(T.T("Cup Manager är klar med uppgiften.\n" +
				"Det finns information om hur det gick här ovanför."));
		doneMessageTip.setLayoutData(data);
		doneMessageTip.setVisible(false);
		doneMessageTip.setBackground(GUI.SWTColor(GUI.RGB_GREEN));
	}
	
	
	public void setProgressCompositeListener(ProgressCompositeListener listener) {
		this.listener = listener;
	}
	
	public void setAutoResize(boolean autoResize) {
		this.autoResize = autoResize;
	}
	
	/**
	 * Must be set before any confirm, because prompts build their buttons in this composite and
	 * swap its top control.
	 */
	public void setButtonBarStack(Composite buttonBarStackComposite, StackLayout buttonBarStack) {
		this.buttonBarStackComposite = buttonBarStackComposite;
		this.buttonBarStack = buttonBarStack;
	}
	
	/**
	 * okButton may be null, which showOkState checks; ordinaryButtons is made the top control
	 * again when a prompt is answered.
	 */
	public void setButtons(Button okButton, Control ordinaryButtons) {
		this.okButton = okButton;
		this.ordinaryButtons = ordinaryButtons;
	}
	
	
    /**
     * An empty or null message repeats the current top, so every push has a matching pop: with
     * ["Import"], pushing "" gives ["Import", "Import"] and a later pop shows "Import" again.
     */
    private void pushDescriptions(String message) {
    	descriptions.push(Util.isNullOrEmpty(message) ? (descriptions.isEmpty() ? "" : descriptions.peek()) : message);
    }


    /**
     * Runs on the display thread and needs the main bar to exist. It saves the layout data of the
     * sub-bar grid, main bar and main grid, collapses them with one shared zero-height GridData,
     * pauses all bars, and shows a new button bar. Each button restores that state, pops the
     * prompt's description and posts its answer.
     */
    private void setConfirmChoices(String question, String... choices) {
        pushDescriptions(question);
        listener.setMessage(question);
        
        confirmMessageTip.setText(question);
        subBarsColumns.reset();
        GridData data;

		data = new GridData();
		data.verticalIndent = 10;
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		confirmMessageTip.setLayoutData(data);
		confirmMessageTip.setVisible(true);
		
		// Captured before being replaced so the choice buttons can restore it.
		final GridData subBarData = (GridData)subBarsColumns.getLayoutData();
        data = new GridData();
		data.heightHint = 0;
        subBarsColumns.setLayoutData(data);
        
        final GridData barData = (GridData)bar.getLayoutData();
        bar.setLayoutData(data);

        final Composite confirmButtonBar = createConfirmButtonBar(buttonBarStackComposite);
        final StackLayout layout = buttonBarStack;

        layout.topControl = confirmButtonBar;

        final GridData mainGridData = (GridData)mainGrid.getLayoutData();
        mainGrid.setLayoutData(data);
        
        // Paused bars mark that the job is waiting for the prompt; a second redraw follows after
        // 500 ms.
        bar.setState(SWT.PAUSED);
        for (ProgressControl pc : bars)
        	pc.bar.setState(SWT.PAUSED);
        
        Display.getCurrent().timerExec(500, new Runnable() {
			@Override
			public void run() {
		        bar.redraw();
		        for (ProgressControl pc : bars)
		        	pc.bar.redraw();				
			}
        });
        
		Composite composite = new Composite(confirmButtonBar, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		// Starts at zero columns because createConfirmButton adds one per button, which puts all
		// buttons in one row: two choices plus cancel give three.
		layout2.numColumns = 0;
		layout2.makeColumnsEqualWidth = true;
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		layout2.horizontalSpacing = 12;
		layout2.verticalSpacing = 12;
		composite.setLayout(layout2);
		data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);

        // Cancel answers -1, which confirm returns to the worker.
        Button cancel = createConfirmButton(composite, T.T("Avbryt"));
        cancel.setText(T.T("Avbryt"));
        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
				buttonBarStack.topControl = ordinaryButtons;
				buttonBarStackComposite.layout();
				
            	confirmButtonBar.dispose();
                bar.setState(SWT.NORMAL);
                for (ProgressControl pc : bars)
                	pc.bar.setState(SWT.NORMAL);
                bar.setLayoutData(barData);
                mainGrid.setLayoutData(mainGridData);
    			GridData data = new GridData();
    			data.heightHint = 0;
    			confirmMessageTip.setLayoutData(data);
    			confirmMessageTip.setText("");
    			confirmMessageTip.setVisible(false);
                // Removes the entry pushed by pushDescriptions at the start of the prompt, so the
                // peek shows the description from before it.
                descriptions.pop();
                listener.setDescription(descriptions.peek());
                // Wakes the worker blocked in ConfirmMonitor.confirm.
                confirmMonitor.setAnswer(-1);
                
                subBarsColumns.getParent().layout();
				listener.refreshLayout();

		        Display.getCurrent().timerExec(500, new Runnable() {
					@Override
					public void run() {
				        bar.redraw();
				        for (ProgressControl pc : bars) {
				        	if (pc.bar.isDisposed()) continue;
				        	pc.bar.redraw();
				        }
					}
		        });
            }
        });
        
        // Each button answers its position in choices, so the worker receives 0 for the first
        // choice.
        for (int i = 0; i < choices.length; i++) {
        	final String choice = choices[i];
        	final int choiceIndex = i;
	        Button button = createConfirmButton(composite, choice);
	        button.setText(choice);
	        button.addSelectionListener(new SelectionAdapter() {
	            @Override
				public void widgetSelected(SelectionEvent e) {
					buttonBarStack.topControl = ordinaryButtons;
					buttonBarStackComposite.layout();
					
	            	confirmButtonBar.dispose();
	                bar.setState(SWT.NORMAL);
	                for (ProgressControl pc : bars)
	                	pc.bar.setState(SWT.NORMAL);
	    			GridData data = new GridData();
	    			data.heightHint = 0;
	    			confirmMessageTip.setLayoutData(data);
	    			confirmMessageTip.setText("");
	    			confirmMessageTip.setVisible(false);
	                // Puts back the layout data saved when the prompt was built.
	                subBarsColumns.setLayoutData(subBarData);
	                bar.setLayoutData(barData);
	                mainGrid.setLayoutData(mainGridData);
	                descriptions.pop();
	                listener.setDescription(descriptions.peek());
	                confirmMonitor.setAnswer(choiceIndex);
	                subBarsColumns.getParent().layout();
					listener.refreshLayout();
			        Display.getCurrent().timerExec(500, new Runnable() {
						@Override
						public void run() {
					        bar.redraw();
					        for (ProgressControl pc : bars) {
					        	pc.bar.redraw();
					        }
						}
			        });			        
	            }
	        });
        }
        
        buttonBarStackComposite.layout();
		subBarsColumns.getParent().layout();
		listener.refreshLayout();
    }
	
    protected Composite createConfirmButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 12;
		layout.marginHeight = 12;
		composite.setLayout(layout);
		composite.setFont(parent.getFont());
		return composite;
	}

    /**
     * Widens the parent grid by one column, then sizes the button to at least 120 px or its
     * natural width if wider.
     */
    protected Button createConfirmButton(Composite parent, String label) {
        ((GridLayout) parent.getLayout()).numColumns++;
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.setFont(JFaceResources.getDialogFont());
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int widthHint = 120;
        Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        data.widthHint = Math.max(widthHint, minSize.x);
        button.setLayoutData(data);
        return button;
    }
	
    /**
     * errorMessage chooses the outcome: with one, every bar enters the error state and the
     * listener gets the text; without one, the done tip is revealed and the main bar grid is
     * collapsed.
     */
    public void showOkState() {
    	if (okButton != null) {
	    	okButton.setText("OK");
	    	okButton.setEnabled(true);
    	}

		if (errorMessage != null) {
	        // The main bar is null when no begin ever ran.
	        if (bar != null)
	        	bar.setState(SWT.ERROR);
            for (ProgressControl pc : bars)
            	pc.bar.setState(SWT.ERROR);
            listener.setErrorMessage(errorMessage);

            if (bar != null)
				Display.getCurrent().timerExec(500, new Runnable() {
					@Override
					public void run() {
				        bar.redraw();
				        for (ProgressControl pc : bars)
				        	pc.bar.redraw();				
					}
				});
		} else {
			GridData data;

			data = new GridData();
			data.verticalIndent = 10;
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			doneMessageTip.setLayoutData(data);
			doneMessageTip.setVisible(true);

	
			// Changes the main grid's current layout data in place, so the following layout
			// applies the zero height.
			data = (GridData)mainGrid.getLayoutData();
			data.heightHint = 0;
			subBarsColumns.getParent().layout();
			listener.refreshLayout();
		}   	
    }
    
    
    /**
     * Called from end on the display thread. It pops one description and, once none remain, shows
     * the finished state: full main bar, sub-bar grid allowed to shrink, and, with autoResize,
     * shell height set to the computed height, which can also shrink it.
     */
    public void popMessage() {
    	if (isDisposed() || getShell() == null) return;
    	
    	// Redraw stays off while labels, bar and size change, and is turned back on at the end.
    	getShell().setRedraw(false);
    	// Guards against an end without a matching begin.
    	if (!descriptions.isEmpty()) descriptions.pop();
    	
    	if (descriptions.isEmpty()) {
    		listener.setDescription(T.T("Uppgiften är färdig. Information om hur det gick finns här nedanför"));
    		getShell().setText(T.T("Uppgiften är färdig"));
    		bar.setSelection(bar.getMaximum());
    		
    		subBarsColumns.reset();

    		if (autoResize) {
	    		Point p = getShell().getSize();
	    		subBarsColumns.getParent().layout();
	    		getShell().setSize(p.x, getShell().computeSize(p.x, SWT.DEFAULT, true).y);
    		} else {
    			subBarsColumns.getParent().layout();
    		}
    	} else {
	    	listener.setDescription(descriptions.peek());
    	}
    	getShell().setRedraw(true);
    }
    
   /**
    * Methods may be called from worker threads; widget changes are posted to the display thread
    * with asyncExec, syncExec or the runnable helpers.
    */
   private class ProgressListenerImpl implements ProgressListener {
		@Override
		public void begin(final String name, final String description, final int expectedLength) {
			// The check runs in the caller's thread, so a cancelled job stops at its next begin.
			if (dead) throw new ProgressDialogCancelledException();
			
	    	Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					
					getShell().setRedraw(false);
					// The first begin builds the main bar and passes its name to the title; every
					// later begin builds a sub-bar instead.
					if (!initiated && getShell() != null) {
						listener.setTitle(T.T("Cup Manager jobbar..."), name);
						pushDescriptions(description);
			            listener.setMessage(!Util.isNullOrEmpty(description) ? description :
			            	descriptions.isEmpty() ? name : descriptions.peek());
						// Zero length gives an indeterminate bar; otherwise 100 units give maximum
						// 101 with selection and mainProgress at 1, so 100 work units fill it.
						if (expectedLength == 0) {
							bar = mainGrid.createControl(ProgressBar.class, SWT.INDETERMINATE, false);
						} else {
							bar = mainGrid.createControl(ProgressBar.class, SWT.SMOOTH, false);
							bar.setMinimum(0);
							bar.setMaximum(expectedLength + 1);
							bar.setSelection(1);
							mainProgress = 1;
						}
						initiated = true;
						if (autoResize) {
							Point p = getShell().getSize();
							getShell().setRedraw(true);
							// Only grows the shell: the height is the larger of the current and
							// computed heights.
							getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, SWT.DEFAULT, true).y));
						} else
							getShell().setRedraw(true);							
					} else {
						if (subBarsColumns.isDisposed()) return;
						// Zero length makes the sub-bar indeterminate; the label is set by begin
						// in either case.
						int type = expectedLength == 0 ? (SWT.INDETERMINATE | SWT.SMOOTH) : SWT.SMOOTH;
						ProgressControl pg = subBarsColumns.createControl(ProgressControl.class, type, false);
						((GridData)pg.getLayoutData()).heightHint = 12;
						pg.begin(name, description, expectedLength);
				        bars.push(pg);
				        pushDescriptions(description);
				        listener.setMessage(description);
				        GridData data;
			    		data = new GridData(GridData.FILL_HORIZONTAL);
						data.verticalIndent = 10;
			    		// Reveals the sub-bar grid, which starts and may be collapsed to zero
			    		// height.
			    		subBarsColumns.setLayoutData(data);
			    		if (autoResize) {
			    			Point p = getShell().getSize();
				    		subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
				    		getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, SWT.DEFAULT, true).y));
			    		} else {
			    			subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
			    		}
					}
		    		if (messageViewer.getTree().isVisible())
		    			messageViewer.getTree().setFocus();
				}
			});
		}
		
		/**
		 * Coalescing flag for the main bar, written by workers and by the posted runnable, hence
		 * volatile.
		 */
		private volatile boolean isUpdating = false;
		@Override
		public void work(final int length) {
			if (dead) throw new ProgressDialogCancelledException();
			// Zero-length work does nothing.
			if (length == 0) return;
			// The main bar advances only while no sub-bar is open; otherwise the units go to the
			// top sub-bar alone.
			if (bars.size() == 0) {
				mainProgress += length;
				if (!isUpdating) {
					isUpdating = true;
					new ASyncRunnable() {
						@Override
						public void run() {
							isUpdating = false;
							if (bar.isDisposed()) return;
							bar.setSelection(mainProgress);
						}
					};
				}
			} else if (!bars.isEmpty()) {
				ProgressControl pc = bars.peek();
				pc.work(length);
				if (!pc.isUpdating())
					pc.updateProgress();
			} 
		}

		/**
		 * Posts the pop so it follows earlier posted begin work; it pops one description, then
		 * disposes the top sub-bar if one exists.
		 */
		@Override
		public void end(String optionalName) {
			if (dead) throw new ProgressDialogCancelledException();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					popMessage();
					if (bars.size() != 0) {
						ProgressControl pc = bars.pop();
						pc.dispose();
					}
				}
			});
		}

		/**
		 * Uses syncExec, so the caller waits until the labels show the value. A new name gets a
		 * label pair, reveals the grid on the first variable and triggers reordering and layout.
		 */
		public void set(final String name, final String value) {			
			if (dead) throw new ProgressDialogCancelledException();
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.handleVariable(name, value);
					boolean layout = false;
					if (!variables.containsKey(name)) {
						layout = true;
						getShell().setRedraw(false);
						VariableControls controls = new VariableControls();
						variables.put(name, controls);
						GridData dataName = new GridData(GridData.HORIZONTAL_ALIGN_END);
						GridData dataValue = new GridData(GridData.FILL_HORIZONTAL);
						dataValue.widthHint = 100;
						controls.name = new CLabel(variableGrid, SWT.NONE);
						controls.name.setText(name + ":");
						controls.name.setLayoutData(dataName);
						controls.value = new CLabel(variableGrid, SWT.NONE);
						controls.value.setLayoutData(dataValue);
						GUI.setSmall(controls.name);
						GUI.setSmall(controls.value);
						// The first variable replaces the zero-height data that kept the grid
						// collapsed.
						if (variables.size() == 1) {
							GridData data = new GridData(GridData.FILL_HORIZONTAL);
							data.verticalIndent = 0;
				    		variableGrid.setLayoutData(data);
				    		
						}

						// Keep the name/value label pairs ordered alphabetically by name
						List<String> names = new ArrayList<String>(variables.keySet());
						Collections.sort(names);
						
						// The first sorted name goes to the top; the loop then places each value
						// after its own name and the next name after that value.
						variables.get(names.get(0)).name.moveAbove(variableGrid.getChildren()[0]);
						for (int i = 1; i < names.size(); i++) {
							VariableControls above = variables.get(names.get(i - 1));
							VariableControls below = variables.get(names.get(i));
							above.value.moveBelow(above.name);
							below.name.moveBelow(above.value);
						}

						if (autoResize) {
			    			Point p = getShell().getSize();
				    		subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
				    		getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, SWT.DEFAULT, true).y));
			    		} else {
			    			subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
			    		}
					}
					// Looked up again because the entry may have just been created above.
					VariableControls controls = variables.get(name);
					controls.value.setText(value);
					controls.currentValue = value;
		    		if (layout)
		    			variableGrid.layout();
		    		if (messageViewer.getTree().isVisible())
		    			messageViewer.getTree().setFocus();
				}
			});					
		}
		
		public void set(String name, int value) {
			set(name, "" + value);
		}

		/**
		 * Adds to the value last set for the name, read with Util.toInt; a name not yet set starts
		 * from 0, so increase("x", 3) on "5" sets "8".
		 */
		public void increase(String name, int value) {
			int previous = 0;
			if (variables.containsKey(name))
				previous = Util.toInt(variables.get(name).currentValue);
			set(name, "" + (value + previous));
		}

		/**
		 * An Error message is recorded as errorMessage before any widget work, so showOkState
		 * later reports it. The first message reveals the tree at 180 px.
		 */
		@Override
		public void message(final String group, final ProgressPriority priority,
				final String message, final Serializable value) {
			
			if (priority == ProgressPriority.Error)
				errorMessage = message;
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					if (listener != null)
						listener.handleMessage(group, priority, message, value);
		    		if (messages.isEmpty()) {
		    			getShell().setRedraw(false);
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
						data.heightHint = 180;
						messageViewer.getTree().setLayoutData(data);
						messageViewer.getTree().setVisible(true);
						if (autoResize) {
			    			Point p = getShell().getSize();
				    		subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
				    		getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, SWT.DEFAULT, true).y));
			    		} else {
			    			subBarsColumns.getParent().layout();
				    		getShell().setRedraw(true);
			    		}
		    		}
		    		messageViewer.getTree().setRedraw(false);
		    		messages.add(new Message(group, priority, message, value));
		    		// Re-setting the same list makes the viewer rebuild its headers;
		    		// expandToLevel(2) then shows each header with its messages.
		    		messageViewer.setInput(messages);
		    		messageViewer.expandToLevel(2);
		    		if (messageViewer.getTree().isVisible())
		    			messageViewer.getTree().setFocus();
		    		messageViewer.getTree().setRedraw(true);
					return null;
				}
			}.start();
		}

		/**
		 * Builds the prompt on the display thread, then blocks this thread until a button answers,
		 * returning the choice index or -1 for cancel. It must not be called on the display
		 * thread, whose event loop would then never run the button handlers.
		 */
		@Override
		public int confirm(final String question, final String... choices) {
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					setConfirmChoices(question, choices);
					return null;
				}
			}.start();
			return confirmMonitor.confirm();
		}
	};

	public boolean isDead() {
		return dead;
	}


	public void setDead(boolean dead) {
		this.dead = dead;
	}


	/**
	 * Each call returns a new listener, but they share this composite's stacks, maps and bars;
	 * only the main-bar coalescing flag is per instance.
	 */
	public ProgressListener getProgressListener() {
		return new ProgressListenerImpl();
	}

    /**
     * Receives title, message, description, error and layout callbacks, plus each message and
     * variable as it arrives.
     */
    public interface ProgressCompositeListener {
        public void refreshLayout();
        public void setMessage(String message);
		public void setErrorMessage(String errorMessage);
        public void setDescription(String description);
        public void setTitle(String mainTitle, String title);
        public void handleMessage(String group, ProgressPriority priority,
				String message, Serializable object);
        public void handleVariable(String name, String value);
    }


	public void setErrorMessage(String message) {
		errorMessage = message;
	}


	/**
	 * Empties the sub-bar grid and marks the main bar as failed; the main bar must already exist.
	 */
	public void clear() {
		subBarsColumns.clear();
		bar.setState(SWT.ERROR);
	}
}
