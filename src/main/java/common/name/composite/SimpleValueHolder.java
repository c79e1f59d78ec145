package common.name.composite;

/**
 * Just returns the sole value represented by the holder as a string.
 * 
 *
 */
class SimpleValueHolder extends NameValueHolder {
	private String value;
	public SimpleValueHolder(String value) {
		this.value = value;
	}

	@Override
	public String get() {
		return value;
	}
	
}
