/*
 * Static getters that read an ApptimizeVar's package-private fields, so other package code can use
 * its name, type, default and value name.
 */
package com.apptimize;

final class VarAccessor
{
    static Object getDefaultValue(ApptimizeVar<?> variable)
    {
        return variable.defaultValue;
    }

    static String getName(ApptimizeVar<?> variable)
    {
        return variable.name;
    }

    static Class<?> getType(ApptimizeVar<?> variable)
    {
        return variable.type;
    }

    static String getValueName(ApptimizeVar<?> variable)
    {
        return variable.valueName;
    }
}
