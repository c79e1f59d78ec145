/*
 * Removes, one at a time, every message that MessageImpl.getMessagesByEditionDate returns for the
 * edition, and only afterwards records the emails erasure with the current time.
 */
package modules.cup.editionerasure;

import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.MessageImpl;
import modules.cup.editionerasure.EditionErasure.EditionErasureData;
import modules.cup.iface.Edition;

public class EraseEmails {
	public static void erase(User user, Edition edition) {
		List<Message> messages = MessageImpl.getMessagesByEditionDate(edition);
		for (Message m: messages) {
			m.remove();
		}
		
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.emails, new Date());
	}
}
