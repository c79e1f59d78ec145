/*
 * Runtime annotation allowed only on types. It holds a bindTo name, a translatable question and a
 * defaultValue that is false unless set; bindTo and question have no defaults, so both must be
 * given.
 */
package renterio.settings.dialog.annotations;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TranslationContext("Fråga i inställningar")
public @interface SidebarBooleanQuestion {
    public String bindTo();
    @Translatable
    public String question();
    public boolean defaultValue() default false;
}
