/*
 * Binds a text field to one setting of the current post. Typing sends the new text to the manager
 * through the inherited pvm, and doRefresh copies the stored value back into the field. The
 * updating flag marks text set by refresh, so the modify listener does not take it for a user
 * edit. With no post the field is disabled and emptied.
 */
package renterio.providers.content.posts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

import renterio.SyncRunnable;
import renterio.verifiers.VerifyNumberListener;

public class PostValueText extends PostValueFrame
{
	private class TextModifyListener implements ModifyListener
	{
		@Override
		public void modifyText(final ModifyEvent e)
		{
			// Only edits that differ from the stored value are forwarded, and only while a post is
			// set.
			if(post != null && !updating && !pvm.getSetting(key, post).get().equals(text.getText()))
			{
			    // The inherited updateControl flag is false only while this edit is being
			    // recorded, and is set back to true afterwards.
			    updateControl = false;
				pvm.change(key, post, text.getText(), true);
				updateControl = true;
			}
		}	
	}

	private volatile boolean updating = false;
	private Text text;
	
	public PostValueText(final Composite c, final int type)
	{
		super(c, SWT.NONE);
		
		text = new Text(this, type);
		
		text.addModifyListener(new TextModifyListener());	
		text.setEnabled(false);
	}
	
	@Override
	public void setMenu(final Menu menu)
	{
		text.setMenu(menu);
	}
	
	@Override
	public void doRefresh()
	{
		if(text.isDisposed()) return;
		
		if(post != null)
		{
			final String string = pvm.getSetting(key, post).get();
			
			new SyncRunnable()
			{
				@Override
				public Object run()
				{
					if(text.isDisposed()) return null;
					
					// Set inside the runnable because setText fires the modify listener, which
					// must see the flag while the text is replaced.
					updating = true;
					text.setEnabled(true);
					// Text is replaced only when it differs, so a refresh that follows the user's
					// own typing leaves the field and caret alone.
					if(!text.getText().equals(string))
					{
						// Se conserva la posición del cursor
						final int caret = text.getSelection().x;
						text.setText(string);
						// Puts the caret back at its old character offset; for example, a caret at
						// offset 3 is placed at offset 3 in the new text.
						text.setSelection(caret);
					}
					updating = false;
					return null;
				}
			}.start();
		}
		else
			new SyncRunnable()
			{
				@Override
				public Object run()
				{
					if(text.isDisposed()) return null;
					
					updating = true;
					text.setEnabled(false);
					text.setText("");
					updating = false;
					return null;
				}
			}.start();
	}
	
	public void setEditable(final boolean b)
	{
		if(!text.isDisposed()) text.setEditable(b);
	}
	
	public void addVerifyListener(final VerifyNumberListener textVerifier)
	{
		text.addVerifyListener(textVerifier);
	}
	
	public void addModifyListener(final ModifyListener listener)
	{
		text.addModifyListener(listener);
	}
	
	public void setText(final String string)
	{
		text.setText(string);
	}
	
	public String getText()
	{
		return text.getText();
	}
	
	public String getSelectedText()
	{
		return text.getSelectionText();
	}
}
