package renterio.regman.manager;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.awt.Image;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import renterio.main.ProgramPart;
import renterio.regman.manager.inbox.InboxComposite;
import renterio.regman.manager.inbox.InboxFilter;
import renterio.util.GUI;

/**
 * The mail tab: the edition's received mail in an InboxComposite. Its tab shows the number of
 * unread messages in a circle.
 */
public class MailPart extends ProgramPart {

	@Cached(Taints.message_base)
	private final static Query query_countReceivedMessages = new Query(
			MailPart.class, 1,
			"SELECT count(*) FROM view_messages AS messages " +
			"\tWHERE senderEditionId = %d " +
			"\t\tAND state = 'RECEIVED' " +
			"\t\tAND %s");

	private InboxComposite inbox;

	@Override
	public String getButtonLabel() {
		return T.T("Mail");
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public boolean dispose() {
		return true;
	}

	@Override
	public void show() {
		inbox.refresh();
	}

	@Override
	protected void doRefresh() {
		if (inbox != null && !inbox.isDisposed()) {
			inbox.refresh();
		}
	}

	@Override
	protected Image loadImage() {
		return null;
	}

	@Override
	protected Composite doCreateContent(Composite parent) {
		inbox = new InboxComposite(parent, SWT.NONE);
		inbox.setSelectionHandler(sh);
		inbox.setMailPart(this);
		return inbox;
	}

	/**
	 * The number of received messages of the current edition that the filter lets through.
	 */
	public int countMessages(InboxFilter filter) {
		if (sh == null || sh.getEdition() == null) {
			return 0;
		}
		return query_countReceivedMessages.getIntValue(sh.getEdition(), filter.generateSQLWhereClause());
	}

	/**
	 * The number of unread messages, or null when there are none.
	 */
	public String getCircleLabel() {
		int unread = countMessages(new InboxFilter().withOnlyUnread(true));
		return unread > 0 ? "" + unread : null;
	}
}
