package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Base of the Docker Registry V1 API handlers.
 */
public abstract class V1HandlersSupport
    extends ComponentSupport
{
}
