/*
 * Shows one checkbox that turns the Map_published status tag of the current edition and sub-cup on
 * or off. The tree's checked state is read from that tag, and a click tags or untags it. The
 * edition and sub-cup come from the selection handler `sh`, which must be set before the first
 * refresh.
 */
package renterio.main.overview;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import org.eclipse.swt.widgets.Composite;

import renterio.dialog.MessageDialog;

public class MapOverviewControl extends OverviewControl {
    /**
     * Has no child options, so the tree holds only the main option, and every click reaches
     * handleSelection with that main option.
     */
    private class PublishProvider extends OverViewControlProvider {

        @Override
        public String getLabel(Object option) {
            return option.toString();
        }

        @Override
        public Object getMainOption() {
            // handleSelection compares the incoming option with a fresh call of this method using
            // equals, so the returned label text is what identifies the option.
            return T.T("Publicera kartan p\u00e5 hemsidan");
        }

        @Override
        public Object[] getOptions() {
            return new Object[] {};
        }

        @Override
        public boolean getSelection(Object option) {
            // Ignores the option and reports whether the stored tag is present.
            return sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Map_published);
        }

        @Override
        public boolean handleSelection(Object option, boolean selection) {
            Edition e = sh.getEdition();
            SubCup sc = sh.getSubCup();
            if (option.equals(getMainOption())) {
                if (selection) {
                    // The confirmation dialog opens before the tag is written.
                    MessageDialog.openMessage(T.T("Kartan publicerad!"),
                            T.T("Kartan \u00e4r nu publicerad och \u00e4r d\u00e4rmed synlig f\u00f6r bes\u00f6karna. Du kan enkelt avpublicera genom att klicka i rutan en g\u00e5ng till."));
                    e.tagEditionStatus(sc, Edition.EditionStatusTags.Map_published);
                } else {
                    e.untagEditionStatus(sc, Edition.EditionStatusTags.Map_published);
                }
            }
            // Returning false means the base class neither redraws this tree nor refreshes the
            // control after the change.
            return false;
        }
    }

    public MapOverviewControl(Composite parent, int style) {
        super(parent, style);
        setHeaderText(T.T("Kartan p\u00e5 hemsidan"));
    }

    @Override
    public void doRefresh() {
        // Clears both grids before adding the button, so repeated refreshes never stack duplicate
        // checkboxes; the empty link text also hides the link.
        clearInformation();
        clearButtons();
        useLinkDropDown(false);
        setLinkText("");
        addButton(new PublishProvider());
    }
}
