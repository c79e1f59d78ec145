package common.translation;

/**
 * Marks code that should be part of translation.
 * 
 * @splitOnDelimiter A delimiter that is used to split message strings in order to extract the format parts.
 * 
 * Example:
 * 					A message string contains text and parameters inside curly brackets, that should be extracted
 * 					during translation. Example:
 * 						"Some text: {param1}, {param2}"
 * 					Splitting on delimiters {,} yields:
 * 						"Some text: ", "{param1}", ", ", "{param2}"
 *
 * 					Now, the portions "Some text: " and ", " are not important for the translation, so they can be
 * 					removed. The important parts are the actual parameters "{param1}" and "{param2}".
 */
public @interface Translatable {
	
	String splitOnDelimiter() default "";
}
