package renterio;
public abstract class ImageChooserViewer extends org.eclipse.jface.viewers.StructuredViewer { }
