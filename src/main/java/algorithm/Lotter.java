package algorithm;

import algorithm.conference.LotException;

import common.ProgressListener;

import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;

/**
 * Draws the teams of one category into the groups of a stage of type S (conferences, leagues or a
 * playoff) and saves the result.
 */
public interface Lotter<S extends Stage> {

	public void execute(LocalCategory category, ProgressListener pl) throws LotException;
}
