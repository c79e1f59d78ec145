package renterio.settings.dialog.holders.stages;

import common.T;

import renterio.providers.label.StandardLabelProvider;

/**
 * Labels the group sizes of a transition. Size 0 matches groups of any size, so it reads "Alla".
 */
public class SizeLabelProvider extends StandardLabelProvider {

	@Override
	public String getText(Object object) {
		if (object.equals(0))
			return T.T("Alla");
		return "" + object;
	}
}
