// Stand-in of the platform's annotation: kept at run time; this stand-in checks no permission.
package kd.bos.kwc.v1.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresPermission {
    String entityNumber() default "";

    String permissionItemId() default "";

    boolean permitAll() default false;
}
