/**
 * Ties every class in this package to the nexus.orient.enabled feature flag.
 */
@FeatureFlag(name = "nexus.orient.enabled")
package org.sonatype.nexus.repository.docker.internal.orient;

import org.sonatype.nexus.common.app.FeatureFlag;
