/*
 * Declares a deprecated IMetricsTracker implementation whose empty body adds no members of its
 * own.
 */
package de.dalvevan.smartserverresourcemanager.libs.hikaricp.metrics;

@Deprecated
public class MetricsTracker implements IMetricsTracker {
}
