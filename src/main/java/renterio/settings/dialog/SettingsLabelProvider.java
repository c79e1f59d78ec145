/*
 * Labels settings tree elements, which are slash-separated path strings, with the last path
 * segment plus " *" when the SuperModel reports that path as changed.
 */
package renterio.settings.dialog;

import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.models.SuperModel;

public class SettingsLabelProvider extends StandardLabelProvider {

    private SuperModel supermodel;

    public SettingsLabelProvider(SuperModel supermodel) {
        this.supermodel = supermodel;
    }

    @Override
    public String getText(Object element) {
        String path = (String) element;
        // Elements must be Strings or the cast fails. For "A/B/C" the label is "C"; a path with no
        // slash, or only a leading one, is shown whole.
        int index = path.lastIndexOf('/');
        if(index > 0)
            return path.substring(index + 1) + getChangeDecoration(path);
        else
            return path + getChangeDecoration(path);
    }

    private String getChangeDecoration(String path) {
        if(supermodel.isPathChanged(path))
            return " *";
        return "";
    }

}
