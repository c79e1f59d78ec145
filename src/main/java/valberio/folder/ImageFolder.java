/*
 * An abstract panel that shows image tiles and buttons in a body area, placed between a 20-pixel
 * header and a footer; FolderLayout sizes the body by counting rows of images. The body is a drop
 * target. While a supported flavor is dragged over it, the body turns green, dropIndex is worked
 * out from the grid cell under the pointer, the neighbours of that cell are moved 2 pixels off
 * their anchor points, and an insertion line is painted. When a file list is dropped, FileDropper
 * passes the files to the subclass's dropFiles in the background in chunks of 20, waiting on
 * WebImageUploader between chunks. The anchors map is handed to AnchoredFlowLayout and read back
 * as each child's resting location, so the nudges can be undone.
 */
package valberio.folder;

import common.Util;

import valberio.Button;
import valberio.layout.AnchoredFlowLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import modules.web.website.impl.WebImageImpl;

@SuppressWarnings("serial")
public abstract class ImageFolder extends JPanel {
    /**
     * The constructor runs on the event thread and may add widgets to the footer; process and done
     * also run there, while doInBackground does not.
     */
    private class FileDropper extends SwingWorker<Void, File> {
        private List<File> files;
        private JProgressBar progress;
        private JLabel label;
        private int value = 0;
        public FileDropper(List<File> files) {
            this.files = files;
            progress = new JProgressBar(0, files.size());
            label = new JLabel();
            label.setText("(0/" + files.size() + " bilder)");

            // A progress bar and counter appear only for more than 40 files; smaller drops show
            // nothing in the footer.
            if (files.size() > 40) {
                footer.add(progress);
                footer.add(label);
                validate();
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Hand the files over in chunks of 20, waiting for pending uploads in between
            for (int i = 0; i < files.size(); i += 20) {
                WebImageUploader.waitForUploaders();
                List<File> chunks = files.subList(i, Math.min(i + 20, files.size()));
                // dropFiles is called from the worker thread, never from the event thread.
                dropFiles(chunks);
                // Each file is published as its own element, so process adds up files, not chunks;
                // for 45 files the chunks are 20, 20 and 5 and the label ends at 45/45.
                publish(chunks.toArray(new File[0]));
            }
            return null;
        }

        @Override
        protected void process(List<File> chunks) {
            value += chunks.size();
            label.setText("(" + value + "/" + files.size() + " bilder)");
            progress.setValue(value);
        }

        @Override
        protected void done() {
            // Runs even if the background work threw, and it clears everything in the footer, not
            // only this worker's widgets.
            footer.removeAll();
            validate();
        }
    }
    /**
     * Cells are the tile size plus gaps: 100x120 becomes 115 wide and 125 high. Children are
     * looked up by index, so the order header, body, footer must be kept.
     */
    protected class FolderLayout implements LayoutManager {
        private int width;
        private int height;

        public FolderLayout(Dimension d) {
            width = d.width + 15;
            height = d.height + 5;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void layoutContainer(Container parent) {
            Component header = parent.getComponent(0);
            JPanel body = (JPanel)parent.getComponent(1);
            Component footer = parent.getComponent(2);
            Dimension d = parent.getSize();
            // Buttons do not count toward rows. With a width of 460 and a cell width of 115 there
            // are 4 per row, so 9 images need ceil(2.25) = 3 rows, giving 375 px. The floor of 1
            // keeps a narrow panel from counting less than one column, and only whole cells count.
            int imageCount = body.getComponentCount() - buttonCount;
            int height = this.height *
                (int)Math.ceil(imageCount / (double)Math.max(1, d.width / width));
            // The body is never shorter than 60 pixels when it holds buttons, or 30 pixels
            // otherwise, so an empty folder still offers a drop area.
            height = Math.max(height, buttonCount > 0 ? 60 : 30);
            int footerHeight = footer.getPreferredSize().height;

            // The header is fixed at 20 pixels, the footer sits directly under it at its preferred
            // height, and the body comes last.
            header.setBounds(0, 0, d.width, 20);
            footer.setBounds(0, 20, d.width, footerHeight);
            body.setBounds(0, 20 + footerHeight, d.width, height);
        }

        /**
         * Uses the same row count as layoutContainer, plus 20 for the header, with floors of 80
         * and 50 (the body floors plus the header) and the footer height added. The width is the
         * parent's current width, so at width 0 each image counts as its own row.
         */
        @Override
        public Dimension minimumLayoutSize(Container parent) {
            JPanel body = (JPanel)parent.getComponent(1);
            Component footer = parent.getComponent(2);
            Dimension d = parent.getSize();
            int imageCount = body.getComponentCount() - buttonCount;
            int height = this.height *
                (int)Math.ceil(imageCount / (double)Math.max(1, d.width / width)) + 20;
            height = Math.max(height, buttonCount > 0 ? 80 : 50);
            height += footer.getPreferredSize().height;
            return new Dimension(d.width, height);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return minimumLayoutSize(parent);
        }

        @Override
        public void removeLayoutComponent(Component comp) {}
    }

    /**
     * dropLocation is null whenever no supported drag is over the body; paintComponent draws the
     * insertion mark only while it is set.
     */
    private class FolderBody extends JPanel {
        DropTarget dropTarget = new DropTarget();
        Point dropLocation;
        public FolderBody() {
            dropTarget.setComponent(this);
            setDropTargetListener(new DropTargetListener() {
                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    // The background turns green even for rejected flavors, and dragExit turns it
                    // back to white.
                    if (!ImageFolder.hasSupportedFlavor(dtde.getTransferable())) {
                        dropLocation = null;
                        dropIndex = -1;
                        dtde.rejectDrag();
                    } else {
                        dragOver(dtde);
                    }
                    body.setBackground(new Color(208,255,219));
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    dropLocation = null;
                    dropIndex = -1;
                    header.setHoover(false);
                    // Every body child needs an entry in anchors, or setLocation would get null.
                    for (int j = 0; j < body.getComponents().length; j++) {
                        Component c = body.getComponent(j);
                        c.setLocation(anchors.get(c));
                    }
                    body.setBackground(Color.WHITE);
                    body.repaint();
                }

                @Override
                public void dragOver(DropTargetDragEvent dtde) {
                    if (!ImageFolder.hasSupportedFlavor(dtde.getTransferable())) {
                        dropLocation = null;
                        dropIndex = -1;
                        dtde.rejectDrag();
                        return;
                    } else {
                        header.setHoover(true);
                    }
                    dropLocation = dtde.getLocation();
                    int x = dropLocation.x;
                    int y = dropLocation.y;
                    // The grid uses 105x125 cells. For example, pointer (230, 140) in a body 460
                    // wide gives cell (2, 1), 4 cells per row and index 6; dropIndex is capped at
                    // the child count, but the nudging below uses the uncapped value.
                    int ix = x / 105;
                    int iy = y / 125;
                    int i = iy * (getWidth() / 105) + ix;
                    dropIndex = Math.min(i, body.getComponentCount());
                    // Nudge the neighbours of the drop position apart
                    for (int j = 0; j < body.getComponents().length; j++) {
                        // The child before the index moves 2 pixels left, the child at the index
                        // moves 2 pixels right, and all others go back to their anchors.
                        if (j == i - 1) {
                            Component c = body.getComponent(j);
                            Point to = anchors.get(c);
                            to = new Point(to.x - 2, to.y);
                            c.setLocation(to);
                        } else if (j == i) {
                            Component c = body.getComponent(j);
                            Point to = anchors.get(c);
                            to = new Point(to.x + 2, to.y);
                            c.setLocation(to);
                        } else {
                            Component c = body.getComponent(j);
                            c.setLocation(anchors.get(c));
                        }
                    }
                    body.repaint();
                }

                @Override
                public void dropActionChanged(
                        DropTargetDragEvent dtde) {
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    if (!ImageFolder.hasSupportedFlavor(dtde.getTransferable())) {
                        dropLocation = null;
                        dropIndex = -1;
                        dtde.dropComplete(false);
                        return;
                    }
                    header.setHoover(false);
                    // The drop has to be accepted before getTransferData may be read in
                    // ImageFolder.drop.
                    dtde.acceptDrop(dtde.getDropAction());
                    // ImageFolder.drop acts only on file lists, so a drop carrying only the
                    // webImage flavor changes nothing here unless a subclass overrides drop.
                    ImageFolder.this.drop(dtde);
                    dtde.dropComplete(true);
                    body.validate();
                    dropLocation = null;
                    dropIndex = -1;
                    body.setBackground(Color.WHITE);
                    repaint();
                }
            });
        }

        /**
         * A DropTarget holds a single listener; a second add throws TooManyListenersException,
         * which is printed.
         */
        protected void setDropTargetListener(DropTargetListener dtl) {
            try {
                dropTarget.addDropTargetListener(dtl);
            } catch (TooManyListenersException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // An empty body gets a horizontal line at half height. Otherwise a vertical line marks
            // the left edge of the hovered cell; for cell (2, 1) it runs at x 212 from y 130 to
            // 230.
            if (dropLocation != null) {
                if (getComponentCount() == 0) {
                    Graphics2D g2d = (Graphics2D)g.create();
                    g2d.setStroke(new BasicStroke(3));
                    g2d.setColor(Color.LIGHT_GRAY);
                    g2d.drawLine(30, getHeight() / 2, getWidth() - 60, getHeight() / 2);
                    g2d.dispose();
                } else {
                    int x = dropLocation.x;
                    int y = dropLocation.y;
                    int ix = x / 105;
                    int iy = y / 125;
                    Graphics2D g2d = (Graphics2D)g.create();
                    g2d.setStroke(new BasicStroke(3));
                    g2d.setColor(Color.LIGHT_GRAY);
                    g2d.drawLine(ix * 105 + 2, iy * 125 + 5, ix * 105 + 2, iy * 125 + 105);
                    g2d.dispose();
                }
            }
        }
    }

    public static boolean hasSupportedFlavor(Transferable transferable) {
        return transferable.isDataFlavorSupported(webImage)
                || transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    /**
     * DataFlavor(Class, String) gives a serialized-object MIME type whose representation class is
     * List; only the display name tells it apart.
     */
    public static DataFlavor webImage = new DataFlavor(List.class, "Cup Manager WebImage");

    ImageFolderHeader header;
    JPanel body;
    JPanel footer;
    /**
     * Set to -1 whenever there is no valid drop; during a drag it holds the hovered cell index,
     * capped at the body's child count.
     */
    int dropIndex;

    /**
     * Kept up to date by addButton and removeButton and subtracted from the body's child count, so
     * only images count toward rows.
     */
    private int buttonCount;

    private Map<Component, Point> anchors = new HashMap<Component, Point>();

    /**
     * The order header, body, footer is the order FolderLayout relies on.
     */
    public ImageFolder() {
        setBackground(Color.WHITE);
        header = new ImageFolderHeader(this);
        footer = new ImageFolderFooter();
        body = new FolderBody();
        body.setLayout(new AnchoredFlowLayout(anchors, FlowLayout.LEFT));
        body.setBackground(Color.WHITE);

        setLayout(new FolderLayout(new Dimension(100, 120)));
        add(header);
        add(body);
        add(footer);
    }

    public JPanel getHeader() {
        return header;
    }

    /**
     * Keeps the body children that are instances of clazz or a subclass of it, in display order.
     */
    @SuppressWarnings("unchecked")
    public <T extends ImageControl> List<T> getImageControls(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (Component c : body.getComponents()) {
            if (clazz.isInstance(c)) {
                list.add((T)c);
            }
        }
        return list;
    }

    /**
     * Compares by identity, not with equals.
     */
    public boolean hasImage(ImageControl ic) {
        for (Component c : body.getComponents()) {
            if (c == ic) {
                return true;
            }
        }

        return false;
    }

    public boolean hasButton(Button b) {
        for (Component c : body.getComponents()) {
            if (c == b) {
                return true;
            }
        }

        return false;
    }

    /**
     * Validates the grandparent, so the folder must already sit inside at least two containers, or
     * getParent returns null.
     */
    public void addImage(ImageControl ic) {
        body.add(ic);
        getParent().getParent().validate();
    }

    public void addButton(Button button) {
        body.add(button);
        buttonCount++;
        getParent().getParent().validate();
    }

    public void removeButton(Button button) {
        body.remove(button);
        buttonCount--;
        getParent().getParent().validate();
    }

    public void removeImage(ImageControl ic) {
        body.remove(ic);
        getParent().getParent().validate();
        body.repaint();
    }

    @SuppressWarnings("unchecked")
    protected void drop(DropTargetDropEvent dtde) {
        try {
            if (dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Loading happens in FileDropper so that the drop callback on the event thread
                // returns quickly.
                List<File> files = Util.convertList((List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
                new FileDropper(files).execute();
            }
        } catch (UnsupportedFlavorException e) {
            // A failed transfer is only printed; the listener still reports the drop as complete.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives at most 20 files per call, on the worker thread, after the pending uploads have
     * been waited for.
     */
    protected abstract void dropFiles(List<File> files);

    protected abstract boolean handleDrop(WebImageImpl image, int index);

    /**
     * Turns both the body and the header drop targets on or off, so the header must have a drop
     * target of its own.
     */
    public void enableDrop(boolean enabled) {
        body.getDropTarget().setActive(enabled);
        header.getDropTarget().setActive(enabled);
    }
}
