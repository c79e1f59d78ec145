package renterio.swtbling.widgets.notifications;

/**
 * Which part of a bubble lines up with its element: its left edge, or its middle.
 */
public enum CenteringEdge {
	LEFT, CENTER
}
