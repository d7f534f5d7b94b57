package com.apptimize;

/** A configuration property that is not accepted or cannot be read. */
public class ConfigurationException extends Exception
{
    /**
     * Checked, so callers of validateProperties and readLong must declare or catch it.
     */
    public ConfigurationException(String message)
    {
        super(message);
    }
}
