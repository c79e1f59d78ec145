/*
 * Filters the settings path tree by a query, matching each holder's SettingsTags values, its path
 * and its SettingsTitle after T.T_pure, all without regard to case. setQ saves the selection from
 * before a search and restores it when the query becomes empty. During each refresh, select
 * records the first matching holder path so that setQ can select it afterwards. The viewer input
 * must be the same List of SettingsPathNode that the tree content provider uses.
 */
package renterio.settings.dialog;

import common.T;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.util.GUI;

public class SettingsViewerFilter extends ViewerFilter
{
    private TreeViewer viewer;
    private String q = "";
    /**
     * Selection saved when a search starts; it is restored and reset to null once the query is
     * empty again.
     */
    private String oldSelection = null;

    /**
     * Path of the first holder matched in the latest refresh; select fills it only while it is
     * null.
     */
    private String filteredSelection = null;

    public SettingsViewerFilter(TreeViewer viewer) {
        this.viewer = viewer;
    }

    public void setQ(String q) {
        q = q.trim();
        // After trimming, queries under three characters count as empty, so "ab" shows the full
        // tree.
        if(q.length() < 3)
            q = "";
        this.q = q;
        // The selection is saved only on the first non-empty query, so typing more characters
        // keeps the pre-search one.
        if(!q.isEmpty() && oldSelection == null) {
            oldSelection = (String)GUI.getSelection(viewer);
            viewer.setSelection(new StructuredSelection());
        }
        // Must be reset before refresh so that the new pass can record its own first match.
        filteredSelection = null;
        viewer.refresh();
        if(q.isEmpty()) {
            // Collapses the tree, then expands fully to the saved path and reselects it.
            viewer.setExpandedElements(new Object[0]);
            if(oldSelection != null) {
                viewer.expandToLevel(oldSelection, -1);
                viewer.setSelection(new StructuredSelection(oldSelection));
            }
            oldSelection = null;
        }
        else {
            viewer.expandAll();
            String selection = (String)GUI.getSelection(viewer);
            // Selects the first match only when nothing is selected or the current selection is
            // contained in it, for example an ancestor path of the match.
            if(filteredSelection != null && filteredSelection != selection && (selection == null || filteredSelection.contains(selection)))
                viewer.setSelection(new StructuredSelection(filteredSelection));
        }
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if(q.isEmpty())
            return true;
        String path = (String)element;
        // A tree element passes when any holder whose path starts with it matches, which keeps
        // ancestor branches visible above matching holders.
        for(SettingsPathNode settings : (List<SettingsPathNode>) viewer.getInput()) {
            if(settings.getPath().startsWith(path)) {
                SettingsTags tagsAnnotation = settings.getClass().getAnnotation(SettingsTags.class);
                if(tagsAnnotation != null) {
                    String[] tags = tagsAnnotation.value();
                    boolean matches = false;
                    for(String tag : tags)
                        if(tag.toLowerCase().contains(q.toLowerCase()))
                            matches = true;
                    if(matches) {
                        if(filteredSelection == null)
                            filteredSelection = settings.getPath();
                        return true;
                    }
                }
                SettingsTitle title = settings.getClass().getAnnotation(SettingsTitle.class);
                // Path and title are checked only on holders that carry a SettingsTitle.
                if(title != null &&(
                        (settings.getPath().toLowerCase().contains(q.toLowerCase())
                        || T.T_pure(title.value()).toLowerCase().contains(q.toLowerCase()))))
                {
                    if(filteredSelection == null)
                        filteredSelection = settings.getPath();
                    return true;

                }
            }
        }
        return false;
    }

    public void reset() {
        // Refreshes only when a query is active.
        if(!q.isEmpty())
            setQ("");
    }
}
