/*
 * Declares an event record with a HappeningType, a typed payload, a creation time, a cup and a
 * user. It also keeps a list of interested manager ids that can be removed one at a time.
 */
package modules.common.iface;

import common.events.HappeningPayload;
import common.events.HappeningType;

import java.util.List;

import modules.cup.iface.Cup;

public interface Happening extends Entity{
	
	HappeningType getType();
	<T extends HappeningPayload> T getPayload();
	
	List<String> getInterestedManagers();
	void removeInterestedManager(String managerId);
	
	long getCreatedAt();
	
	Cup getCup();
	User getUser();
	
	void setCup(Cup cup);
	void setUser(User user);
}
