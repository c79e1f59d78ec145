package common.translation;

/**
 * Places a translation context on a String.
 */
public @interface TranslationContext {
	String value();
}
