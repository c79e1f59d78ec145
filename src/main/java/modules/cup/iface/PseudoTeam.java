package modules.cup.iface;

/**
 *  Ett pseudolag representerar en position i en pseudotabell
 */
public interface PseudoTeam extends BaseTeam
{
	/**
	 * Stands for a place in this division's pseudo table. The id is also available on its own.
	 */
	Division getPseudoDivision();

	int getPseudoDivisionId();

	/**
	 * Placeringen i pseudotabellen som laget representerar
	 */
	int getPseudoPlace();

	/**
	 * @return om laget har kloner
	 */
	public boolean hasClones();
}
