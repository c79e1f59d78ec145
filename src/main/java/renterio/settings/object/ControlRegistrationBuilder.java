/*
 * Builds bindings between SWT controls and template fields and registers them with a settings
 * holder. Each static factory starts from control(), sets the SWT event to listen to and the
 * setting listener for that kind of control, and sometimes sets a default value; callers then
 * chain bindTo, requirements, defaults and refresh options before register. Calls that change the
 * builder's type parameters copy it into a new Builder, while the other calls change the builder
 * and return it. register wraps the controller with any requirements, adds state listeners for
 * following a default and for refreshing a viewer, gives the controller and default to the
 * listener, and registers the control.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Tuple;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;
import modules.web.tools.EconomyTool;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import renterio.BookkeepingAccountText;
import renterio.CheckboxCombo;
import renterio.DateSelector;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.MultiSelector;
import renterio.RestText;
import renterio.VatText;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.gmaps.GLatLng;
import renterio.gmaps.GoogleMap;
import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.SettingsHolderImpl;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.holders.rules.StageSpecificSpinners;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.CupStripeSettingsModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.NotEmptyPredicate;
import renterio.verifiers.VerifyMaskListener;

public class ControlRegistrationBuilder {
	
	/**
	 * Configuration for one control binding, generic over the control type C, the template type T
	 * and the value type V, so each factory can fix the listener's types. Nothing is registered
	 * until register is called.
	 */
	public static class Builder<C extends Control, T extends ITemplate, V> {
		
		private String fieldName;

		private C control;
		/**
		 * SWT event type the holder listens for on the control; it stays 0 unless listenTo sets
		 * it.
		 */
		private int event;
		
		private IObjectSettingListener<T, V, C> listener;
		/**
		 * Reads and writes the value on templates. It starts as IObjectController.FIELD and can be
		 * replaced or wrapped by controller, bindToMap, valueMeansNull and
		 * valueInCollectionMeansNull, and finally by register.
		 */
		private IObjectController<? super T, ? super V> controller = IObjectController.FIELD;
		
		private String help;
		
		/**
		 * Conditions collected by require, requireThat and disable; when the list is not empty,
		 * register wraps the controller with them.
		 */
		private Collection<RequireControllerWrapper.Require<? super T>> require = new ArrayList<RequireControllerWrapper.Require<? super T>>();
		
		private Supplier<? extends V> defaultValue;
		private List<String> listenToFieldNames = new ArrayList<String>();
		
		private Viewer listenToViewer;
		
		/**
		 * Name of a field whose value this field copies while this field is empty or still
		 * following that field; see register.
		 */
		private String defaultFieldName;
		
		private Builder() {
		}
		
		/**
		 * Copies settings into a builder with narrower type parameters: field name, event, help,
		 * control, listener, controller, requirements, default value and default field name, plus
		 * a new list of the refresh field names. The casts are unchecked because the parent's type
		 * arguments are supertypes of the new ones.
		 */
		private Builder(Builder<? super C, ? super T, ? super V> parent) {
			this.fieldName = parent.fieldName;
			this.event = parent.event;
			this.help = parent.help;
			this.control = (C) parent.control;
			this.listener = (IObjectSettingListener<T, V, C>) parent.listener;
			this.controller = parent.controller;
			this.require = Util.convertList(parent.require);
			this.defaultValue = (Supplier<? extends V>) parent.defaultValue;
			
			this.defaultFieldName = parent.defaultFieldName;
			this.listenToFieldNames = new ArrayList<String>(parent.listenToFieldNames);
		}
		
		/**
		 * Replaces the controller outright, so any earlier bindToMap or value-means-null wrapping
		 * is discarded; call those after this one.
		 */
		public <T2 extends T, V2 extends V> Builder<C, T2, V2> controller(IObjectController<? super T2, ? super V2> controller) {
			Builder<C, T2, V2> builder = new Builder<C, T2, V2>(this);
			builder.controller = controller;
			
			return builder;
		}
		
		/**
		 * Returns a copy typed to the listener's own type parameters; the listener receives the
		 * controller and the default only in register.
		 */
		public <T2 extends T, V2 extends V, C2 extends C> Builder<C2, T2, V2> listener(IObjectSettingListener<T2, V2, C2> listener) {
			Builder<C2, T2, V2> builder = new Builder<C2, T2, V2>(this);
			builder.listener = listener;
			
			return builder;
		}
		
		public Builder<C, T, V> require(RequireControllerWrapper.Require<? super T> r) {
			require.add(r);
			
			return this;
		}
		
		/**
		 * Wraps a fixed value in a supplier. register calls setDefaultValue only when a supplier
		 * was set, so text() passes an empty string and intText() passes 0.
		 */
		public <V2 extends V> Builder<C, T, ? super V2> defaultValue(V2 defaultValue) {
			Builder<C, T, ? super V2> builder = new Builder<C, T, V2>(this);
			builder.defaultValue = Suppliers.ofInstance(defaultValue);
			
			return builder;
		}
		
		public Builder<C, T, V> defaultFrom(String fieldName) {
			defaultFieldName = fieldName;
			return this;
		}
		
		public <V2 extends V> Builder<C, T, ? super V2> defaultSupplier(Supplier<V2> defaultValue) {
			Builder<C, T, ? super V2> builder = new Builder<C, T, V2>(this);
			builder.defaultValue = defaultValue;
			
			return builder;
		}
		
		/**
		 * The supplier reads model.getCurrent(true) again on every get, so the default follows the
		 * model's current state. The result is cast to V2 without a check.
		 */
		public <V2 extends V> Builder<C, T, ? super V2> defaultSupplier(final IModel<? extends ITemplate> model) {
			Builder<C, T, ? super V2> builder = new Builder<C, T, V2>(this);
			builder.defaultValue = new Supplier<V2>() {
				@SuppressWarnings("unchecked")
				@Override
				public V2 get() {
					return (V2) model.getCurrent(true);
				}
			};
			
			return builder;
		}
		
		/**
		 * Wraps whatever controller is set at this point, so call this after controller(...) or
		 * bindToMap, either of which would replace the wrapper.
		 */
		public <V2 extends V> Builder<C, T, ? super V2> valueMeansNull(V2 nullValue) {
			Builder<C, T, V> builder = new Builder<C, T, V>(this);
			builder.controller = new ValueMeansNullWrapper<T, V>(controller, nullValue);
			
			return builder;
		}
		
		public <V2 extends V> Builder<C, T, ? super V2> valueInCollectionMeansNull(Object nullValue) {
			Builder<C, T, V> builder = new Builder<C, T, V>(this);
			builder.controller = new ValueInCollectionMeansNullWrapper(controller, nullValue);
			
			return builder;
		}
		
		public Builder<C, T, V> requireThat(String field, Object value) {
			require.add(new RequireControllerWrapper.RequireFieldValue(field, value));
			
			return this;
		}
		
		/**
		 * Adds a requirement whose allow returns false for every template; it takes effect through
		 * the RequireControllerWrapper that register builds.
		 */
		public Builder<C, T, V> disable() {
			require.add(new RequireControllerWrapper.Require<T>() {
				@Override
				public boolean allow(T template) {
					return false;
				}
			});
			
			return this;
		}
		
		public Builder<C, T, V> listenTo(int event) {
			this.event = event;
			
			return this;
		}
		
		/**
		 * Replaces the field names rather than adding to them. register refreshes the viewer when
		 * any of these fields changes state and on every selection change.
		 */
		public Builder<C, T, V> refreshOnChange(Viewer viewer, String... fieldName) {
			this.listenToFieldNames = Arrays.asList(fieldName);
			this.listenToViewer  = viewer;
			
			return this;
		}
		
		public Builder<C, T, V> bindTo(String fieldName) {
			this.fieldName = fieldName;
			
			return this;
		}
		
		public Builder<C, T, V> bindToMap(String fieldName, Object key) {
			this.fieldName = fieldName;
			this.controller = new MapObjectController<T, V>(key);
			
			return this;
		}
		
		public Builder<C, T, V> help(String help) {
			this.help = help;
			
			return this;
		}
		
		/**
		 * Must be the last call: it finalises the controller, attaches the holder listeners and
		 * registers the control with settingsHolder.
		 */
		public <T2 extends T> void register(final SettingsHolderImpl<T2> settingsHolder) {
			// The requirements wrap the controller before the listeners below use it, and those
			// listeners read the controller field when they run, so the default-following listener
			// and the setting listener both go through the requirement checks.
			if (!require.isEmpty())
				controller = new RequireControllerWrapper<T, V>(fieldName, controller, require);
			
			// Following a default: a template's field takes the value of defaultFieldName while
			// the field is empty or while the template is in active, the templates whose value was
			// last set from the default. Example: name defaults from title and name is empty;
			// title becomes A, so name is set to A and the template is tracked. Title becomes AB
			// and name follows. The user then edits name, the template leaves active, and later
			// title changes no longer overwrite it.
			if (defaultFieldName != null) {
				settingsHolder.registerStateListener(new IObjectStateListener<T2>() {
					// True while this listener reports its own changes, so that an echoed state
					// change for fieldName is not taken as a user edit.
					boolean updating;
					private List<T2> active = new ArrayList<T2>();
					
					@Override
					public void stateChanged(String key, Map<? extends T2, ? extends Object> value) {
						// Here value maps each template to the new value of the default field, and
						// that value is copied straight into fieldName.
						if (key.equals(defaultFieldName)) {
							Map<T2, V> changedTemplates = new HashMap<T2, V>();
							for (T2 template : value.keySet()) {
								V currentValue = (V) controller.getObjectValue(Collections.singleton(template), fieldName, null);
								
								// Only empty fields, or fields still following the default, are
								// overwritten, so a value the user typed is kept.
								if (!new NotEmptyPredicate().apply(currentValue)
										|| ITemplate.TemplateCollectionUtils.sameIn(active, template)) {
									V defaultValue = (V) value.get(template);
									controller.setObjectValue(Collections.singleton(template), fieldName, defaultValue, defaultValue);
									changedTemplates.put(template, defaultValue);
									active.add(template);
								}
							}
							
							// Reports the updated templates in one call. If the holder passes this
							// back to the listener synchronously, updating stops that report from
							// removing the templates from active.
							updating = true;
							settingsHolder.templatesChanged(fieldName, changedTemplates);
							updating = false;
						} else if (key.equals(fieldName) && !updating) {
							ITemplate.TemplateCollectionUtils.removeAllSame(active, value.keySet());
						}
					}
					
					@SuppressWarnings("unchecked")
					@Override
					public void selectionChanged(Collection<? extends T2> objects) {
						// On selection the default is read through the controller from each
						// template's own defaultFieldName, so newly selected templates with an
						// empty field are filled in.
						Map<T2, V> changedTemplates = new HashMap<T2, V>();
						for (T2 template : (Collection<T2>) objects) {
							V currentValue = (V) controller.getObjectValue(Collections.singleton(template), fieldName, null);
							
							if (!new NotEmptyPredicate().apply(currentValue)
									|| ITemplate.TemplateCollectionUtils.sameIn(active, template)) {
								V defaultValue = (V) controller.getObjectValue(Collections.singleton(template), defaultFieldName, null);
								controller.setObjectValue(Collections.singleton(template), fieldName, defaultValue, defaultValue);
								changedTemplates.put(template, defaultValue);
								active.add(template);
							}
						}
						
						updating = true;
						settingsHolder.templatesChanged(fieldName, changedTemplates);
						updating = false;
					}
				});
			}
			
			if (!listenToFieldNames.isEmpty()) {
				settingsHolder.registerStateListener(new IObjectStateListener<T2>() {
					@Override
					public void stateChanged(String key, Map<? extends T2, ? extends Object> value) {
						for (String listenTo : listenToFieldNames) {
							if (key.equals(listenTo) && !listenToViewer.getControl().isDisposed())
								listenToViewer.refresh();
						}
					}

					@Override
					public void selectionChanged(Collection<? extends T2> objects) {
						if (!listenToViewer.getControl().isDisposed())
							listenToViewer.refresh();
					}
				});
			}
			
			// The listener gets the final controller, including any requirement wrapper;
			// setDefaultValue is called only when a default was given.
			listener.setController(controller);
			if (defaultValue != null)
				listener.setDefaultValue(defaultValue);
			
			// Help text is applied only when the holder returns a
			// ViewerSettingsHolder.ControlDecorator and help was set.
			Object decorator = settingsHolder.registerControl(fieldName, control, event, listener);
			
			if (decorator instanceof ViewerSettingsHolder.ControlDecorator
					&& help != null)
				((ViewerSettingsHolder.ControlDecorator) decorator).help(help);
		}
		
	}
	
	/**
	 * 
	 * <b><i>DO NOT CALL UNLESS YOU KNOW WHAT YOU ARE DOING</i></b>
	 * <br>
	 * This method should only be used when you need an initial base builder that is generic.
	 * For rule templates for example you might want a 
	 * {@code Builder<Control, RuleTemplateTemplate, Object>}.
	 * 
	 * <b><i>DO NOT CALL UNLESS YOU KNOW WHAT YOU ARE DOING</i></b>
	 */
	public static <C2 extends Control> Builder<C2, ITemplate, Object> control(C2 control) {
		Builder<C2, ITemplate, Object> builder = new Builder<C2, ITemplate, Object>();
		builder.control = control;
		
		return builder;
	}
	
	/**
	 * Binds through the combo's underlying SWT control and reacts to Selection events, as the
	 * table and combo factories below also do.
	 */
	public static Builder<Combo, ITemplate, Collection<? extends Object>> checkboxCombo(CheckboxCombo combo) {
		return ControlRegistrationBuilder
				.control(combo.getControl())
				.listenTo(SWT.Selection)
				.listener(new ObjectCheckboxComboSettingListener<ITemplate, Object>(combo));
	}
	
	public static Builder<Table, ITemplate, Collection<? extends Object>> checkboxTable(CheckboxTableViewer table) {
		return ControlRegistrationBuilder
				.control(table.getControl())
				.listenTo(SWT.Selection)
				.listener(new ObjectCheckboxTableSettingListener<ITemplate, Object>(table));
	}
	
	public static Builder<Combo, ITemplate, Object> combo(ComboViewer combo) {
		return ControlRegistrationBuilder
				.control(combo.getControl())
				.listenTo(SWT.Selection)
				.listener(new ObjectComboSettingListener<ITemplate, Object>(combo));
	}
	
	public static Builder<Text, ITemplate, ? super String> text(Text text) {
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectTextSettingListener<ITemplate>())
				.defaultValue("");
	}
	
	public static Builder<Combo, ITemplate, ? super String> text(ComboViewer text) {
		return ControlRegistrationBuilder
				.control(text.getCombo())
				.listenTo(SWT.Modify)
				.listener(new ObjectTextComboSettingListener<ITemplate>())
				.defaultValue("");
	}
	
	public static Builder<Text, ITemplate, ? super Integer> intText(Text text) {
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectTextIntSettingListener<ITemplate>())
				.defaultValue(0);
	}
	
	public static Builder<Text, ITemplate, StageSpecificValues<Integer>> stageSpecificText(Text text, StagesModel model) {
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectStageSpecificIntTextSettingListener<ITemplate>(model));
	}
	
	/**
	 * The map is set up as soon as this factory is called, not in register, so it is loaded and
	 * centred even if the builder is never registered.
	 */
	public static Builder<GoogleMap, ObjectTemplate, ? super Tuple<Double, Double>> map(final GoogleMap map) {
		map.load();
		map.setCenter(new GLatLng(Context.getContext().getCup()));
        map.setZoomLevel(12);
        map.enableDrag(true);
        
        return ControlRegistrationBuilder
				.control(map)
				.listenTo(SWT.Modify)
				.listener(new ObjectMapSettingListener<ObjectTemplate>());
	}
	
	/**
	 * Custom SWT event type that textTime fires only when the text is a complete hh:mm value, so
	 * the binding ignores partial input.
	 */
	private static final int ModifyValid = 56789;
	
	/**
	 * The mask listener limits typing to the hh:mm pattern. Every Modify is checked, and only
	 * complete times reach the setting listener, through ModifyValid.
	 */
	public static Builder<Text, ITemplate, ? super Long> textTime(final Text textfield, final boolean startWithMidnight) {
		textfield.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		textfield.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String text = textfield.getText();
				if (text.matches("\\d\\d:\\d\\d")) {
					// When startWithMidnight is false, 00:00 is rewritten to 24:00. setText fires
					// Modify again, and on that second pass the text matches the pattern without
					// being 00:00, so ModifyValid fires with 24:00.
					if (text.matches("00:00") && !startWithMidnight) {
						text = "24:00";
						textfield.setText(text);
					} else
						textfield.notifyListeners(ModifyValid, event);
				}
			}
		});
		
		return ControlRegistrationBuilder
				.control(textfield)
				.listenTo(ModifyValid)
				.listener(new ObjectTextTimeSettingListener<ITemplate>())
				.defaultValue(0l);
	}
	
	public static Builder<Spinner, ITemplate, Integer> spinner(Spinner spinner) {
		spinner.setMaximum(999999);
		
		return ControlRegistrationBuilder
				.control(spinner)
				.listenTo(SWT.Modify)
				.listener(new ObjectSpinnerSettingListener<ITemplate>());
	}
	
	/**
	 * Selects which transaction-fee flag vatText applies to the field.
	 */
	public static enum TransactionFee {
		registration,
		other,
	}
	
	/**
	 * Configures the VAT field from the first cup template: VAT use, the no-VAT limit and the
	 * currency come from its modules and currency, and transaction fees are decided only when the
	 * online payments module is on. The same logic runs again whenever the cup, stripe settings or
	 * payment settings model changes.
	 */
	public static Builder<VatText, ITemplate, Price> vatText(final VatText text, final SuperModel supermodel,
			final TransactionFee transactionFee) {
		final CupModel cupModel = supermodel.model(CupModel.class);
		final CupStripeSettingsModel cssModel = supermodel.model(CupStripeSettingsModel.class);
		final PaymentSettingsModel paymentModel = supermodel.model(PaymentSettingsModel.class);
		
		text.setUseVat(cupModel.getCurrent().get(0).modules.contains(Cup.Modules.vat));
		if (cupModel.getCurrent().get(0).modules.contains(Cup.Modules.onlinePayments)) {
			// The stripe and payment models are built only when online payments are enabled,
			// before their first template is read.
			supermodel.buildModel(cssModel);
			supermodel.buildModel(paymentModel);
			
			CupStripeSettingsModel.CupStripeSettingsTemplate csst = cssModel.getCurrent().get(0);
			PaymentSettingsModel.PaymentSettingsTemplate pst = paymentModel.getCurrent().get(0);
			
			// registration applies the stripe registration fee flag. other applies the other-cost
			// fee flag only when card payment of other costs is not NotAllowed; otherwise the fee
			// setting is left as it was.
			if (transactionFee == TransactionFee.registration)
				text.setUseTransactionFees(csst.registrationTransactionFee);
			else if (transactionFee == TransactionFee.other) {
				if (pst.payOtherCostsWithCard != EconomyTool.CardOptions.NotAllowed)
					text.setUseTransactionFees(csst.otherTransactionFee);
			}
			
		}
		text.setUseNoVatLimit(cupModel.getCurrent().get(0).modules.contains(Cup.Modules.noVatLimit));
		text.setCurrency(cupModel.getCurrent().get(0).currency);
		
		cupModel.addListener(new ModelChangeAdapter<CupModel.CupTemplate>() {
			@Override
			public void changed(Collection<? extends CupModel.CupTemplate> objects) {
				// Reads the first changed cup template, not cupModel's current list.
				CupModel.CupTemplate template = objects.iterator().next();
				
				text.setUseVat(template.modules.contains(Cup.Modules.vat));
				text.setUseNoVatLimit(template.modules.contains(Cup.Modules.noVatLimit));
				text.setCurrency(template.currency);
				
				if (template.modules.contains(Cup.Modules.onlinePayments)) {
					supermodel.buildModel(cssModel);
					supermodel.buildModel(paymentModel);
					
					CupStripeSettingsModel.CupStripeSettingsTemplate csst = cssModel.getCurrent().get(0);
					PaymentSettingsModel.PaymentSettingsTemplate pst = paymentModel.getCurrent().get(0);
					
					if (transactionFee == TransactionFee.registration)
						text.setUseTransactionFees(csst.registrationTransactionFee);
					else if (transactionFee == TransactionFee.other) {
						if (pst.payOtherCostsWithCard != EconomyTool.CardOptions.NotAllowed)
							text.setUseTransactionFees(csst.otherTransactionFee);
					}
				}
			}
		});
		
		// Changes to stripe or payment settings re-apply the fee settings only if the cup's
		// current first template has online payments on.
		cssModel.addListener(new ModelChangeAdapter<CupStripeSettingsModel.CupStripeSettingsTemplate>() {
			@Override
			public void changed(
					Collection<? extends CupStripeSettingsModel.CupStripeSettingsTemplate> objects) {
				if (cupModel.getCurrent().get(0).modules.contains(Cup.Modules.onlinePayments)) {
					supermodel.buildModel(cssModel);
					supermodel.buildModel(paymentModel);
					
					CupStripeSettingsModel.CupStripeSettingsTemplate csst = cssModel.getCurrent().get(0);
					PaymentSettingsModel.PaymentSettingsTemplate pst = paymentModel.getCurrent().get(0);
					
					if (transactionFee == TransactionFee.registration)
						text.setUseTransactionFees(csst.registrationTransactionFee);
					else if (transactionFee == TransactionFee.other) {
						if (pst.payOtherCostsWithCard != EconomyTool.CardOptions.NotAllowed)
							text.setUseTransactionFees(csst.otherTransactionFee);
					}
				}
			}
		});
		
		paymentModel.addListener(new ModelChangeAdapter<PaymentSettingsModel.PaymentSettingsTemplate>() {
			@Override
			public void changed(
					Collection<? extends PaymentSettingsModel.PaymentSettingsTemplate> objects) {
				if (cupModel.getCurrent().get(0).modules.contains(Cup.Modules.onlinePayments)) {
					supermodel.buildModel(cssModel);
					supermodel.buildModel(paymentModel);
					
					CupStripeSettingsModel.CupStripeSettingsTemplate csst = cssModel.getCurrent().get(0);
					PaymentSettingsModel.PaymentSettingsTemplate pst = paymentModel.getCurrent().get(0);
					
					if (transactionFee == TransactionFee.registration)
						text.setUseTransactionFees(csst.registrationTransactionFee);
					else if (transactionFee == TransactionFee.other) {
						if (pst.payOtherCostsWithCard != EconomyTool.CardOptions.NotAllowed)
							text.setUseTransactionFees(csst.otherTransactionFee);
					}
				}
			}
		});
		
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectVatTextSettingListener<ITemplate>());
	}
	
	/**
	 * Keeps the RestText's list of match and pause lengths in step with the selected rule
	 * templates, both on selection changes and on any change to the rule model.
	 */
	public static Builder<RestText, RuleTemplateModel.RuleTemplateTemplate, Integer> restText(final RestText text,
			final SettingsHolderImpl<RuleTemplateModel.RuleTemplateTemplate> holder) {
		// The holder's model is cast to RuleTemplateModel, so the holder must wrap one.
		final RuleTemplateModel rules = (RuleTemplateModel) holder.getModel();
		
		holder.registerStateListener(new IObjectStateListener<RuleTemplateModel.RuleTemplateTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends RuleTemplateModel.RuleTemplateTemplate, ? extends Object> value) {}
			
			@Override
			public void selectionChanged(Collection<? extends RuleTemplateModel.RuleTemplateTemplate> objects) {
				text.clearLengths();
				for (RuleTemplateModel.RuleTemplateTemplate rtt : objects) {
					// Per-stage match lengths are added only for ranks that the rules model has as
					// stages; otherwise one value is read from stage 1. Example: ranks 1 and 3
					// with only stage 1 present add a single length pair.
					if (rtt.matchLength.isPerStage()) {
						for (int rank : rtt.matchLength.ranks()) {
							if (rules.hasStageWithRank(rank))
								text.addLengths(rtt.matchLength.getForStage(rank), rtt.pauseLength);
						}
					} else
						text.addLengths(rtt.matchLength.getForStage(1), rtt.pauseLength);
				}
				
				text.updateControl();
			}
		});
		
		rules.addListener(new ModelChangeAdapter<RuleTemplateModel.RuleTemplateTemplate>() {
			@Override
			public void changed(Collection<? extends RuleTemplateModel.RuleTemplateTemplate> objects) {
				// The changed objects are replaced by the current selection, so the field shows
				// the selected templates, not only the ones that changed.
				objects = holder.getSelectedTemplates();
				
				text.clearLengths();
				for (RuleTemplateModel.RuleTemplateTemplate rtt : objects) {
					if (rtt.matchLength.isPerStage()) {
						for (int rank : rtt.matchLength.ranks()) {
							if (rules.hasStageWithRank(rank))
								text.addLengths(rtt.matchLength.getForStage(rank), rtt.pauseLength);
						}
					} else
						text.addLengths(rtt.matchLength.getForStage(1), rtt.pauseLength);
				}
				
				text.updateControl();
			}
		});
		
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectRestTextSettingListener());
	}
	
	public static Builder<BookkeepingAccountText, ITemplate, BookkeepingAccount> bookkeepingAccountText(BookkeepingAccountText text) {
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new BookkeepingAccountTextSettingListener<ITemplate>());
	}
	
	public static Builder<LangTextField, ITemplate, Map<Language, String>> langText(LangTextField text) {
		return ControlRegistrationBuilder
				.control(text)
				.listenTo(SWT.Modify)
				.listener(new ObjectLangTextSettingListener<ITemplate>());
	}
	
	public static Builder<LangTextArea, ITemplate, Map<Language, String>> langText(LangTextArea text) {
		return ControlRegistrationBuilder
		.control(text)
		.listenTo(SWT.Modify)
		.listener(new ObjectLangTextAreaSettingListener<ITemplate>());
	}
	
	public static Builder<Button, ITemplate, ? super Boolean> button(Button button) {
		return ControlRegistrationBuilder
				.control(button)
				.listenTo(SWT.Selection)
				.listener(new ObjectButtonSettingListener<ITemplate>())
				.defaultValue(false);
	}
	
	public static Builder<Button, ITemplate, ? super Boolean> radio(Button button, Object value) {
		return ControlRegistrationBuilder
			.control(button)
			.listenTo(SWT.Selection)
			.listener(new ObjectRadioSettingListener<ITemplate>())
			.defaultValue(value);
	}
	
	public static Builder<MultiSelector, ITemplate, List<? extends Object>> multi(MultiSelector selector) {
		return ControlRegistrationBuilder
				.control(selector)
				.listenTo(SWT.Selection)
				.listener(new ObjectMultiSelectorSettingListener<ITemplate>());
	}
	
	public static Builder<StageSpecificSpinners, ITemplate, StageSpecificValues<Integer>> stageSpecificSpinners(StageSpecificSpinners spinners) {
		return ControlRegistrationBuilder
				.control(spinners)
				.listenTo(SWT.Selection)
				.listener(new ObjectStageSpecificIntSettingListener<ITemplate>());
	}
	
	public static Builder<SWTDaysCalendar, ITemplate, Date> calendar(SWTDaysCalendar calendar) {
		return ControlRegistrationBuilder
		.control(calendar)
		.listenTo(SWT.Selection)
		.listener(new ObjectCalendarSettingListener<ITemplate>());
	}
	
	public static Builder<DateSelector, ITemplate, Date> calendar(DateSelector calendar) {
		return ControlRegistrationBuilder
		.control(calendar)
		.listenTo(SWT.Selection)
		.listener(new ObjectDateSelectorSettingListener<ITemplate>());
	}
	
}
