/*
 * Form for adding a new class or editing an existing one, shown as a page inside a
 * CategoryControl's stack. The constructor builds only the top menu row; addMouseTrackListener
 * builds every other widget, so it has to run before setSource. setCategoryControl has to run
 * before any click, because every handler goes through cc. setSource fills the fields and picks
 * add or edit mode, the modify listener on the name keeps the short name and age in step, and the
 * OK button turns the fields into Items, reports the chosen one through cc.listener and flips the
 * stack back to the source page.
 */
package renterio.settings.category;

import common.T;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

public class AlternativeBody extends ColumnGrid {
    /**
     * fg is the hover colour of the link labels and gray their resting colour; both, plus white,
     * are registered with GUI.disposer together with this control.
     */
    private Color fg, gray;
    private Color white = GUI.SWTColor(SWT.COLOR_WHITE);
    private RowGrid menu;
    private MouseTrackListener mtl;
    private Text name;
    private Text shortName;
    private Text age;
    private Button ok;
    private CategoryControl cc;
    private List<Item> items;
    /**
     * Set by setSource; shortBase decides how the modify listener rebuilds the short name.
     */
    private String longBase, shortBase;
    /**
     * source is the page shown after OK, undo the page shown after Tillbaka or Avbryt.
     */
    private Composite source;
    private Composite undo;
    /**
     * Non-null only in edit mode, set by the six-argument setSource; OK then updates this item
     * instead of creating new ones.
     */
    private Item item;

    public AlternativeBody(Composite parent, int type) {
        super(parent, type);
        
        this.fg = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
        this.gray = GUI.SWTColor(SWT.COLOR_GRAY);

        removeMargins();
        removeSpacing();
        
        GUI.disposer(this, white, fg, gray);
        
        setBackground(white);
        
        this.menu = createControl(RowGrid.class, 0, false);
        this.menu.setBackground(white);

    }
    
    /**
     * Besides registering the listener, this builds the label row, the three input fields and the
     * button row, and attaches the same listener to each child so entering any of them also
     * reaches it; calling it a second time would build all of these widgets again.
     */
    public void addMouseTrackListener(MouseTrackListener listener) {
        super.addMouseTrackListener(listener);
        this.mtl = listener;
        
        this.menu.addMouseTrackListener(this.mtl);
        CLabel label = menu.createControl(CLabel.class, 0, false);
        label.setForeground(this.gray);
        label.setBackground(this.white);
        label.setText(T.T("Lägg till klass:"));
        label.addMouseTrackListener(mtl);
        
        // Invisible grabbing label that pushes the Tillbaka link to the far end of the row.
        menu.createControl(CLabel.class, 0, true).setVisible(false);
        label = menu.createControl(CLabel.class, 0, false);
        label.setBackground(this.white);
        label.setForeground(this.gray);
        label.setText(T.T("Tillbaka..."));
        label.addMouseTrackListener(this.mtl);
        label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
        label.addMouseTrackListener(new HooverAdapter(this.fg, this.gray));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Returns to the undo page without touching the items.
                cc.stack.topControl = undo;
                cc.body.layout();
            }
        });

        InputGrid ig = createControl(InputGrid.class, 0, false);
        ig.addMouseTrackListener(mtl);
        ig.setBackground(this.white);
        ig.setSpacing(2);
        
        this.name = ig.createInputControl(T.T("Namn:"), Text.class, 0);
        this.name.addMouseTrackListener(mtl);
        this.name.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String text = name.getText();
                // Takes the first run of digits in the name as the age. For "Boys 12" with
                // shortBase "B ", the short name becomes "B 12" with only "12" selected, and age
                // becomes "12". With an empty shortBase the first letter is used instead, giving
                // "B 12" fully selected. A name without digits changes nothing.
                Pattern p = Pattern.compile("\\D*(\\d+)");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    int years = new Integer(m.group(1));
                    if (shortBase.equals("")) {
                        shortName.setText(name.getText().charAt(0) + " " + years);
                        shortName.setSelection(0, shortName.getText().length());
                    }
                    else {
                        shortName.setText(shortBase + years);
                        shortName.setSelection(shortBase.length(), shortName.getText().length());
                    }
                    age.setText("" + years);
                    age.setSelection(0, age.getText().length());
                }
            }
        });
        
        this.shortName = ig.createInputControl(T.T("Förkortning:"), Text.class, 0);
        this.shortName.addMouseTrackListener(mtl);
        
        this.age = ig.createInputControl(T.T("Ålder:"), Text.class, 0);
        this.age.addMouseTrackListener(mtl);
        this.age.addVerifyListener(new VerifyNumberListener());
                
        RowGrid rg = createControl(RowGrid.class, 0, false);
        rg.removeMargins();
        rg.removeSpacing();
        rg.addMouseTrackListener(mtl);
        rg.setBackground(this.white);

        // Invisible grabbing spacer that pushes the button and the Avbryt link to the right.
        rg.createControl(CLabel.class, 0, true).setVisible(false);

        this.ok = rg.createControl(Button.class, SWT.FLAT, false);
        this.ok.setText(T.T("Lägg till"));
        this.ok.addMouseTrackListener(mtl);
        this.ok.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // An empty age field counts as 0; any other text is parsed as an integer.
                int years = 0;
                if (!age.getText().equals(""))
                    years = (!age.getText().equals("0") ? new Integer(age.getText()) : 0);
                // Strips an optional space and the age from the end to get the series bases: "Boys
                // 12" with age 12 gives "Boys", and "B 12" gives "B". If a text did not end with
                // the age, its base equals the full text, which rules out the series branch.
                String long_base = name.getText().replaceAll("\\s?" + years + "$", "");
                String short_base = shortName.getText().replaceAll("\\s?" + years + "$", "");

                // Edit mode overwrites the existing item in place with the form values and cc's
                // current gender.
                if (item != null) {
                    item.set(name.getText(), shortName.getText(), years, cc.gender);
                    e.data = item;
                }
                else if (items.isEmpty() && years >= 7 && years <= 21 && !long_base.equals(name.getText()) && !short_base.equals(shortName.getText())) {
                    // Whole age series, e.g. "Boys 7" to "Boys 21"
                    for (int i = 7; i < 22; i++) {
                        // Reached only when the target list is empty, the age is 7 to 21 and both
                        // texts ended with it. Builds one item per age from 7 to 21, 15 in all:
                        // with bases "Boys" and "B" and age 12 this gives "Boys 7"/"B7" up to
                        // "Boys 21"/"B21", and only "Boys 12" is selected and returned in e.data.
                        Item item = new Item(long_base + " " + i, short_base + i, i, cc.gender);
                        item.setSelected(i == years);
                        items.add(item);
                        if (i == years)
                            e.data = item;
                    }
                }
                else {
                    // Single class, e.g. "Girls 19"
                    Item item = new Item(name.getText(), shortName.getText(), years, cc.gender);
                    // Single-class path, also taken for ages outside 7–21 or a non-empty list; the
                    // item keeps both texts exactly as typed and is selected.
                    item.setSelected(true);
                    items.add(item);
                    e.data = item;
                }

                // e.data now holds the edited, created or selected item; the listener is told
                // before the stack switches to the source page.
                cc.listener.widgetSelected(e);
                cc.stack.topControl = source;
                cc.body.layout();
            }
        });
        
        label = rg.createControl(CLabel.class, 0, false);
        label.setBackground(this.white);
        label.setForeground(this.gray);
        label.setText(" Avbryt...");
        label.addMouseTrackListener(this.mtl);
        label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
        label.addMouseTrackListener(new HooverAdapter(this.fg, this.gray));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                cc.stack.topControl = undo;
                cc.body.layout();
            }
        });

        rg.createControl(CLabel.class, 0, false, 10).setBackground(this.white);

    }
    
    public void setCategoryControl(CategoryControl cc) {
        this.cc = cc;
    }
    
    /**
     * Puts the form in add mode. shortBase is stored before the name text is set, because setText
     * fires the modify listener. shortName and age are written after it, so they override anything
     * that listener filled in from digits in longBase.
     */
    public void setSource(Composite c, Composite undo, List<Item> items, String longBase, String shortBase) {
        this.source = c;
        this.undo = undo;
        this.items = items;
        this.longBase = longBase;
        this.shortBase = shortBase;
        this.item = null;
        this.name.setText(longBase);
        this.name.setSelection(longBase.length());
        this.name.setFocus();
        this.shortName.setText(shortBase);
        this.shortName.setSelection(shortBase.length());
        this.age.setText("");
        ok.setText(T.T("Lägg till"));
    }

    public void setSource(Composite c, Composite undo, List<Item> items, String longBase, String shortBase, Item item) {
        // item is assigned after this delegate call because the call clears it.
        setSource(c, undo, items, longBase, shortBase);
        ok.setText(T.T("Spara"));
        this.item = item;
    }


}
