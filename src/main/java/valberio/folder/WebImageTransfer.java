/*
 * Carries a list of web images through Swing drag-and-drop or clipboard transfers under the single
 * flavor ImageFolder.webImage.
 */
package valberio.folder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import modules.web.website.impl.WebImageImpl;

public class WebImageTransfer implements Transferable {

  private List<WebImageImpl> images;

  public WebImageTransfer(List<WebImageImpl> images) {
    this.images = images;
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // Flavors are compared by identity, so only that exact DataFlavor instance is accepted; the
    // list given to the constructor is returned as is.
    if (flavor == ImageFolder.webImage) {
      return images;
    } else {
      throw new UnsupportedFlavorException(flavor);
    }//if-else
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {ImageFolder.webImage};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor == ImageFolder.webImage;
  }

}//class WebImageTransfer
