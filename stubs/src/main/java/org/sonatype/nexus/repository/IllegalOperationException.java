/*
 * Stand-in for Nexus Repository Manager's IllegalOperationException: an operation the repository does not allow.
 */
package org.sonatype.nexus.repository;

public class IllegalOperationException
    extends RuntimeException
{
  public IllegalOperationException(final String message) {
    super(message);
  }
}
