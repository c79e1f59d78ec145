package renterio.regman.form.settings;

import common.T;

import renterio.providers.label.StandardLabelProvider;

/**
 * Labels the maximum player count of a team. 0 sets no maximum.
 */
class PlayerCountLabelProvider extends StandardLabelProvider {

	@Override
	public String getText(Object object) {
		if (object.equals(0))
			return T.T("Obegränsat");
		return "" + object;
	}
}
