package renterio.swtbling.widgets.notifications;

/**
 * Where a bubble stands against its element: above it, below it, or beside it at its middle.
 */
public enum VerticalLocation {
	ABOVE, BELOW, CENTER
}
