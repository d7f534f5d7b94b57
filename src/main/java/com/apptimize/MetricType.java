/*
 * The one counted kind; the tests expect mismatched variable reads here.
 */
package com.apptimize;

public enum MetricType
{
    VARIABLE_MISMATCH
}
