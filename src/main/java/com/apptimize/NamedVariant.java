package com.apptimize;

/** A variant that serves only variables declared with the same value name. */
public class NamedVariant extends Variant
{
    private final String name;

    /**
     * name is matched against an ApptimizeVar's valueName, and a mismatch serves the default.
     */
    public NamedVariant(String name, Class<?> type, Object value, boolean usesDefault)
    {
        super(type, value, usesDefault);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
