/*
 * Tree-viewer filter that hides any settings path lying under a blank slate whose hideChildren
 * returns true. Slates are indexed by path when the filter is built, so if two slates share a path
 * only the last one is kept. For each ancestor that has a slate, select first makes the supermodel
 * build that slate's models, then returns false early if the slate hides its children.
 */
package renterio.settings.dialog.blankslates.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.models.SuperModel;

public class SettingsBlankSlateFilter extends ViewerFilter {

  private Map<String, SettingsBlankSlate> slates = new HashMap<String, SettingsBlankSlate>();
  private SuperModel supermodel;

  public SettingsBlankSlateFilter(SuperModel supermodel, List<SettingsBlankSlate> settingsBlankSlates) {
    this.supermodel = supermodel;
    for (SettingsBlankSlate slate : settingsBlankSlates) {
      slates.put(slate.getPath(), slate);
    }
  }

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    String path = (String) element;
    String[] parents = SettingsDialog.getParents(path);
    for (String parent : parents) {
      if (slates.containsKey(parent)) {
        SettingsBlankSlate slate = slates.get(parent);

        supermodel.buildModelsFor(slate);

        if (slate.hideChildren()) {
          return false;
        }
      }
    }
    return true;
  }
}
