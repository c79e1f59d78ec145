/*
 * Shows a stage-specific integer setting in a single SWT Text field. When every stage holds the
 * same number, the field shows that number; otherwise it shows the serialized per-stage form.
 * Editing is refused while the stages differ. The stage count always comes from the StagesModel's
 * current list, so the result depends on how many stages exist at call time. Text typed into the
 * field is turned back into values through StageSpecificValues.makeWithInts.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.Map;

import modules.cup.iface.ruletemplate.StageSpecificValues;

import common.Util;
import org.eclipse.swt.widgets.Text;

import renterio.settings.ITemplate;
import renterio.settings.dialog.models.StagesModel;

public class ObjectStageSpecificIntTextSettingListener<S extends ITemplate>
		implements
		IObjectSettingListener<S, StageSpecificValues<Integer>, Text> {

	private IObjectController<? super S, ? super StageSpecificValues<Integer>> controller;
	/**
	 * Only used for the stage count, which is the size of its current list.
	 */
	private StagesModel model;

	public ObjectStageSpecificIntTextSettingListener(
			IObjectController<? super S, ? super StageSpecificValues<Integer>> controller,
			StagesModel model) {
		this.controller = controller;
		this.model = model;
	}

	public ObjectStageSpecificIntTextSettingListener(StagesModel model) {
		this.model = model;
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
		// Returns false as soon as the controller's value for the selection differs between
		// stages, so the single text box can only edit values that are uniform across all stages.
		for (S o : object) {
			StageSpecificValues<Integer> values = controller.getObjectValue(
					object, fieldName, StageSpecificValues.makeWithInts(""));
			if (!values.sameForAll(model.getCurrent().size())) {
				return false;
			}
		}
		// Only uniform values reach the controller's own edit check.
		return controller.allowEdit(object, fieldName,
				StageSpecificValues.makeWithInts(""));
	}

	@Override
	public void templateChanged(Collection<? extends S> object,
			String fieldName, Text control) {
		StageSpecificValues<Integer> values = controller.getObjectValue(object,
				fieldName, StageSpecificValues.makeWithInts(""));
		String value = values.serialize();
		// Example: with three stages all set to 5, the field shows "5" taken from stage 1; if one
		// stage holds 7, the serialized form is shown instead.
		if (values.sameForAll(model.getCurrent().size())) {
			value = "" + values.getForStage(1);
		}
		// The exact string "0" is shown as an empty field.
		if ("0".equals(value)) {
			value = "";
		}
		// Text is set only when it differs, because setText on an SWT Text fires a Modify event
		// even when the text is unchanged.
		if (!Util.equals(value, control.getText())) {
			control.setText(value);
		}
	}

	@Override
	public void init(Text control) {
	}

	@Override
	public StageSpecificValues<Integer> getValue(Text control) {
		String value = control.getText();
		return StageSpecificValues.makeWithInts(value);
	}

	@Override
	public <T extends S> Map<T, StageSpecificValues<Integer>> updateValue(
			Collection<T> object, String fieldName, Text control) {
		// The value written is parsed from the current field text through getValue.
		return controller.setObjectValue(object, fieldName, getValue(control),
				StageSpecificValues.makeWithInts(""));
	}
}
