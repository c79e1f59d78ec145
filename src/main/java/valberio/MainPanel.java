/*
 * Lays out a header strip of source buttons above a Book of pages and keeps the two in step. Each
 * added Source puts its button in the header and its panel in the book, and selecting that button
 * turns the book to its panel.
 */
package valberio;

import common.T;

import valberio.dialog.open.OpenDialog;
import valberio.source.Source;
import valberio.source.SourceComponent;
import valberio.source.SourcePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class MainPanel extends JPanel {

    private JPanel top;
    private Book bottom;
    
    private static class MainLayoutManager implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        /**
         * Relies on the header being added first and the body second; in an 800x600 panel the body
         * gets bounds 0,105 with size 800x495.
         */
        public void layoutContainer(Container parent) {
            Component header = parent.getComponent(0); 
            Component body = parent.getComponent(1);
            
            Dimension d = parent.getSize();
            header.setBounds(0, 5, d.width, 100);
            body.setBounds(0, 105, d.width, d.height-105);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(400, 0);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(400, 0);            
        }

        public void removeLayoutComponent(Component comp) {
        }        
    }
    
    public MainPanel() {
        setBackground(Color.WHITE);
        
        top = new SourcePanel();
        top.setBackground(Color.WHITE);
        
        Button b = new Button();
        b.setImage("add.png");
        top.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {            
                OpenDialog dialog = new OpenDialog(MainPanel.this, T.T("Öppna"), T.T("Vad vill du öppna?"));
                dialog.setVisible(true);
            }                
        });
        
        bottom = new Book();
        bottom.setBackground(Color.WHITE);
                
        add(top);
        add(bottom);

        setLayout(new MainLayoutManager());
    }

    public void add(final Source source) {
        final SourceComponent sc = source.getButton();
        // Index 0 puts the newest source first in both the header and the book.
        top.add(sc, 0);
        
        bottom.add(source.getPanel(), 0);
        bottom.turnTo(source.getPanel());
        
        validate();
        
        // Needs sc already inside the header, since selection clears its siblings there; the
        // listener is attached afterwards, so this initial selection does not reach it.
        sc.getInteractions().setSelected(true);
        // Replaces any listener the button already had.
        sc.getInteractions().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Interactions i = (Interactions)e.getSource();
                // Only a selection turns the page; a deselection event leaves the book as it is.
                if (i.isSelected()) {                
                    bottom.turnTo(source.getPanel());
                }
            }
        });
    }
    
    public void remove(Source source) {
        SourceComponent sc = source.getButton();
        top.remove(sc);
        
        bottom.remove(source.getPanel());
        bottom.turnTo(bottom.getFirstPage());
        top.validate();
        bottom.validate();
        
        repaint();
    }
}
