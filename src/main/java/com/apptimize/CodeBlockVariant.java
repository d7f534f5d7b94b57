package com.apptimize;

/** The variant of a code-block experiment: the name of the test's method to run. */
public class CodeBlockVariant extends Variant
{
    public CodeBlockVariant(String methodName)
    {
        // Type is String, so the cast in getMethodName always succeeds; usesDefault is false.
        super(String.class, methodName, false);
    }

    public String getMethodName()
    {
        return (String) getValue();
    }
}
