/*
 * Stand-in for Nexus Repository Manager's TransactionalStoreBlob: marks a method the host runs in a transaction of the
 * current unit of work; here the host begins the unit of work around each call (see UnitOfWork).
 */
package org.sonatype.nexus.repository.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionalStoreBlob
{
}
