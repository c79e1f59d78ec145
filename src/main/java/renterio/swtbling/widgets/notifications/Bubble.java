package renterio.swtbling.widgets.notifications;
public class Bubble { }
