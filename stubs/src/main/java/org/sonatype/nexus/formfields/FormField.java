/*
 * Stand-in for Nexus Repository Manager's FormField: a field of a task's settings form in the host's UI.
 */
package org.sonatype.nexus.formfields;

public interface FormField<T>
{
}
