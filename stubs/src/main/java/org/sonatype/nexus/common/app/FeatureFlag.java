/*
 * Stand-in for Nexus Repository Manager's FeatureFlag: marks code enabled by a host feature flag.
 */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface FeatureFlag
{
  String name();
}
