/*
 * Tags each recorded event: trackNumber stores TRACK, recordNumber stores RECORD.
 */
package com.apptimize;

public enum EventType
{
    TRACK, RECORD
}
