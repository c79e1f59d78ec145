/*
 * Shows one web album as an image folder panel with a header of controls. AlbumLoader fetches the
 * album's gallery images off the event thread and adds a control for each one. The anonymous
 * WebImageFolder tags images dropped into it with the album. Controls get a remove action that
 * untags the image from the album and takes the control out of the folder. The header's two
 * toggles write the album's hidden flag and edition straight back to the album.
 */
package valberio.source;

import common.context.Context;

import valberio.AlphaButtonBar;
import valberio.AlphaLabel;
import valberio.ColorTag;
import valberio.ValbeRioMain;
import valberio.folder.ImageFolder;
import valberio.folder.WebImageControl;
import valberio.folder.WebImageFolder;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.web.website.iface.WebAlbum;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

public class AlbumFolder extends Source {

  private WebAlbum album;
  private SourceComponent button;
  private ImageFolder folder;
  private JPanel header;
  private ColorTag hideButton;
  private ColorTag globalButton;

  /**
   * Runs Gallery.getImages in the background; done runs on the event thread, so controls are added
   * to the folder there. If loading fails, the exception is printed and the folder stays empty.
   */
  private class AlbumLoader extends SwingWorker<List<WebImageImpl>, Void> {
    public AlbumLoader() {
    }

    @Override
    protected List<WebImageImpl> doInBackground() throws Exception {
      Gallery gallery = new Gallery(album.getCup(), album.getEdition(), album);
      List<WebImageImpl> images = gallery.getImages();
      return images;
    }

    @Override
    protected void done() {
      try {
        for (WebImageImpl image : get()) {
          final WebImageControl ic = new WebImageControl(image);
          ic.addRemoveListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              ic.image.untag(album);
              folder.removeImage(ic);
            }
          });
          folder.addImage(ic);
        }//for
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public AlbumFolder(WebAlbum album) {
    this.album = album;
    button = new SourceComponent();
    // The sidebar button uses the menu title in the cup's default language, while the header title
    // below uses the Swedish content.
    button.setLabel(album.getPage().getContent(Context.getContext().getCup().getDefaultLanguage()).getMenuTitle());
    folder = new WebImageFolder() {
      @Override
      protected boolean handleDrop(WebImageImpl image, int index) {
        if (image.hasTag(album))
          return false;
        image.tag(album);
        return true;
      }

      @Override
      protected WebImageControl createImageControl(WebImageImpl image) {
        WebImageControl wic = new WebImageControl(image) {
          @Override
          public void setImage(WebImageImpl image) {
            super.setImage(image);
            final WebImageControl control = this;
            addRemoveListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                control.image.untag(album);
                folder.removeImage(control);
              }
            });          
          }

        };
        return wic;
      }//createImageControl

      @Override
      protected WebImageControl createImageControl(File file) {
        // For a control built from a local file, the remove action is attached when setImage
        // supplies the uploaded web image, as WebImageUploader.done does.
        WebImageControl wic = new WebImageControl(file) {
          @Override
          public void setImage(WebImageImpl image) {
            super.setImage(image);
            final WebImageControl control = this;
            addRemoveListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                control.image.untag(album);
                folder.removeImage(control);
              }
            });          
          }

        };
        return wic;
      }//createImageControl
    };
    header = folder.getHeader();
    Language lang = (Language)LanguageImpl.getByCode.getEntity("sv");
    AlphaLabel label = new AlphaLabel();
    label.setAlpha(1f);
    label.setText(album.getPage().getUsableContent(lang).getTitle());
    label.setFont(new Font ("Verdana", Font.PLAIN, 10));
    header.add(label, "left");
    
    AlphaButtonBar bar = new AlphaButtonBar();
    hideButton = new ColorTag();
    hideButton.setAlpha(1f);
    hideButton.setForeground(Color.BLACK);
    bar.add(hideButton);
    // The toggle starts from the album's stored hidden flag, and each click writes the new
    // selection back; selected means hidden.
    hideButton.getInteractions().setSelected(album.isHidden());
    hideButton.getInteractions().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean isSelected = hideButton.getInteractions().isSelected();
        album.setHidden(isSelected);
      }
    });
    label = new AlphaLabel();
    label.setAlpha(1f);
    label.setMargin(2);
    label.setBackground(Color.WHITE);
    label.setForeground(Color.BLACK);
    label.setText(common.T.T("Göm album"));
    label.setFont(new Font ("Verdana", Font.PLAIN, 10));
    bar.add(label);

    globalButton = new ColorTag();
    globalButton.setAlpha(1f);
    globalButton.setForeground(Color.BLACK);
    bar.add(globalButton);
    // Selected means no edition, so the album applies to every year. Deselecting binds it to the
    // edition currently chosen in ValbeRioMain.
    globalButton.getInteractions().setSelected(album.getEdition() == null);
    globalButton.getInteractions().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean isSelected = globalButton.getInteractions().isSelected();
        if (!isSelected) {
          // The edition is read at click time, so later switching the chosen edition does not
          // rebind albums that were already set.
          Edition edition = ValbeRioMain.edition();
          album.setEdition(edition);
        } else {
          album.setEdition(null);
        }//if-else
      }
    });
    label = new AlphaLabel();
    label.setAlpha(1f);
    label.setMargin(2);
    label.setBackground(Color.WHITE);
    label.setForeground(Color.BLACK);
    label.setText(common.T.T("Album gäller för alla år?"));
    label.setFont(new Font ("Verdana", Font.PLAIN, 10));
    bar.add(label);

    header.add(bar, "left");
    // Loading starts only after the header is built; images arrive later on the event thread.
    new AlbumLoader().execute();
    
    add(folder);
  }
  
  @Override public SourceComponent getButton() { return button; }

}//class AlbumFolder
