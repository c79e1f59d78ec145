/*
 * Supplies the interactive parts of a schedule import. When the parser needs an arena for a text
 * value, it asks the user through ChooseArenaDialog. After parsing, it offers a dialog to edit the
 * arena keys stored on the cup. Both dialogs are opened inside a SyncRunnable, and its start()
 * result is what getArena returns.
 */
package renterio.schedulenew.imports;

import common.imports.ImportObject;
import common.imports.ImportScheduleParserListener;
import common.imports.XLSParser;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;

import renterio.SyncRunnable;
import renterio.regman.manager.imports.ModifyPersistantObjectsDialog;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ImportScheduleParserListenerImpl  extends ImportScheduleParserListener {

    public ImportScheduleParserListenerImpl(Edition edition, SubCup subcup, ScheduleChanges changes) {
        super(edition, subcup, changes);
    }

    @Override
    public ImportObject<Arena> getArena(final String _value) {
        return new SyncRunnable<ImportObject<Arena>>() {
            @Override
            public ImportObject<Arena> run() {
                Arena arena = null;
                boolean save = false;
                // The text is trimmed and lowercased before display; the dialog's preselection
                // compares ignoring case, so 'Hall A ' still matches an arena named 'Hall A'.
                String value = _value.trim().toLowerCase();
                if (arena == null) {
                    ChooseArenaDialog dialog = new ChooseArenaDialog(null, value, edition, subcup);
                    // JFace returns 0 for OK; any other code, such as Cancel (1), aborts the
                    // import with an exception.
                    if (dialog.open() > 0) throw new RuntimeException("User aborted!");
                    arena = dialog.getArena();
                    save = dialog.shouldSave();
                }
                return new ImportObject<>(arena, save);
            }
        }.start();
    }

    @Override
    public void modifyPersistantObjects(XLSParser parser) {
        Cup cup = edition.getCup();
        final ModifyPersistantObjectsDialog dialog = new ModifyPersistantObjectsDialog(null, parser, this);
        dialog.addObjectType(common.T.T("Spelplatser:"), cup, "arenaKeys");
        // Nothing is opened when the dialog reports no persistent objects.
        if (!dialog.hasPersistantObjects()) return;
        new SyncRunnable<Object>() {
            public Object run() {
                dialog.open();
                return null;
            }
        }.start();
    }
}
