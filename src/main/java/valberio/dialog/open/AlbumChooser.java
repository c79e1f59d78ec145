/*
 * Lists the albums of the current cup and edition in a searchable choice panel, keeps the latest
 * selection, and on run opens each selected album as a folder in the main panel. The selection
 * listener also drives the owning OpenDialog. When nothing is chosen it shows a warning and
 * disables Open; otherwise it shows a singular or plural hint and enables Open.
 */
package valberio.dialog.open;

import common.context.Context;

import valberio.ChoicePanel;
import valberio.ValbeRioMain;
import valberio.MainPanel;
import valberio.SearchChoicePanel;
import valberio.source.AlbumFolder;

import java.util.List;

import modules.web.website.iface.WebAlbum;
import modules.web.website.impl.WebAlbumImpl;

public class AlbumChooser extends SearchChoicePanel <WebAlbum> {
    /**
     * Set only by the selection listener below, and run reads it.
     */
    protected List<WebAlbum> selection;
    private OpenDialog dialog;

    public AlbumChooser(final OpenDialog d) {
        super (common.T.T("Sök album"));
        this.dialog = d;

        setLabels(new ChoicePanel.Labels<WebAlbum>() {
            public String getLabel(WebAlbum object) {
                // The label is the title of the album page's content in the cup's default
                // language.
                String title = object.getPage().getUsableContent(Context.getContext().getCup().getDefaultLanguage()).getTitle();
                if (object.isHidden()) {
                    // Hidden albums stay in the list but carry this marker after the title.
                    title += " (Gömt)";
                }
                return title;
            }
        });

        List<WebAlbum> albums = WebAlbumImpl.query_byCupEdition.getEntities(WebAlbum.class, Context.getContext().getCupId(), ValbeRioMain.edition());
        setContent(albums);

        setSelectionListener(new ChoicePanel.SelectionListener<WebAlbum>() {
             @Override
             public void selectionChanged(List<WebAlbum> selection) {
                  AlbumChooser.this.selection = selection;
                  if (selection.isEmpty()) {
                      dialog.setWarning(common.T.T("Du måste välja åtminstone ett album!"));
                      dialog.open.setEnabled(false);
                  } else if (selection.size() == 1) {
                      dialog.setInformation(common.T.T("Klicka på öppna för att öppna det valda albumet."));
                      dialog.open.setEnabled(true);
                  } else {
                      dialog.setInformation(common.T.T("Klicka på öppna för att öppna de valda albumen."));
                      dialog.open.setEnabled(true);
                  }
             }
        });

    }

    public void run(MainPanel mainPanel) {
        for (WebAlbum wa : selection) {
            AlbumFolder folder = new AlbumFolder(wa);
            mainPanel.add(folder);
        }
    }
}
