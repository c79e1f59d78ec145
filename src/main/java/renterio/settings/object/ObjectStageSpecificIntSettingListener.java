/*
 * Connects a stage-specific integer setting to a StageSpecificSpinners control by passing edit
 * checks, reads and writes through an IObjectController. templateChanged takes the controller's
 * value for the selected objects and pushes it into the control. getValue and updateValue read the
 * control's value back, and updateValue hands it to the controller. A controller must be supplied,
 * through the constructor or setController, before allowEdit, templateChanged or updateValue is
 * called.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.Map;

import modules.cup.iface.ruletemplate.StageSpecificValues;

import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.rules.StageSpecificSpinners;

public class ObjectStageSpecificIntSettingListener<S extends ITemplate>
		implements
		IObjectSettingListener<S, StageSpecificValues<Integer>, StageSpecificSpinners> {

	/**
	 * Stays null after the no-argument constructor until setController is called.
	 */
	private IObjectController<? super S, ? super StageSpecificValues<Integer>> controller;

	public ObjectStageSpecificIntSettingListener(
			IObjectController<? super S, ? super StageSpecificValues<Integer>> controller) {
		this.controller = controller;
	}

	public ObjectStageSpecificIntSettingListener() {
	}

	@Override
	public void setController(
			IObjectController<? super S, ? super StageSpecificValues<Integer>> controller) {
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(
			Supplier<? extends StageSpecificValues<Integer>> defaultValue) {
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String fieldName) {
		// A value built from an empty string is passed as the default, the same one
		// templateChanged and updateValue use.
		return controller.allowEdit(object, fieldName,
				StageSpecificValues.makeWithInts(""));
	}

	@Override
	public void templateChanged(Collection<? extends S> object,
			String fieldName, StageSpecificSpinners control) {
		StageSpecificValues<Integer> current = controller.getObjectValue(
				object, fieldName, StageSpecificValues.makeWithInts(""));
		// The control is given a new StageSpecificValues built from the controller's result, not
		// the instance the controller returned.
		control.setValues(new StageSpecificValues<Integer>(current));
	}

	@Override
	public void init(StageSpecificSpinners control) {
	}

	@Override
	public StageSpecificValues<Integer> getValue(StageSpecificSpinners control) {
		return control.getValue();
	}

	@Override
	public <T extends S> Map<T, StageSpecificValues<Integer>> updateValue(
			Collection<T> object, String fieldName, StageSpecificSpinners control) {
		// Writes the control's current value to every object in the collection; the returned map
		// comes straight from the controller.
		return controller.setObjectValue(object, fieldName, control.getValue(),
				StageSpecificValues.makeWithInts(""));
	}
}
