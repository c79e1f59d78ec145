package valberio.source;

import common.Tuple;

import valberio.AlphaLabel;
import valberio.folder.ImageControl;
import valberio.folder.ImageFolder;

import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modules.web.website.impl.WebImageImpl;

/**
 * Shows one ImageFolder per directory. Each subdirectory gets its own folder and loader through
 * searchFolder.
 */
@Deprecated public class FileFolder extends Source {

  private String path;
  private SourceComponent button;
  
  private class FolderLoader extends SwingWorker<List<File>, Tuple<File, Image>>  {
    private ImageFolder folder;
    private File file;
    public FolderLoader(ImageFolder folder, File file) {
      this.folder = folder;
      this.file = file;
    }
    @Override
    protected List<File> doInBackground() throws Exception {
      // Scans only direct children. Files that fail to decode or decode to null are skipped
      // silently. A path that is not a directory yields an empty list.
      List<File> images = new ArrayList<File>();
      if (file.isDirectory()) {
        for (File f : file.listFiles()) {
          if (f.isDirectory())
            SwingUtilities.invokeLater(() -> searchFolder(f));
          try {
            Image i = ImageIO.read(f);
            if (i != null) {
              System.out.println(f.getAbsolutePath());
              images.add(f);
              // Each decoded image is published as soon as it is read, so controls appear one by
              // one.
              publish(new Tuple[] {Tuple.create(f, i)});
            }//if
          } catch (Exception e) { }
        }//for
      }//if
      return images;
    }
    protected void process(java.util.List<Tuple<File,Image>> chunks) {
      for (Tuple<File,Image> chunk : chunks) {
        ImageControl ic = new ImageControl(chunk.getSecond(), chunk.getFirst().getName());
        folder.addImage(ic);
      }//for
    }
    @Override
    protected void done() {
      try {
        List<File> files = get();
        AlphaLabel label = new AlphaLabel();
        label.setAlpha(1f);
        // The count label covers zero, one and many images.
        if (files.isEmpty())
          label.setText(common.T.T("Inga bilder"));
        else if (files.size() == 1)
          label.setText(common.T.T("En bild"));
        else
          label.setText(files.size() + " bilder");
        label.setFont(new Font ("Verdana", Font.PLAIN, 10));
        folder.getHeader().add(label, "right");
        folder.getHeader().validate();
      } catch (Exception e) {
        e.printStackTrace();
      }//try-catch
    }//done
  }//FolderLoader
  
  public FileFolder(String path) {
    this.path = path;
    this.button = new SourceComponent();
    File file = new File(path);
    searchFolder(file);
  }//FileFolder
  
  private void searchFolder(File file) {
    System.err.println(file.getAbsolutePath());
    // This folder accepts nothing: file drops do nothing and web image drops return false.
    ImageFolder folder = new ImageFolder() {
      @Override
      protected void dropFiles(List<File> files) {
      }//dropFiles
      @Override
      protected boolean handleDrop(WebImageImpl image, int index) {
        return false;
      }//handleDrop
    };
    add(folder);
    AlphaLabel label = new AlphaLabel();
    label.setAlpha(1f);
    String filename = file.getAbsolutePath();
    // A 60-character path shows its first 20 characters, "...", then its last 25, 48 characters in
    // all.
    if (filename.length() > 50)
      filename = filename.substring(0, 20) + "..." + filename.substring(filename.length() - 25);
    label.setText(filename);
    label.setFont(new Font ("Verdana", Font.PLAIN, 10));
    folder.getHeader().add(label, "left");
    new FolderLoader(folder, file).execute();
  }//searchFolder
  
  public String getPath() { return path; }

  @Override public SourceComponent getButton() { return button; }

}//FileFolder
