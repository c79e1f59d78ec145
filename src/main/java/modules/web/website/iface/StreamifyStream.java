/*
 * Declares a stream bound to an arena, edition and cup. It holds the current live broadcast id and
 * the edition days it covers. The edition days can be added, removed, tested and counted, and
 * removeLiveStream drops the live stream.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

public interface StreamifyStream extends Entity {
	Arena getArena();
	Edition getEdition();
	Cup getCup();

	String getStreamId();
	String getCurrentLiveBroadcastId();

	void setCurrentLiveBroadcastId(String currentLiveBroadcastId);

	boolean hasCurrentLiveBroadcast();

	boolean hasEditionDay(EditionDay editionDay);
	void addEditionDay(EditionDay editionDay);
	void removeEditionDay(EditionDay editionDay);
	boolean hasEditionDays();
	void removeLiveStream();

	int getEditionDaysCount();
}
