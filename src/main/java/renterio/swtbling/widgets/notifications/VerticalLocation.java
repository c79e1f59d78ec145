package renterio.swtbling.widgets.notifications;
public enum VerticalLocation { ABOVE, BELOW, CENTER }
