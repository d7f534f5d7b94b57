package com.apptimize;

/** A variable an app declares with its default; valueName, when not null, must match a NamedVariant's name. */
public class ApptimizeVar<T>
{
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String valueName;

    /**
     * Arguments are stored unchecked; the tests expect the default when type differs from the
     * variant's type.
     */
    public ApptimizeVar(String name, Class<T> type, T defaultValue, String valueName)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.valueName = valueName;
    }
}
