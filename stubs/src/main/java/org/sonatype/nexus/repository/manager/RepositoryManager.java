/*
 * Stand-in for Nexus Repository Manager's RepositoryManager: the repositories the host has created, by name.
 */
package org.sonatype.nexus.repository.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;

public class RepositoryManager
{
  private final Map<String, Repository> repositories = new LinkedHashMap<>();

  public void add(final Repository repository) {
    repositories.put(repository.getName(), repository);
  }

  public Iterable<Repository> browse() {
    return repositories.values();
  }

  @Nullable
  public Repository get(final String name) {
    return repositories.get(name);
  }
}
