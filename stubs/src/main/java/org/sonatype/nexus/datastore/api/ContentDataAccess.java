/*
 * Stand-in for Nexus Repository Manager's ContentDataAccess: a MyBatis DAO of a content store, which creates its own
 * schema.
 */
package org.sonatype.nexus.datastore.api;

public interface ContentDataAccess
{
  void createSchema();
}
