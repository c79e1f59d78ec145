/*
 * Stage of type withdrawn, stored in the same stages table. Its lot method always throws an
 * unchecked RuntimeException rather than a LotException, so such a stage can never be drawn.
 */
package modules.cup.impl;

import algorithm.conference.LotException;

import common.ProgressListener;

import db.DataSet;

import modules.common.EntityTable;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.WithdrawnStage;

@EntityTable("cm.stages")
public class WithdrawnStageImpl extends StageImpl implements WithdrawnStage {

	public WithdrawnStageImpl(DataSet rs) {
		super(rs);
	}

	@Override
    public Stage.StageType getType() {
        return Stage.StageType.withdrawn;
    }

    @Override
    public void lot(LocalCategory category, ProgressListener pl) throws LotException {
        throw new RuntimeException("Kan ju inte lotta withdrawnstage!");
    }
}
