/*
 * Bordered tile for one gender's classes: it paints an icon and a title on the left and stacks
 * three pages in body, namely MainBody, fed the preset groups through show, SelectionBody, given
 * the current classes through setGrid, and AlternativeBody. One hover listener, mtl, sits on the
 * tile, the body and each page, so entering any of them sets hoover; refresh then shows MainBody
 * only while hovered and on top, and passes the state to SelectionBody. setGender loads the icon
 * and title and fills the pages. setSelectionListener hands this control to all three pages, which
 * use its public stack, body, gender and listener.
 */
package renterio.settings.category;

import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Category.Gender;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import renterio.util.GUI;

public class CategoryControl extends Canvas {
    /**
     * Set by setGender and read by AlternativeBody when it creates items.
     */
    protected Gender gender;
    private String label;
    private Image image;
    /**
     * True while the pointer is over the tile or any child carrying mtl; it drives the highlight
     * frame and MainBody's visibility.
     */
    private boolean hoover = false;
    private Color hooverColor;
    private Color white;
    public Composite body;
    public StackLayout stack;
    private Color fg;
    public MainBody mb;
    public AlternativeBody ab;
    public SelectionBody sb;
    public MouseTrackListener mtl;
    public SelectionListener listener;
    public boolean allowBack;
    public boolean showMenu;
    
    public CategoryControl(Composite parent, int type) {
        super(parent, type | SWT.DOUBLE_BUFFERED | SWT.BORDER);
        setLayout(new FormLayout());
        
        // Both flags come from bits of the style argument, which is still passed whole to Canvas.
        this.allowBack = ((type & 0x10000) == 0x10000) ? true : false;
        this.showMenu = ((type & 0x40) == 0x40) ? true : false;
        
        // Shared by the tile, the body and all three pages; each enter or exit sets hoover and
        // calls refresh.
        this.mtl = new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                hoover = true;
                refresh();
            }
            @Override
            public void mouseExit(MouseEvent e) {
                hoover = false;
                refresh();
            }
        };
        
        this.hooverColor = GUI.SWTColor(new RGB(0xFF, 0xC8, 0x0));
        this.white = GUI.SWTColor(SWT.COLOR_WHITE);
        this.fg = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);

        GUI.disposer(this, fg, hooverColor, white);
        
        setBackground(this.white);

        this.body = new Composite(this, SWT.NULL);
        this.body.setBackground(white);
        // Leaves 110 px on the left for the painted icon and title, with small insets on the other
        // sides.
        FormData data = new FormData();
        data.bottom = new FormAttachment(100, -12);
        data.right = new FormAttachment(100, -24);
        data.left = new FormAttachment(0, 110);
        data.top = new FormAttachment(0, 3);
        this.body.setLayoutData(data);
        this.stack = new StackLayout();
        this.body.setLayout(this.stack);
        
        // MainBody starts as the top page but hidden; refresh reveals it only while the tile is
        // hovered.
        this.mb = new MainBody(body, SWT.NULL);
        this.mb.setVisible(false);
        this.mb.addMouseTrackListener(this.mtl);
        this.stack.topControl = this.mb;
        
        this.ab = new AlternativeBody(body, SWT.NULL);
        this.ab.addMouseTrackListener(this.mtl);
        this.sb = new SelectionBody(this.body, SWT.NULL);
        this.sb.addMouseTrackListener(mtl);
        
        this.body.addMouseTrackListener(this.mtl);
        this.addMouseTrackListener(this.mtl);

        // image and label are assigned only in setGender, so it has to run before the tile first
        // paints. The icon sits at x 10, centred vertically and then raised 15 px. The title is
        // centred around x 43 using the average character width, 45 px above the bottom. The alpha
        // of 90 is set after the icon, so it applies to the frame and the title only.
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(image, 10, getBounds().height/2 - image.getBounds().height/2 - 15);
                e.gc.setAlpha(90);
                e.gc.setLineWidth(2);
                if (hoover) {
                    e.gc.setForeground(hooverColor);
                    e.gc.drawRectangle(1, 1, getBounds().width - 6, getBounds().height - 6);
                }
                e.gc.setForeground(fg);
                e.gc.drawString(label, (43 - label.length()*e.gc.getFontMetrics().getAverageCharWidth()/2), getBounds().height-45);
            }
        });
        
    }
    
    /**
     * Picks the icon and title for the gender, builds the preset groups, and, when categories is
     * non-empty, merges them in and shows SelectionBody instead of MainBody.
     */
    public void setGender(Gender gender, List<Item> categories) {
        this.gender = gender;
        switch (gender) {
            case men: {
                this.image = GUI.loadImage("images/man.png", true);
                this.label = T.T("Män");
                break;
            }
            case mixed: {
                this.image = GUI.loadImage("images/mixed.png", true);
                this.label = T.T("Mixed");
                break;
            }
            case women: {
                this.image = GUI.loadImage("images/woman.png", true);
                this.label = T.T("Kvinnor");
                break;
            }
        }
        
        // startSet reads this.gender, so the field has to be assigned first.
        Map<String, Tuple<String, List<Item>>> set = startSet();
        if (!categories.isEmpty()) {
            String name = categories.get(0).getLongBase();
            String shortName = categories.get(0).getShortBase();
            int age = categories.get(0).getAge();
            Gender g = categories.get(0).getGender();
            // When the first class's label contains its age, the list is treated as one age
            // series: items for ages 7 to 21 with the same bases are added through a HashSet, so
            // entries that Item considers equal are not repeated, and the result is sorted. For a
            // first class aged 9 with base "Boys", this yields the Boys series 7–21 with the
            // existing classes merged in.
            if (age != 0 && categories.get(0).getLabel().contains(""+age)) {
                Set<Item> items = new HashSet<Item>(categories); 
                for (int i = 0; i < 15; i++) {
                    age = 7+i;
                    items.add(new Item(name + " " + age, shortName + age, age, g));
                }
                List<Item> newList = new ArrayList<Item>(items);
                Collections.sort(newList);
                // Putting under an existing key replaces that preset group; a mixed series based
                // on "Mixed" is stored under "Mix", so it replaces the preset Mix series rather
                // than the single Mixed class.
                set.put((gender == Gender.mixed && "Mixed".equals(name)) ? "Mix" : name, Tuple.create(shortName, newList));
                sb.setGrid(name, shortName, newList);
            }
            else {
                // Without an age series the classes go in unchanged under their long base.
                set.put(name, Tuple.create(shortName, categories));
                sb.setGrid(name, shortName, categories);
            }
            mb.selection = categories;
            stack.topControl = sb;
        }
        mb.show(set);

        GUI.disposer(this, image);
        this.mb.setVisible(false);
        this.sb.setHoover(false);
    }

    /**
     * Preset groups keyed by group name, each a tuple of short base and item list. Men and women
     * get two series of 15 items for ages 7–21 (loop index 0–14 plus 7) and one adult class of age
     * 0; mixed gets one series and one adult class.
     */
    private Map<String, Tuple<String, List<Item>>> startSet() {
        Map<String, Tuple<String, List<Item>>> set = new HashMap<String, Tuple<String, List<Item>>>();
        if (gender == Gender.men) {
            List<Item> list = new ArrayList<Item>();
            for (int i = 0; i < 15; i++) {
                int age = 7+i;
                list.add(new Item("Boys " + age, "B " + age, age, Gender.men));
            }
            set.put("Boys", Tuple.create("B", list));
            list = new ArrayList<Item>();
            for (int i = 0; i < 15; i++) {
                int age = 7+i;
                list.add(new Item("Pojkar " + age, "P " + age, age, Gender.men));
            }
            set.put("Pojkar", Tuple.create("P", list));
            list = new ArrayList<Item>();
            list.add(new Item("Herrar", "Herr", 0, Gender.men));
            set.put("Herrar", Tuple.create("Herr", list));

        }
        else if (gender == Gender.women) {
            List<Item> list = new ArrayList<Item>();
            for (int i = 0; i < 15; i++) {
                int age = 7+i;
                list.add(new Item("Girls " + age, "G " + age, age, Gender.women));
            }
            set.put("Girls", Tuple.create("G", list));
            list = new ArrayList<Item>();
            for (int i = 0; i < 15; i++) {
                int age = 7+i;
                list.add(new Item("Flickor " + age, "F " + age, age, Gender.women));
            }
            set.put("Flickor", Tuple.create("F", list));
            list = new ArrayList<Item>();
            list.add(new Item("Damer", "Dam", 0, Gender.women));
            set.put("Damer", Tuple.create("Dam", list));
        }
        else {
            List<Item> list = new ArrayList<Item>();
            for (int i = 0; i < 15; i++) {
                int age = 7+i;
                list.add(new Item("Mixed " + age, "M " + age, age, Gender.mixed));
            }
            set.put("Mix", Tuple.create("M", list));
            list = new ArrayList<Item>();
            list.add(new Item("Mixed", "Mix", 0, Gender.mixed));
            set.put("Mixed", Tuple.create("Mix", list));
        }
        return set;
    }

    /**
     * MainBody is shown only when the pointer is over the tile and MainBody is the top page, so
     * hovering while another page is on top never reveals it.
     */
    public void refresh() {
        if (this.hoover && this.stack.topControl == this.mb)
            this.mb.setVisible(true);
        else
            this.mb.setVisible(false);
        this.sb.setHoover(this.hoover);
        redraw();

    }
    
    /**
     * Besides storing the listener, this gives the three pages their back-reference. Their click
     * handlers use it, so this has to be called before the user can click.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
        this.mb.setCategoryControl(this);
        this.sb.setCategoryControl(this);
        this.ab.setCategoryControl(this);
    }
    

}
