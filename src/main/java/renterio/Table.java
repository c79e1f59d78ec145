package renterio;
public abstract class Table<T> extends org.eclipse.swt.widgets.Composite { public Table(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} protected abstract void constructRow(org.eclipse.swt.widgets.Composite parent, T object); }
