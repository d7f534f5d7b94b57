/*
 * Keeps a count per MetricType; a type absent from the map was never incremented.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

/** Counts what happened, per type. */
public class Metrics
{
    final Map<MetricType, Integer> counts = new EnumMap<>(MetricType.class);

    public void increment(MetricType type)
    {
        counts.merge(type, 1, Integer::sum);
    }
}
