/*
 * Declares no members; the tests hand a new instance to each controller.
 */
package com.apptimize;

public class EventTracker
{
}
