/*
 * Marks a post viewer tab with a pencil image when the manager reports any of the tab's keys as
 * changed for the current post, and clears the image otherwise. setManager has to come before
 * setPost, because setPost refreshes at once and refresh asks the manager about each key.
 */
package renterio.providers.content.posts;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;

import renterio.regman.manager.tabs.PostViewerTab;
import renterio.util.GUI;

public class PostValueTab implements PostValueControl{
	
    private PostViewerTab pvt;
	private PostValueManager.PostTemplate post;
	private PostValueManager pvm;
	private Image edit;
	private Enum<?>[] keys;
	
	public PostValueTab(PostViewerTab pvt, Enum<?>[] keys)
	{
		this.pvt = pvt;
		this.keys = keys;
		
		edit = GUI.loadImage("images/silk/pencil.png", false);
		GUI.disposer(pvt.getParent(), edit);
	}
	
	@Override
	public void refresh(boolean updateControl)
	{
		// The updateControl flag is ignored, so both overloads compute the tab image the same way.
		refresh();
	}

	@Override
	public void refresh()
	{
	    // Without a post the image is left as it was.
	    if(post != null){
	        // Se muestra el lápiz si alguna de las claves ha cambiado
	        Image image = null;
	        for(Enum<?> key: keys){
	            if(pvm.isChanged(post, PostValueManager.PostValueKey.make(key)))
	                image = edit;
	        }
            pvt.setImage(image);
	    }
	}
	
	@Override
	public void setManager(PostValueManager pvm)
	{
		this.pvm = pvm;
	}
	
	@Override
	public void setPost(PostValueManager.PostTemplate post)
	{
	    this.post = post;
	    
	    refresh();
	}
	
	@Override
	public void addControlDisposeListener(DisposeListener disposeListener)
	{
	    pvt.getParent().addDisposeListener(disposeListener);
	}

}
