/*
 * Holds a setting's string value in memory only, so reads and writes just swap this field.
 */
package modules.common.impl;

public class StringSettingImpl extends AbstractSettingImpl {

	private String value;

	public StringSettingImpl(String value){
		this.value = value;
	}
	@Override
	protected String doGet() {
		return value;
	}

	@Override
	protected void doSet(String value) {
		this.value = value;
	}
}
