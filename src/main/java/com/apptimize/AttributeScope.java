/*
 * Two scopes, user and device, each keep their own attribute map.
 */
package com.apptimize;

public enum AttributeScope
{
    USER, DEVICE
}
