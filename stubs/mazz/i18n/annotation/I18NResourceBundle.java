/*
 * Stand-in for the i18nlog library's mazz.i18n.annotation.I18NResourceBundle,
 * which no registry serves: names the bundle of a class's message keys.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface I18NResourceBundle {
    String baseName() default "";
    String defaultLocale() default "en";
}
