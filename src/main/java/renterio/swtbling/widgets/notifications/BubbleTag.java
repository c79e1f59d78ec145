package renterio.swtbling.widgets.notifications;

import common.T;

/**
 * A tag shown at the top of a bubble.
 */
public enum BubbleTag {
	NEW;

	public String getText() {
		return T.T("Nytt");
	}
}
