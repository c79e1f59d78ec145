/*
 * Remembers and restores the selected element of JFace viewers, keyed by a per-user Setting looked
 * up from a path. select(path, viewer) adds a selection listener to each viewer once. It then
 * restores a choice from three static maps shared by all viewers, or else from the setting's
 * stored value, and falls back to the first element. The listener keeps each setting in at most
 * one of the maps. save() writes the maps into the settings as an id, a class name or a plain
 * string, the same forms select later parses back.
 */
package renterio.providers;

import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.impl.GhostEntity;

import org.eclipse.jface.viewers.AbstractListViewer;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

import renterio.ImageChooserViewer;

public class ViewerHandler
{
    // Matches any element whose class is exactly the given class
    private static class UglyAssSelector
    {
        /**
         * The exact runtime class an element must have for equals to succeed.
         */
        private Class<?> c;
        public UglyAssSelector(Class<?> c)
        {
            this.c = c;
        }
        /**
         * equals ignores the selector's own identity and tests only the other object's runtime
         * class, so a subclass instance does not match.
         */
        public boolean equals(Object o) { return o.getClass().equals(c); }
        public int hashCode() { return c.hashCode(); }
    }
    
    /**
     * Viewers that already carry the listener, so that repeated select calls on the same viewer
     * don't stack duplicate listeners.
     */
    private static List<Viewer> logged = new ArrayList<Viewer>();
    /**
     * Choices made in this session, held in memory until save(). The listener keeps a given
     * setting in only one of the three maps at a time.
     */
    private static HashMap<Setting, Entity> entity_choices = new HashMap<Setting, Entity>();
    private static HashMap<Setting, Class<?>> serial_choices = new HashMap<Setting, Class<?>>();
    private static HashMap<Setting, String> string_choices = new HashMap<Setting, String>();
    
    public static void select(final String path, Viewer viewer)
    {
        // Refresh first, so the viewer's elements are current before any selection is matched
        // against them.
        viewer.refresh();
        // The setting is captured by the listener below. The listener is registered only on the
        // first call for a viewer, so later calls with a different path won't change which setting
        // it updates.
        final Setting setting = Context.getContext().getUser().getSetting(path);
        if (!logged.contains(viewer))
        {
            viewer.addSelectionChangedListener(
                            new ISelectionChangedListener() {
                                public void selectionChanged(
                                                SelectionChangedEvent event) {
                                    Object o
                                        = ((IStructuredSelection)
                                                            event.getSelection()
                                          ).getFirstElement();
                                    // An empty selection leaves the remembered choice untouched
                                    // rather than clearing it.
                                    if (o == null)
                                        return;
                                    
                                    else if (o instanceof Entity)
                                    {
                                        Entity e = (Entity) o;
                                        entity_choices.put(setting, e);
                                        // Removing the entries in the other maps keeps the setting
                                        // in one map only. Otherwise a stale entry could win in
                                        // the lookup order below or be written by save().
                                        serial_choices.remove(setting);
                                        string_choices.remove(setting);
                                    }
                                    else if (o instanceof String)
                                    {
                                        string_choices.put(setting, (String) o);
                                        serial_choices.remove(setting);
                                        entity_choices.remove(setting);
                                    }
                                    else
                                    {
                                        // Any other element is remembered only by its class, so a
                                        // later, different instance of that class is reselected
                                        // through UglyAssSelector.
                                        Class<?> c = o.getClass();
                                        serial_choices.put(setting, c);
                                        entity_choices.remove(setting);
                                        string_choices.remove(setting);
                                    }
                                }
                            }
            );
            logged.add(viewer);
        }
        
        // The order is entity, string, class, then the stored setting value, so choices made in
        // this session override what was saved before.
        if (entity_choices.containsKey(setting))
            select(viewer, entity_choices.get(setting));
        else if (string_choices.containsKey(setting))
            select(viewer, string_choices.get(setting));
        else if (serial_choices.containsKey(setting))
            select(viewer, new UglyAssSelector(serial_choices.get(setting)));
        else if (setting.hasValue())
        {
            String value = setting.get();
            // This mirrors save(). A value that Util.isNumeric accepts is treated as an entity id,
            // so "12" selects via GhostEntity(12). Otherwise it is tried as a class name, and if
            // no such class loads it is selected as a plain string.
            if (Util.isNumeric(value))
                select(viewer, new GhostEntity(new Integer(value).intValue()));
            else
            {
                try
                {
                    Class<?> c = Class.forName(value);
                    System.err.println("VIEWERHANDLER: c == " + c);
                    select(viewer, new UglyAssSelector(c));
                }
                catch (ClassNotFoundException e)
                {
                    select(viewer, value);
                }
            }
        }
        
        // If nothing matched, for example because the stored element is no longer in the viewer,
        // the first element is selected instead.
        if (((IStructuredSelection) viewer.getSelection()).getFirstElement() == null)
            select(viewer);
    }
    /**
     * A null object falls back to index 0 instead of setting an empty selection.
     */
    public static void select(Viewer viewer, Object object)
    {
        if (object == null)
            select(viewer);
        else
            viewer.setSelection(new StructuredSelection(object));
    }
    public static void select(Viewer viewer)
    { select(viewer, 0); }
    /**
     * The type checks are separate ifs, not else-ifs, so a CheckboxTableViewer, which is also a
     * TableViewer, gets the same selection set twice. When getElementAt yields null, as for an
     * empty viewer, the selection is cleared.
     */
    public static void select(Viewer viewer, int selectIndex)
    {
        viewer.refresh();
        if (viewer instanceof AbstractListViewer)
        {
            AbstractListViewer cv = (AbstractListViewer) viewer;
            if (cv.getElementAt(selectIndex) != null)
                cv.setSelection(new StructuredSelection(
                                    cv.getElementAt(selectIndex)));
            else
                cv.setSelection(new StructuredSelection());
        }
        if (viewer instanceof TableViewer)
        {
            TableViewer cv = (TableViewer) viewer;
            if (cv.getElementAt(selectIndex) != null)
                cv.setSelection(new StructuredSelection(
                                    cv.getElementAt(selectIndex)));
            else
                cv.setSelection(new StructuredSelection());
        }
        // Tree viewers ignore selectIndex and pick the first expanded element. If nothing is
        // expanded, the selection is cleared.
        if (viewer instanceof TreeViewer)
        {
            TreeViewer cv = (TreeViewer) viewer;
            if (cv.getExpandedElements().length > 0)
                cv.setSelection(new StructuredSelection(
                                    cv.getExpandedElements()[0]));
            else
                cv.setSelection(new StructuredSelection());
        }
        if (viewer instanceof ImageChooserViewer)
        {
            ImageChooserViewer cv = (ImageChooserViewer) viewer;
            if (cv.getElementAt(selectIndex) != null)
                cv.setSelection(new StructuredSelection(
                                    cv.getElementAt(selectIndex)));
            else
                cv.setSelection(new StructuredSelection());
        }
        if (viewer instanceof CheckboxTableViewer)
        {
            CheckboxTableViewer ctv = (CheckboxTableViewer) viewer;
            if (ctv.getElementAt(selectIndex) != null)
                ctv.setSelection(new StructuredSelection(
                                 ctv.getElementAt(selectIndex)));
            else
                ctv.setSelection(new StructuredSelection());
        }
    }
    public static void addPopoup(StructuredViewer v, Class<? extends Entity> c)
    {
    }
    /**
     * Each session choice is written into its setting as an entity id, a class's fully qualified
     * name or the string itself. These are the forms select(path, viewer) parses back.
     */
    public static void save()
    {
        for (Setting s : entity_choices.keySet())
            s.set(entity_choices.get(s).getId());
        for (Setting s : serial_choices.keySet())
            s.set(serial_choices.get(s).getName());
        for (Setting s : string_choices.keySet())
            s.set(string_choices.get(s));
    }
}
