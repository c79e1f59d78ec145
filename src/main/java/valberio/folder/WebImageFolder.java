/*
 * Adds web images to a folder in three ways: from a gallery, from a drag of existing web images,
 * and from dropped files. Dropped images are first offered to the subclass's handleDrop, and only
 * accepted ones get a control inserted at dropIndex. Each file is hashed with MD5; a known image
 * is reused, and otherwise a new control is added while a WebImageUploader runs.
 */
package valberio.folder;

import common.Util;
import common.log.Logga;

import valberio.ValbeRioMain;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

public abstract class WebImageFolder extends ImageFolder
{
	protected abstract WebImageControl createImageControl(WebImageImpl image);
	protected abstract WebImageControl createImageControl(File file);
	
	public void setGallery(Gallery g)
	{
		// Gallery images skip handleDrop and are appended as they are.
		for(WebImageImpl image : g.getImages())
		{
			ImageControl ic = createImageControl(image);
			this.addImage(ic);
		}
	}
	
	protected void drop(DropTargetDropEvent dtde)
	{
		try
		{
			// File lists take the base folder's path; anything else is read as a list in the
			// webImage flavour. Read failures are printed and nothing is added.
			if(dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				super.drop(dtde);
			}
			else
			{
				List<WebImageImpl> images = Util.convertList((List<?>) dtde.getTransferable().getTransferData(webImage));
				dropImages(images);
			}
		}
		catch (UnsupportedFlavorException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
    protected void dropImages(List<WebImageImpl> images)
    {
    	for(final WebImageImpl image : images)
		{
			if(handleDrop(image, dropIndex))
			{
				ImageControl control = createImageControl(image);
				Logga.Debug("DND", "Drop image at " + dropIndex);
				// Every accepted image goes into the same index, so a batch ends up reversed:
				// dropping A then B at 0 leaves B before A.
				body.add(control, dropIndex);
			}
		}
		
		// Revalidates the grandparent so the surrounding container lays out the new controls.
		this.getParent().getParent().validate();
    }
    
    @Override
	protected void dropFiles(List<File> files)
	{
		// Iterates over a copy, so the loop does not depend on the caller's list staying
		// unchanged.
		for(File file : new ArrayList<File>(files))
		{
			String hash = Util.md5(file);
			// Reuse an already uploaded image with the same checksum instead of uploading again
			WebImageImpl image = WebImageIO.find(hash);
			if(image != null)
			{
				if(handleDrop(image, dropIndex))
				{
					WebImageControl control = createImageControl(image);
					body.add(control, dropIndex);
				}
			}
			else
			{
				// The control is inserted at once, starting at 0% progress, while the uploader
				// runs with this folder, the index, the control and the file's hash.
				WebImageControl control = createImageControl(file);
								
				WebImageUploader uploader = new WebImageUploader(this, dropIndex, control, file.getName(), hash, file, ValbeRioMain.edition());
				uploader.execute();
				
				body.add(control, dropIndex);
			}
		}
		
		this.getParent().getParent().validate();
	}
}
