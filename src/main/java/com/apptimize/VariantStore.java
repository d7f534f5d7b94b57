/*
 * Keeps one user's state in memory: variants by name, edited by overrides and removals;
 * experiments marked used, with listeners told of each use; an ordered event log; and one
 * attribute map per scope. Every event helper funnels into trackEvent, and the getters return
 * copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The variants served to one user, by name, with what this user has used, tracked and set. */
public class VariantStore
{
    private final String userId;
    private final Map<String, Variant> variants;
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<>();
    private final Map<Long, Map<String, Object>> events = new LinkedHashMap<>();
    private final Map<AttributeScope, Map<String, Object>> attributes = new EnumMap<>(AttributeScope.class);

    public VariantStore(String userId, Map<String, Variant> variants)
    {
        this.userId = userId;
        // Copying keeps overrides and removals from changing the caller's map.
        this.variants = new HashMap<>(variants);
        // Every scope gets a map here, so attributes.get(scope) below never returns null.
        for (AttributeScope scope : AttributeScope.values()) {
            attributes.put(scope, new HashMap<>());
        }
    }

    public String getUserId()
    {
        return userId;
    }

    public Variant getVariant(String name)
    {
        return variants.get(name);
    }

    public void overrideVariable(String name, Object value)
    {
        // The value's runtime class becomes the type, so a null value throws NullPointerException.
        variants.put(name, new Variant(value.getClass(), value, false));
    }

    public void removeVariable(String name)
    {
        variants.remove(name);
    }

    public void markUsed(String name)
    {
        // put returns the previous info, which is null only the first time a name is marked; each
        // call also replaces the info with the current variant.
        boolean firstRun = testInfos.put(name, new ApptimizeTestInfo(variants.get(name))) == null;
        for (Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(name, firstRun);
        }
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return new HashMap<>(testInfos);
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener)
    {
        listeners.add(listener);
    }

    public void trackEvent(String name, EventType type, Map<String, Object> data)
    {
        // The data is copied, then name and type are written last, so they replace any data
        // entries with those keys.
        Map<String, Object> event = new HashMap<>(data);
        event.put("name", name);
        event.put("type", type);
        // The key is the count of events so far, giving 0, 1, 2 and so on; the linked map keeps
        // that order.
        events.put((long) events.size(), event);
    }

    public void trackNumber(String name, double value)
    {
        trackEvent(name, EventType.TRACK, Collections.singletonMap("value", value));
    }

    public void recordNumber(String name, double value)
    {
        trackEvent(name, EventType.RECORD, Collections.singletonMap("value", value));
    }

    public Map<Long, Map<String, Object>> getRecordedEvents()
    {
        return new LinkedHashMap<>(events);
    }

    public void setAttribute(AttributeScope scope, String key, Object value)
    {
        attributes.get(scope).put(key, value);
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> values)
    {
        attributes.get(scope).putAll(values);
    }

    public Map<String, Object> getAttributes(AttributeScope scope)
    {
        return new HashMap<>(attributes.get(scope));
    }

    public void trackAttribute(AttributeScope scope)
    {
        // The event is named after the scope, such as USER, and trackEvent copies the attributes,
        // so later changes leave it as it was.
        trackEvent(scope.name(), EventType.TRACK, attributes.get(scope));
    }
}
