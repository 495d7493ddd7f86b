/*
 * Stand-in for Nexus Repository Manager's FacetSupport: at init, configures then initialises the facet with its
 * repository's configuration; on update, configures it again.
 */
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.config.Configuration;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class FacetSupport
    extends ComponentSupport
    implements Facet
{
  private Repository repository;

  @Override
  public void attach(final Repository repository) {
    this.repository = checkNotNull(repository);
  }

  @Override
  public void init() throws Exception {
    doConfigure(getRepository().getConfiguration());
    doInit(getRepository().getConfiguration());
  }

  @Override
  public void update() throws Exception {
    doConfigure(getRepository().getConfiguration());
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
    // nothing by default
  }

  protected void doInit(final Configuration configuration) throws Exception {
    // nothing by default
  }

  protected Repository getRepository() {
    checkState(repository != null, "Facet not attached");
    return repository;
  }

  protected <T> T facet(final Class<T> type) {
    return getRepository().facet(type);
  }
}
