/*
 * Builds an IMetricsTracker for one pool from its name and PoolStats.
 */
package de.dalvevan.smartserverresourcemanager.libs.hikaricp.metrics;

public interface MetricsTrackerFactory {
    IMetricsTracker create(String poolName, PoolStats poolStats);
}
