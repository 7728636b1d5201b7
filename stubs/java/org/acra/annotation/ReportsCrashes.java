/*
 * Stand-in for the ACRA crash reporter's @ReportsCrashes: only the attribute this app sets. The
 * stand-in sends nothing, so formKey is not read.
 */
package org.acra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportsCrashes {
    String formKey();
}
