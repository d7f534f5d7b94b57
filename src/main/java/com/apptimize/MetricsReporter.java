/*
 * Owns one Metrics instance and returns that same instance on each call.
 */
package com.apptimize;

public class MetricsReporter
{
    private final Metrics metrics = new Metrics();

    public Metrics getMetrics()
    {
        return metrics;
    }
}
