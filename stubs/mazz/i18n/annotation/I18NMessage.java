/*
 * Stand-in for the i18nlog library's mazz.i18n.annotation.I18NMessage, which no
 * registry serves: marks a message key constant with its message text.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface I18NMessage {
    String value();
}
