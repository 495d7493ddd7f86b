/*
 * Stand-in for Nexus Repository Manager's InputStreamSupplier: opens a new stream over some content.
 */
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
