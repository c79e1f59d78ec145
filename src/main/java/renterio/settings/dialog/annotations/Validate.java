/*
 * Runtime annotation pairing a Guava Predicate class, NotEmptyPredicate unless set, with a
 * required translatable message and a translatable title that has a Swedish default. block
 * defaults to true, while confirm and requireChange default to false. link defaults to
 * SettingsHolder itself and type to the information sidebar type.
 */
package renterio.settings.dialog.annotations;

import com.google.common.base.Predicate;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.predicates.NotEmptyPredicate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;

@Retention(RetentionPolicy.RUNTIME)
@TranslationContext("Validering i inställningarna")
public @interface Validate {
    Class<? extends Predicate<Object>> predicate() default NotEmptyPredicate.class;
    @Translatable
    String message();
    @Translatable
    String title() default "Hjälp och tips";
    boolean block() default true;
    boolean confirm() default false;
    Class<? extends SettingsHolder> link() default SettingsHolder.class;
    SidebarSettingsHolder.SidebarTypes type() default SidebarSettingsHolder.SidebarTypes.information;
    boolean requireChange() default false;
}
