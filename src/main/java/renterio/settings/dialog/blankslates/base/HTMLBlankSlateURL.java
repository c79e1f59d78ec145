/*
 * Runtime annotation naming the local HTML file a blank-slate page shows.
 */
package renterio.settings.dialog.blankslates.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HTMLBlankSlateURL {
  String value();
}
