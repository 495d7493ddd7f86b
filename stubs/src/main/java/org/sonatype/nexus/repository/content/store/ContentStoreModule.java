/*
 * Stand-in for Nexus Repository Manager's ContentStoreModule: binds a content store in the host; nothing to bind here.
 */
package org.sonatype.nexus.repository.content.store;

public abstract class ContentStoreModule<STORE extends ContentStoreSupport<?>>
{
}
