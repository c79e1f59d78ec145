package modules.cup.iface;

/**
 *  Ett pseudolag representerar den placering laget skall ha efter en indelning
 */
public interface PseudoStageTeam extends BaseTeam
{
	/**
	 * The placement is identified by conference stage, result rank and conference rank, not by a
	 * real team.
	 */
	public ConferenceStage getConferenceStage();
	public int getResultRank();
	public int getConferenceRank();
}
