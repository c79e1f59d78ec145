/*
 * Defines the contract for a settings page that works on one template type. From a SuperModel it
 * builds its UI and its template viewer, and it tracks selection, change state and listeners. It
 * supplies search and filter predicates and table columns, and it exposes its AddRemove
 * annotation. Through SettingsPathNode it also has a slash-separated path and a permission check,
 * which the settings tree uses to place it or leave it out.
 */
package renterio.settings.dialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateHierarchyManager;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectStateListener;

public interface SettingsHolder<T extends ITemplate> extends SettingsPathNode {

    public void buildUI(SuperModel model, ColumnGrid grid);
    public StructuredViewer buildTemplateViewer(SuperModel model, Composite parent, ISelectionChangedListener listener);
    public void registerTemplateViewer(StructuredViewer viewer);
    public void show();
    public void register(SuperModel model);
    public void setSelectedTemplates(Collection<? extends ITemplate> selection);
    public void setFirstTemplate();
    public void setFocus();
    public void setVisible(boolean visible);
    public AddRemove getAddRemoveAnnotation();
    public boolean isMulti();
    public boolean multiIsSelectSingle();
    public boolean hasSelectAll();
    public void addColumns(TableColumnManager<T> columns);
    public SearchPredicate getSearchPredicate();
    public boolean hasSearchPredicate();
    public List<FilterPredicate> getFilterPredicates();
    public boolean hasFilterPredicates();
    public IModel<T> getModel();
    public void setHierarchyManager(TemplateHierarchyManager hieararchyManager);
    public boolean isChanged();
    public void registerStateListener(IObjectStateListener<? super T> listener);
    public boolean filter(ITemplate template);
    public void init(ITemplate template);
    public void templatesChanged(String paradigm, Map<? extends T, ?> config);
    public Collection<T> getSelectedTemplates();
    public boolean allTemplatesEqual();
    public int size();
    public void registerHyperlinkListener(IHyperlinkListener listener);
    public void dispose();

    /**
     * These three markers have no members, so their presence on a class is all they carry; runtime
     * retention keeps them visible to reflection.
     */
    @Retention(RetentionPolicy.RUNTIME) public @interface SelectAll { }
    @Retention(RetentionPolicy.RUNTIME) public @interface CustomViewer { }
    @Retention(RetentionPolicy.RUNTIME) public @interface Orderable { }
    /**
     * Multi and Collapsable each carry one flag, onlySelectSingle and collapsedByDefault, and both
     * flags are false unless set.
     */
    @Retention(RetentionPolicy.RUNTIME) public @interface Multi {
        boolean onlySelectSingle() default false;
    }
    @Retention(RetentionPolicy.RUNTIME) public @interface Collapsable {
        boolean collapsedByDefault() default false;
    }
}
