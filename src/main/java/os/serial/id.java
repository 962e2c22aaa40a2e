/*
 * Runtime-retained annotation carrying a single int value, readable through reflection.
 */
package os.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface id {
    int value();
}
