/*
 * Keeps hover and selection state for one component and applies list-style selection rules across
 * the siblings in its parent. The constructor hooks mouse events: release toggles selection using
 * the modifier keys, and enter and exit set hover. setSelected decides, from check mode, radio
 * mode and Shift/Ctrl, which siblings change. Siblings are changed through forceSelected, so they
 * send no event, and the owning component's update() is called so it can repaint. A single
 * ActionListener is told of the change, with this object as the event source.
 */
package valberio;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class Interactions {

    private Component component;
    private Interactive interactive;
    
    private boolean radio;
    private boolean check;
    private boolean hoover;
    private boolean selected;
    private ActionListener listener;
    
    public Interactions(Component component) {
        this.component = component;
        // The component must also implement Interactive, otherwise this cast throws.
        interactive = (Interactive)component;
        component.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                setSelected(!isSelected(), e.getModifiersEx());
            }
            
            public void mouseEntered(MouseEvent e) {
                // Entering with the left button held does not count as hover.
                if (!is(e.getModifiersEx(), MouseEvent.BUTTON1_DOWN_MASK)) {
                    setHoover(true);
                }
            }
            
            public void mouseExited(MouseEvent e) {
                // Exit also fires when the pointer moves onto a child, so hover is cleared only
                // when the screen point lies outside the component's bounds; the event is then
                // passed on to the grandparent. getLocationOnScreen throws when the component is
                // not showing, which also clears hover.
                if (isHoover()) {
                    Dimension d = component.getSize();
                    try {
                        Point p = component.getLocationOnScreen();
                        Rectangle r = new Rectangle(p.x, p.y, d.width, d.height);
                        if (!r.contains(e.getLocationOnScreen())) {
                            setHoover(false);
                            component.getParent().getParent().dispatchEvent(e);
                        }
                    } catch (Exception ex) {
                        setHoover(false);
                    }
                }
            }
        });
    }
    
    public void setRadio(boolean radio) {
        this.radio = radio;
    }
    
    public void setCheck(boolean check) {
        this.check = check;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public void setSelected(boolean selected) {
        setSelected(selected, 0);
    }
    
    public void setSelected(boolean selected, int key) {
        this.selected = selected;
        
        // Check mode toggles each item on its own, leaving the siblings untouched.
        if (check) {
            sendActionEvent();
            interactive.update();
            return;
        }
        
        if (selected) {
            // Radio mode, or a click without Shift or Ctrl, makes this the only selection; Ctrl
            // alone keeps the others as they are.
            if (radio || (!is(key, MouseEvent.SHIFT_DOWN_MASK) && !is(key, MouseEvent.CTRL_DOWN_MASK))) {
                System.out.println("Deselect all");
                for (Component c : component.getParent().getComponents()) {
                    if (c == component)
                        continue;
                    if (isInteractive(c)) {
                        getInteractions(c).forceSelected(false);
                    }
                }
            } else if (is(key, MouseEvent.SHIFT_DOWN_MASK)) {
                // Check for previous selection spanning
                int before = -1, after = -1, index = -1;
                boolean found = false;
                Component [] comps = component.getParent().getComponents();
                // before ends as the first index of the last run of selected siblings ahead of
                // this one, and after as the last index of the first run behind it. With siblings
                // 0..5, where 0, 1 and 3 are selected, a Shift-click on 5 goes like this: i=1
                // keeps before at 0 because 1 is adjacent, and i=3 moves it to 3. So 3..5 get
                // selected and 0 and 1 are cleared.
                for (int i = 0; i < comps.length; i++) {                    
                    if (comps[i] == component) {
                        found = true;
                        index = i;
                        continue;
                    }
                    
                    if (!isInteractive(comps[i]))
                        continue;
                    Interactions ia = getInteractions(comps[i]);
                    if (!ia.isSelected())
                        continue;
                    
                    if (!found) {
                        if (before == -1 || (before+1) < i) {
                            before = i;
                        }
                    } else {
                        if (after != -1 && i > (after+1)) {
                            break;
                        }
                        after = i;                        
                    }
                }
                
                System.out.println(before + ":" + index + ":" + after);
                
                // A run behind this item wins over a run ahead of it; every sibling outside the
                // chosen range is deselected.
                if (after != -1) {
                    for (int i = 0; i < comps.length; i++) {
                        if (isInteractive(comps[i])) {
                            Interactions ia = getInteractions(comps[i]); 
                            ia.forceSelected(i >= index && i <= after);
                        }
                    }
                } else if (before != -1) {
                    for (int i = 0; i < comps.length; i++) {
                        if (isInteractive(comps[i])) {
                            Interactions ia = getInteractions(comps[i]); 
                            ia.forceSelected(i >= before && i <= index);
                        }
                    }                    
                }
            }
            
        } else {            
            // this.selected is already false here, so count covers only the other siblings.
            int count = getSelectionCount();            
            // A plain click on one of several selected items keeps it and clears the rest through
            // setSelected(true).
            if (count > 0 && !is(key, MouseEvent.SHIFT_DOWN_MASK) && !is(key, MouseEvent.CTRL_DOWN_MASK)) {
                setSelected(true);
                sendActionEvent();
                return;
            } else if (is(key, MouseEvent.SHIFT_DOWN_MASK)) {
                forceSelected(true);
                sendActionEvent();
                return;
            }
        }
        sendActionEvent();
        interactive.update();
    }
    
    public int getSelectionCount() {
        return getSelection().size();
    }
    
    /**
     * Unchecked cast: the caller's T must fit every selected sibling, this component included.
     */
    public <T> List<T> getSelection() {
        List<T> selection = new ArrayList<T>(); 
        for (Component c : component.getParent().getComponents()) {
            if (isInteractive(c) && getInteractions(c).isSelected())
                selection.add((T)c);
        }
        return selection;
    }

    /**
     * Changes state without notifying the listener; update() runs only on an actual change.
     */
    private void forceSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            interactive.update();
        }
    }
    
    /**
     * True only when every bit of key is set in value.
     */
    private boolean is(int value, int key) {
        return (value & key) == key;
    }
    
    private boolean isInteractive(Component c) {
        return c instanceof Interactive;
    }
    
    private Interactions getInteractions(Component c) {
        return ((Interactive)c).getInteractions();
    }
    
    public boolean isHoover() {
        return hoover;
    }
    
    /**
     * Calls update() even when the value does not change.
     */
    public void setHoover(boolean hoover) {
        this.hoover = hoover;
        interactive.update();
    }
    
    private void sendActionEvent() {
        if (listener != null) {
            // MainPanel reads the Interactions back through getSource().
            listener.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }
    
    public void addActionListener(ActionListener listener) {
        // Stores a single listener, replacing any earlier one.
        this.listener = listener;
    }
}
