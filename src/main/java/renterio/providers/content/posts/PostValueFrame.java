/*
 * Base composite for controls bound to one post setting held by a PostValueManager. refresh starts
 * two AsyncTasks. RefreshFrameTask picks a background colour from the setting's state and applies
 * it in updateGUI. RefreshControlTask calls the subclass's doRefresh. The FillLayout's 2-pixel
 * margin lets that background show as a border around the child control. setManager and setKey
 * should come before setPost, since setPost refreshes at once.
 */
package renterio.providers.content.posts;

import common.log.Logga;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ToolTipManager;
import renterio.async.AsyncTask;
import renterio.util.GUI;

public abstract class PostValueFrame extends Composite implements PostValueControl
{
	
	private class RefreshFrameTask extends AsyncTask
	{
		
		private Color color;
		
		public RefreshFrameTask()
		{
			
			super(-1);
			
		}
		
		@Override
		protected void runTask()
		{
			
			if (post != null)
			{
				
				if (key != null)
				{
					
					// Changed takes precedence over revised: a setting that is both shows red.
					if (pvm.isChanged(post, key))
					{
						
						color = red;
						
					}
					else
					{
						
						if (pvm.isRevised(post, key))
						{
							
							color = yellow;
							
						}
						else
						{
							
							color = null;
							
						}
						
					}
					
				}
				else
				{
					// A missing key is reported as a crash, together with whatever context is available
					
					try
					{
						
						// Label text stored on the widget under "label", used only to add context
						// to the crash report.
						final Object labelObject = getData("label");
						
						String label = null;
						
						if (labelObject != null)
						{
							
							label = (String) labelObject;
							
						}
						
						if (PostValueFrame.this instanceof PostValueText)
						{
							
							String text = ((PostValueText) PostValueFrame.this).getText();
							
							Logga.Crash(new NullPointerException("PostValueText: 'key' is null for post: "
									+ PostValueFrame.this.post + ". Text was: " + text + ". Label was: "
									+ label));
							
						}
						else
						{
							
							Logga.Crash(new NullPointerException(PostValueFrame.this.getClass().getSimpleName()
									+ ": 'key' is null for post: " + PostValueFrame.this.post + ". Label was: "
									+ label));
							
						}
						
					}
					catch (Exception e)
					{
						
					}
					
				}
				
			}
			else
			{
				
				// No post means no highlight: the background is reset.
				color = null;
				
			}
			
		}
		
		@Override
		protected void updateGUI()
		{
			
			// The colour is applied only while the composite is still alive.
			if (!isDisposed())
			{
				
				setBackground(color);
				
			}
			
		}
		
	}
	
	private class RefreshControlTask extends AsyncTask
	{
		
		private Color color;
		
		public RefreshControlTask()
		{
			
			super(-5);
			
		}
		
		@Override
		protected void runTask()
		{
			
			// doRefresh runs inside the task, and the subclasses shown post their widget changes
			// through SyncRunnable themselves.
			doRefresh();
			
		}
		
		/**
		 * Nothing to apply here; the subclasses update their widgets from doRefresh.
		 */
		@Override
		protected void updateGUI()
		{
			
		}
		
	}
	
	protected PostValueManager.PostTemplate post;
	
	protected PostValueManager pvm;
	
	protected PostValueManager.PostValueKey key;
	
	private Color yellow;
	
	private Color red;
	
	/**
	 * One task instance of each kind is created per frame and reused by every refresh.
	 */
	private RefreshFrameTask refreshFrame = new RefreshFrameTask();
	
	private RefreshControlTask refreshControl = new RefreshControlTask();
	
	/**
	 * Subclasses can clear this so that refresh only updates the frame colour.
	 */
	protected volatile boolean updateControl = true;
	
	public PostValueFrame(final Composite parent,
			final int style)
	{
		
		super(parent, style);
		
		final FillLayout layout = new FillLayout();
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		
		setLayout(layout);
		
		// Both colours are registered with GUI.disposer together with this composite.
		yellow = GUI.SWTColor(GUI.RGB_YELLOW);
		red = GUI.SWTColor(GUI.RGB_RED_DARK);
		
		GUI.disposer(this, yellow, red);
		
	}
	
	/**
	 * Attaches a 100x100 yellow tooltip composite to the first child, so at least one child must
	 * exist before this is called.
	 */
	protected void createHistoryControl()
	{
		
		final Control control = getChildren()[0];
		
		final ToolTipManager ttm = new ToolTipManager(control, 6, 7);
		
		final Composite c = ttm.createTip(Composite.class, SWT.NONE);
		c.setSize(100, 100);
		c.setBackground(yellow);
		
	}
	
	@Override
	public void setPost(final PostValueManager.PostTemplate post)
	{
		
		this.post = post;
		
		refresh();
		
	}
	
	public void setKey(final Enum<?> key,
			final String... suffix)
	{
		
		this.key = PostValueManager.PostValueKey.make(key, suffix);
		
	}
	
	@Override
	public void setManager(final PostValueManager pvm)
	{
		
		this.pvm = pvm;
		
	}
	
	@Override
	public final void refresh()
	{
		
		refresh(true);
		
	}
	
	/**
	 * The frame colour is always refreshed. The control is refreshed only when both the argument
	 * and the updateControl field are true.
	 */
	@Override
	public final void refresh(final boolean updateControl)
	{
		
		refreshFrame.start();
		
		if (updateControl
				&& this.updateControl)
		{
			
			refreshControl.start();
			
		}
		
	}
	
	@Override
	public void addControlDisposeListener(final DisposeListener disposeListener)
	{
		
		addDisposeListener(disposeListener);
		
	}
	
	/**
	 * Implemented by each bound control to load the stored value into its widget.
	 */
	protected abstract void doRefresh();
	
}
