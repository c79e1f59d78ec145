/*
 * Abstract settings section that shows one table row per template inside a titled group, with an
 * optional add button under the rows. buildUI creates the group and lets the subclass draw the
 * header controls; their count and column spans fix the grid's column count. Each later call to
 * setSelectedTemplates works out a single parent, rebuilds the rows below the header through
 * rebuildTable, and shows or hides the group. While a row is built, currentTemplate names its
 * template so that doRegisterControl binds that row's controls to it. The add button, remove links
 * and order buttons change the model and then re-apply the selection to redraw the table.
 */
package renterio.settings.dialog.holders;

import common.Runnable1;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectSettingListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;
import renterio.util.GUI;

/**
 * T is bounded by ObjectTemplate so that setFirstTemplate can sort the rows by getWeight.
 */
public abstract class TableSettingsHolder<T extends ObjectTemplate> extends SettingsHolderImpl<T>
{
    private Composite body;
    /**
     * Number of controls made by buildTableHeader; rebuildTable keeps this many leading children
     * of body and disposes the rest, and the add button spans this many cells.
     */
    private int numberOfHeaderControls;
    /**
     * Template of the row being built; doRegisterControl copies it at registration, so it must be
     * set before buildTemplateRow runs.
     */
    private T currentTemplate;
    /**
     * Sum of the header controls' column spans, counting one for a control without GridData; e.g.
     * three plain controls plus one spanning two gives 5.
     */
    private int numberOfColumns;
    private Button addButton;
    /**
     * Stays null until buildUI runs, which is why setSelectedTemplates checks it before changing
     * visibility.
     */
    private Group group;

    /**
     * Creates a new template under the parent whose children the table shows, then reselects that
     * parent so the new row appears.
     */
    private class AddSelectionListener extends SelectionAdapter
    {
        private ITemplate parent;

        public AddSelectionListener(ITemplate parent)
        {
            this.parent = parent;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            ((ObjectTemplateModel<T>) getModel()).create(new Runnable1<T>()
            {
                @Override
                public void run(T t)
                {
                    // Attaches the new template to the table's parent before init is called on it.
                    hierarchyManager.setParent(t, parent);
                    init(t);
                }
            });
            // Ranks are recomputed only when the hierarchy allows reordering.
            if (hierarchyManager.mayOrderAny())
                getModel().reRank(parent);
            // Reselecting the parent rebuilds the rows from its current children, which now
            // include the new template.
            setSelectedTemplates(Collections.singleton(parent));
        }
    }

    public TableSettingsHolder(SuperModel supermodel, IModel<T> model)
    {
        super(supermodel, model);
    }

    @Override
    public void buildUI(SuperModel supermodel, ColumnGrid parent)
    {
        group = parent.createControl(Group.class, SWT.NONE, true);
        SettingsTitle sectionTitle = getClass().getAnnotation(SettingsTitle.class);
        // Ampersands are doubled so SWT shows them literally instead of treating them as mnemonic
        // markers.
        group.setText(common.T.T_pure(sectionTitle.value()).replace("&", "&&"));
        body = group.createBody(Composite.class, SWT.NONE);

        buildTableHeader(body);

        // Counting runs once, after the header exists and before any row is added, so only header
        // controls are counted.
        for (Control child : body.getChildren())
        {
            numberOfHeaderControls++;
            if (child.getLayoutData() == null)
                numberOfColumns++;
            else
                numberOfColumns += ((GridData) child.getLayoutData()).horizontalSpan;
        }

        GridLayout layout = new GridLayout(numberOfColumns, false);
        GUI.removeMargings(layout);
        layout.marginBottom = 12;
        body.setLayout(layout);

        // Sections limited to one template class start hidden until setSelectedTemplates finds a
        // matching parent.
        if (getRequiredTemplateClass() != null)
            group.setVisible(false);
    }

    protected abstract void buildTableHeader(Composite header);

    protected abstract void buildTemplateRow(Composite row, T template);

    /**
     * Replaces all rows below the header with one row per template that passes the required-class
     * filter, then adds an add button if the class carries AddRemove. A null collection only
     * clears the rows and adds no button. Redraw is switched off during the rebuild and back on at
     * the end.
     */
    private void rebuildTable(Collection<T> selectedTemplates, ITemplate parent)
    {
        if (body != null)
        {
            body.setRedraw(false);
            Control[] children = body.getChildren();
            // Starting at numberOfHeaderControls keeps the header; disposing a row's controls also
            // fires their dispose listeners, which drop their wrappers from controls.
            for (int i = numberOfHeaderControls; i < children.length; i++)
                children[i].dispose();
            if (selectedTemplates != null)
            {
                for (final T template : selectedTemplates)
                {
                    if (getRequiredTemplateClass() == null || getRequiredTemplateClass().isInstance(template))
                    {
                        // Set before buildTemplateRow so every control registered inside it binds
                        // to this template.
                        currentTemplate = template;
                        buildTemplateRow(body, template);
                    }
                }

                AddRemove addRemove = getClass().getAnnotation(AddRemove.class);
                if (addRemove != null)
                {
                    addButton = new Button(body, SWT.NONE);
                    GUI.syncSetImage(addButton, "images/silk/add.png");
                    addButton.setText(common.T.T_pure(addRemove.value()[0]));
                    GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                    data.horizontalSpan = numberOfHeaderControls;
                    data.verticalIndent = 10;
                    addButton.setLayoutData(data);
                    addButton.addSelectionListener(new AddSelectionListener(parent));                    
                }
            }
            body.layout();
            // Ancestors three levels up are laid out too, because a new row count changes the
            // group's height.
            body.getParent().getParent().getParent().layout();
            body.setRedraw(true);
        }
    }

    @Override
    public AddRemove getAddRemoveAnnotation()
    {
        // Returns null even when the class carries AddRemove; this holder reads that annotation
        // itself in rebuildTable to place its own add button.
        return null;
    }

    @Override
    protected <V, C extends Control> void doRegisterControl(final String key, final C control, int eventType,
            final IObjectSettingListener<? super T, V, C> listener)
    {
        // Copied into a local so that building later rows, which changes the field, does not move
        // this control to another template; the wrapper reports this one template as its
        // selection.
        final T currentTemplate = this.currentTemplate;
        controls.add(new ControlWrapper<T, V, C>(key, control, listener)
        {
            @Override
            public void selectionChanged(Collection<? extends T> object)
            {
                iosl.templateChanged(Collections.singleton(currentTemplate), key, control);
            }

            @Override
            public Collection<T> getSelectedTemplates(SettingsHolderImpl<T> object)
            {
                return Collections.singleton(currentTemplate);
            }
        });
        // On the given event the listener writes the control's value into this row's template and
        // the changed values go to templatesChanged.
        control.addListener(eventType, new Listener()
        {
            public void handleEvent(Event event)
            {
                if (currentTemplate != null)
                {
                    Map<T, V> changedValues = listener.updateValue(Collections
                            .singleton(currentTemplate), key, control);
                    templatesChanged(key, changedValues);
                }
            }
        });

        // When rebuildTable disposes the row, its wrapper is taken out of controls; returning
        // right after the removal stops the loop before it iterates the modified list.
        control.addListener(SWT.Dispose, new Listener()
        {
            public void handleEvent(Event event)
            {
                for (ControlWrapper<?, ?, ?> cw : controls)
                {
                    if (cw.control == control)
                    {
                        controls.remove(cw);
                        return;
                    }
                }
            }
        });

        // Fills the control with the template's current value right away.
        listener.templateChanged(Collections.singleton(currentTemplate), key, control);
    }

    @Override
    public void setFirstTemplate()
    {
        // Selects all current templates of the primary model, sorted by ascending weight.
        List<T> list = primaryModel.getCurrent(true);
        Collections.sort(list, new Comparator<T>()
        {

            @Override
            public int compare(T t1, T t2)
            {
                return t1.getWeight().compareTo(t2.getWeight());
            }
        });
        setSelectedTemplates(list);
    }

    @Override
    public void setSelectedTemplates(Collection<? extends ITemplate> objects)
    {
        // Objects of the model's template type contribute their parent (or themselves without a
        // hierarchy manager); others count as parents when no class is required, or when they are
        // instances of the required class's parent class. The LinkedHashSet drops duplicates, so
        // several rows under one parent count once, and keeps input order.
        Set<ITemplate> parents = new LinkedHashSet<ITemplate>();
        for (ITemplate o : objects)
        {
            if (primaryModel.isValidTemplateType(o))
            {
                if (hierarchyManager != null)
                {
                    ITemplate parent = (ITemplate) hierarchyManager.getParent(o);
                    if (parent != null)
                        parents.add(parent);
                }
                else
                    parents.add(o);
            }
            else if (getRequiredTemplateClass() == null)
                parents.add(o);
            else
            {
                Class<? extends ITemplate> parentClass = hierarchyManager.getParentClass(getRequiredTemplateClass());
                if (parentClass != null)
                    if (parentClass.isInstance(o))
                        parents.add(o);
            }
        }

        // Example: selecting rows from two different parents leaves two entries, so the rows are
        // cleared, the selection is emptied and the group is hidden.
        if (hierarchyManager != null && parents.size() != 1)
        {
            rebuildTable(null, null);
            super.setSelectedTemplates(Collections.EMPTY_SET);
            if (group != null)
            {
                group.getParent().setRedraw(false);
                group.setVisible(false);
                group.getParent().layout();
                group.getParent().getParent().layout();
                group.getParent().setRedraw(true);
            }
        }
        else
        {
            ITemplate parent;
            List children;
            // Without a hierarchy manager the collected objects themselves become the rows and the
            // add button gets no parent.
            if (hierarchyManager == null)
            {
                parent = null;
                children = new ArrayList(parents);
            }
            else
            {
                parent = parents.iterator().next();
                children = hierarchyManager.getChildren(parent);
            }
            rebuildTable(Util.convertList(children), parent);
            super.setSelectedTemplates(Util.convertList(children));
            if (group != null)
            {
                group.getParent().setRedraw(false);
                group.setVisible(true);
                group.getParent().layout();
                group.getParent().getParent().layout();
                group.getParent().setRedraw(true);
            }
        }
    }

    /**
     * Deliberately empty: the group's visibility follows setSelectedTemplates instead.
     */
    @Override
    public void setVisible(boolean visible)
    {

    }

    /**
     * Adds a small link to a row that removes its template from the model, then re-applies the
     * current selection so the table is rebuilt without that row.
     */
    public void addRemoveLink(Composite remover, final T template)
    {
        Hyperlink remove = new Hyperlink(remover, SWT.NONE);
        GUI.makeLinky(remove);
        GUI.setSmall(remove);
        remove.setText(common.T.T("Ta bort"));
        remove.addHyperlinkListener(new HyperlinkAdapter()
        {
            @Override
            public void linkActivated(HyperlinkEvent e)
            {
                getModel().removeObject(template);
                setSelectedTemplates(getSelectedTemplates());
            }
        });
    }

    /**
     * Adds stacked up and down arrows for a row; each moves the template in the model and rebuilds
     * the table through the current selection. A hierarchy manager is required, since it decides
     * which directions are enabled.
     */
    public void addOrderButtons(Composite parent, final T template)
    {
        ColumnGrid orderButtonColumn = new ColumnGrid(parent, SWT.NONE);
        GridData d = new GridData();
        // The negative indent pulls the arrow column up to line up with the row.
        d.verticalIndent = -5;
        orderButtonColumn.setLayoutData(d);
        orderButtonColumn.removeMargins();
        orderButtonColumn.removeSpacing();
        orderButtonColumn.setPack(false);
        Button upButton = orderButtonColumn.createControl(Button.class, SWT.ARROW | SWT.UP, false, 10);
        upButton.setEnabled(false);
        upButton.setCursor(GUI.getCursor(SWT.CURSOR_HAND));

        upButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                getModel().moveUp(template);
                setSelectedTemplates(getSelectedTemplates());
            }
        });

        Button downButton = orderButtonColumn.createControl(Button.class, SWT.ARROW | SWT.DOWN, false, 10);
        downButton.setEnabled(false);
        downButton.setCursor(GUI.getCursor(SWT.CURSOR_HAND));

        downButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                getModel().moveDown(template);
                setSelectedTemplates(getSelectedTemplates());
            }
        });

        if (hierarchyManager.mayOrderUp(template))
        {
            upButton.setEnabled(true);
        }
        else
        {
            upButton.setEnabled(false);
        }
        if (hierarchyManager.mayOrderDown(template))
        {
            downButton.setEnabled(true);
        }
        else
        {
            downButton.setEnabled(false);
        }
    }
}
