/*
 * Asks the fallback site to rebuild everything for one edition and sub-cup. It first rebuilds the
 * structure of the edition's cup, then the categories and divisions of the edition and sub-cup
 * pair, then the matches and conference teams of each division in that pair. Requests run one
 * after another on the calling thread, and the first one that fails throws IOException and stops
 * the rest.
 */
package common.backupsite;

import common.log.Logga;

import java.io.IOException;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionImpl;

public class RebuildEditionSubCup {

    private int editionId;
    private int subCupId;

    public RebuildEditionSubCup(int editionId, int subCupId) {
        this.editionId = editionId;
        this.subCupId = subCupId;
    }

    public void run() throws IOException {
        Cup cup = ((Edition) EditionImpl.SQL.getEntity(editionId)).getCup();
        
        Logga.Debug("Backup", "Cup structure");
        BackupRebuilder br = new BackupRebuilder(BackupRebuilder.cupStructure);
        br.setParam("cupId", cup.getId());
        br.run();
        
        Logga.Debug("Backup", "Categories in Edition-SubCup");
        br = new BackupRebuilder(BackupRebuilder.categories);
        br.setParam("editionId", editionId);
        br.setParam("subCupId", subCupId);
        br.run();

        Logga.Debug("Backup", "Divisions in Edition-SubCup");
        br = new BackupRebuilder(BackupRebuilder.divisions);
        br.setParam("editionId", editionId);
        br.setParam("subCupId", subCupId);
        br.run();

        // The divisions come from the local database, not from the fallback site; this query takes
        // subCupId before editionId.
        List<Division> divisions = DivisionImpl.getSubCupEditionDivisions.getEntities(Division.class,
                subCupId, editionId);
        for (Division div : divisions) {
            Logga.Debug("Backup", "Matches in division " + div.getId());
            br = new BackupRebuilder(BackupRebuilder.matches);
            br.setParam("divisionId", div.getId());
            br.run();

            Logga.Debug("Backup", "Teams in division " + div.getId());
            br = new BackupRebuilder(BackupRebuilder.conferenceTeams);
            br.setParam("divisionId", div.getId());
            br.run();
        }
    }

}
