/*
 * A referee filter viewer whose only entry is the translated "Alla domare" label, which is also
 * its default and its all-entries value; accept lets every object through, so the filter never
 * hides a referee.
 */
package renterio.schedulenew.bundle.referee;

import org.eclipse.swt.widgets.Composite;

import common.T;

import renterio.filter.MultiFilterViewer;

public class MultiFilterRefereeViewer extends MultiFilterViewer{
    
	public static final String ALLA = T.T("Alla domare");
	
	public MultiFilterRefereeViewer(Composite parent, int style){
		super(parent,style);
	}
	

	/**
	 * Ignores both the filter and the invert flag, so inverting the filter also keeps everything.
	 */
	@Override
	protected boolean accept(Object object, Object filter, boolean invert) {
		return true;
	}

	@Override
	protected String[] getFirst() {
		return new String[]{ALLA};
	}

	@Override
	protected String[] getLast() {
		return new String[]{};
	}

	@Override
	protected String getDefault() {
		return ALLA;
	}

	@Override
	protected String getAll() {
		return ALLA;
	}
}
