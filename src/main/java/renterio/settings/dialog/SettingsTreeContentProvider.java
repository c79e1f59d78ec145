/*
 * Turns a List of SettingsPathNode, given as viewer input, into a tree of path strings. Only nodes
 * with permission are kept. Roots are the distinct first segments, and children are the distinct
 * next-level prefixes under a parent. Tree elements are strings rather than nodes, so holders that
 * share a prefix fall into one branch.
 */
package renterio.settings.dialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SettingsTreeContentProvider implements ITreeContentProvider {

    private List<SettingsPathNode> settings;

    @Override
    public Object[] getElements(Object inputElement) {
        // The LinkedHashSet drops repeated prefixes and keeps first-seen order; for example, "A/B"
        // and "A/C" both give the single root "A".
        Set<String> basePaths = new LinkedHashSet<>();
        for(SettingsPathNode holder : settings) {
            String path = holder.getPath();
            int index = path.indexOf('/');
            if(index > 0)
                path = path.substring(0, index);
            basePaths.add(path);
        }
        return new ArrayList<>(basePaths).toArray();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Permission is checked only here, when input is set, so a later permission change shows
        // only after new input.
        if(newInput != null) {
            this.settings = new ArrayList<>();
            for(SettingsPathNode holder : (List<SettingsPathNode>)newInput) {
                if(holder.hasPermission())
                    settings.add(holder);
            }
        }
        else
            this.settings = null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        String parent = (String) parentElement;
        Set<String> paths = new LinkedHashSet<>();
        for(SettingsPathNode holder : settings) {
            String path = holder.getPath();
            // For parent "A" and path "A/B/C", index falls on the slash after "B", giving child
            // "A/B"; for path "A/B" there is no further slash, so "A/B" is kept whole. The "/"
            // suffix keeps a path such as "AB" out of "A".
            if(path.startsWith(parent + "/") && path.length() > parent.length()) {
                int index = path.indexOf('/', parent.length() + 1);
                if(index > 0)
                    path = path.substring(0, index);
                paths.add(path);
            }
        }
        return new ArrayList<>(paths).toArray();
    }

    @Override
    public Object getParent(Object element) {
        String path = (String) element;
        // Drops the last segment; a top-level path has no parent and returns null.
        int index = path.lastIndexOf('/');
        if(index > 0)
            return path.substring(0, index);
        else
            return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Rebuilds the whole child list on every call.
        return getChildren(element).length > 0;
    }

}
