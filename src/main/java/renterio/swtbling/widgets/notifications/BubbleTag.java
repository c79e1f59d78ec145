package renterio.swtbling.widgets.notifications;
public enum BubbleTag { NEW }
