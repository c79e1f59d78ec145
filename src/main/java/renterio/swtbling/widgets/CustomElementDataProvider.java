package renterio.swtbling.widgets;
public interface CustomElementDataProvider { org.eclipse.swt.graphics.Point getSize(); org.eclipse.swt.widgets.Control getPaintedElement(); org.eclipse.swt.graphics.Point getLocation(); }
