package com.apptimize;

/** What was served for an experiment this user has run. */
public class ApptimizeTestInfo
{
    private final Variant variant;

    /**
     * Holds null when the name had no served variant at the time it was used.
     */
    ApptimizeTestInfo(Variant variant)
    {
        this.variant = variant;
    }

    public Variant getVariant()
    {
        return variant;
    }
}
