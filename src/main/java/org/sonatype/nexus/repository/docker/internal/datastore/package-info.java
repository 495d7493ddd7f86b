/**
 * Marks this package with the nexus.datastore.enabled feature flag.
 */
@FeatureFlag(name = "nexus.datastore.enabled")
package org.sonatype.nexus.repository.docker.internal.datastore;

import org.sonatype.nexus.common.app.FeatureFlag;
