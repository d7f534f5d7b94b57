package com.apptimize;

/** A value served to this user for an experiment or variable. */
public class Variant
{
    private final Class<?> type;
    private final Object value;
    /**
     * When true, the tests expect the variable's default to be served without counting a mismatch.
     */
    private final boolean usesDefault;

    public Variant(Class<?> type, Object value, boolean usesDefault)
    {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public Class<?> getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean usesDefault()
    {
        return usesDefault;
    }
}
