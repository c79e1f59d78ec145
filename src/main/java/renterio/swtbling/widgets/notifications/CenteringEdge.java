package renterio.swtbling.widgets.notifications;
public enum CenteringEdge { LEFT, CENTER }
