package com.apptimize;

/** A code-block experiment: an app subclasses it and adds public no-argument variant methods. */
public abstract class ApptimizeTest
{
    /**
     * Fallback the tests expect whenever the served variant's method cannot be run.
     */
    public abstract void baseline();
}
