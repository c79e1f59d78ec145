/*
 * Declares an empty public class with no fields or methods.
 */
package common.translation;

public class SaveTranslationsQueue {

}
