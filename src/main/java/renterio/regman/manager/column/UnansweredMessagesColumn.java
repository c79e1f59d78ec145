/*
 * A column that passes the row object through unchanged. Its format names unansweredMessages,
 * followed by recievedMessages wrapped in parentheses through pre and post.
 */
package renterio.regman.manager.column;

import common.T;

public class UnansweredMessagesColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return T.T("Meddelanden");
	}
	
	@Override
	public String getFormat() {
		return "<'unansweredMessages'> <'recievedMessages' pre='(' post=')'>";
	}

	@Override
	public Object getObject(Object object) {
		return object;
	}

}
