/*
 * Declares a live video source bound to an arena, edition and cup. It holds the current live
 * stream id and the edition days it covers. The edition days can be added, removed, tested and
 * counted, and removeLiveSource drops the live source.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

public interface SolidTangoSource extends Entity {
	Arena getArena();
	Edition getEdition();
	Cup getCup();

	String getSourceId();
	String getCurrentLiveStreamId();

	void setCurrentLiveStreamId(String currentStreamId);

	boolean hasCurrentLiveStream();

	boolean hasEditionDay(EditionDay editionDay);
	void addEditionDay(EditionDay editionDay);
	void removeEditionDay(EditionDay editionDay);
	boolean hasEditionDays();
	void removeLiveSource();

	int getEditionDaysCount();
}
