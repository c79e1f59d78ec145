/*
 * Binds a BookkeepingAccountText control to a BookkeepingAccount property of a collection of
 * templates. An IObjectController does the reads, writes and edit checks. A default account,
 * BookkeepingAccount._3010 unless another is given, fills the control on init and whenever the
 * controller yields null, and it is passed along on every controller call. The controller must be
 * set, through the constructor or setController, before allowEdit, templateChanged or updateValue
 * are used.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.Util;

import java.util.Collection;
import java.util.Map;

import modules.regman.impl.economy.BookkeepingAccount;

import renterio.BookkeepingAccountText;
import renterio.settings.ITemplate;

public class BookkeepingAccountTextSettingListener<S extends ITemplate> implements IObjectSettingListener<S,BookkeepingAccount,BookkeepingAccountText> {
	/**
	 * Held as a Supplier, so a default set through setDefaultValue is read again at each use.
	 */
	private Supplier<? extends BookkeepingAccount> defaultAccount = Suppliers.ofInstance(BookkeepingAccount._3010);
	private IObjectController<? super S, ? super BookkeepingAccount> controller;

	public BookkeepingAccountTextSettingListener(BookkeepingAccount defaultAccount, IObjectController<? super S,? super BookkeepingAccount> controller) {
		this.defaultAccount =Suppliers.ofInstance(defaultAccount); 
		this.controller = controller;
	}
	
	public BookkeepingAccountTextSettingListener() {
	}
	
	@Override
	public void setController(IObjectController<? super S, ? super BookkeepingAccount> controller) {
		this.controller = controller;
		
	}
	
	
	
	@Override
	public void setDefaultValue(Supplier<? extends BookkeepingAccount> defaultValue) {
		defaultAccount = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> template, String fieldName) {
		return controller.allowEdit(template,fieldName,defaultAccount.get());
	}

	@Override
	public void templateChanged(Collection<? extends S> template,
			String fieldName, BookkeepingAccountText control) {
		Object value = controller.getObjectValue(template, fieldName,defaultAccount.get());
		// A null value resets the control to the default, while a non-null value is only set when
		// it differs from what the control already shows.
		if (value == null) {
			control.setAccount(defaultAccount.get());
		}
		else if (!Util.equals(control.getAccount(),value)) {
			control.setAccount((BookkeepingAccount) value);
		}
	}


	@Override
	public void init(BookkeepingAccountText control) {
		control.setAccount(defaultAccount.get());
	}

	@Override
	public BookkeepingAccount getValue(BookkeepingAccountText control) {
		return control.getAccount();
	}

	@Override
	public <T extends S> Map<T, BookkeepingAccount> updateValue(Collection<T> object, String fieldName, BookkeepingAccountText control) {
		// Writes the control's current account to every object through the controller and returns
		// the map the controller builds.
		return controller.setObjectValue(object, fieldName, control.getAccount(),defaultAccount.get());
	}

}
