/*
 * Acts as the entry point that runs experiments and reads variables through a shared VariantStore,
 * and also checks and reads configuration Properties. runTest looks up a code-block variant, then
 * invokeTestMethod finds a public no-argument method on the test object by reflection and calls
 * it, running baseline whenever the method is missing, unusable or inaccessible. getVariable
 * returns the store's value only after its type and name checks pass, and otherwise returns the
 * declared default. The static skipCheck flag and LogUtil.toggled are shared by all instances and
 * static helpers, and they change loop exits and value choice. All message and key text comes from
 * the strings table, which is built during class initialisation.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentController
{
    /**
     * Passed as the tag to every LogUtil call in this class.
     */
    private static final String logTag = ExperimentController.class.getSimpleName();

    /**
     * Most public methods delegate straight to this store, and it also supplies the variants that
     * runTest and getVariable check.
     */
    private final VariantStore store;
    private final EventTracker tracker;
    private final MetricsReporter reporter;
    private final Context context;
    private final String apiKey;
    /**
     * The two workers are used only by shutdown, which stops both of their queues.
     */
    private final BackgroundWorker primaryWorker;
    private final BackgroundWorker secondaryWorker;
    private final ApptimizeOptions options;
    /**
     * Public mutable state shared by every instance and static method. When it is true, the
     * constructor flips LogUtil.toggled, the exception and property loops stop after their first
     * element, and getVariable ignores usesDefault. getVariable can also flip it.
     */
    public static boolean skipCheck;

    public ExperimentController(final VariantStore store, final EventTracker tracker, final MetricsReporter reporter, final Context context, final String
            apiKey, final BackgroundWorker primaryWorker, final BackgroundWorker secondaryWorker, final ApptimizeOptions
            options)
    {
        this.store = store;
        this.tracker = tracker;
        this.reporter = reporter;
        this.context = context;
        this.apiKey = apiKey;
        this.primaryWorker = primaryWorker;
        this.secondaryWorker = secondaryWorker;
        this.options = options;

        // Each controller built while the flag is set inverts LogUtil.toggled, so two such
        // constructions cancel out.
        if (skipCheck) {
            LogUtil.toggled = !LogUtil.toggled;
        }
    }

    /**
     * Returns the RuntimeException thrown by the test method or by the lookup, or null on success
     * or after a baseline fallback. Other throwables propagate unchanged and unwrapped. The store
     * may be null, which only skips marking the test used.
     */
    public static RuntimeException invokeTestMethod(final ApptimizeTest apptimizeRunnable, final CodeBlockVariant
            codeBlockVariant, final String testName, final VariantStore store)
    {
        try {
            // Snapshot taken at entry, so a change to skipCheck during the call does not alter the
            // loop's early exit.
            boolean original = skipCheck;
            String methodName = strings[34];
            try {
                if (codeBlockVariant != null) {
                    methodName = codeBlockVariant.getMethodName();
                }

                Method testMethod = null;
                // The name reported when lookup fails. It follows the second alternate spelling
                // but keeps the requested name for the first.
                String missingMethodName = methodName;

                try {
                    // getMethod finds only public methods, including inherited ones, that take no
                    // parameters.
                    testMethod = apptimizeRunnable.getClass().getMethod(methodName);
                } catch (NoSuchMethodException e) {
                    String possibleMethodName = null;
                    // Only one alternate spelling is tried, and the first substring check wins if
                    // both match. Presence is tested on one table entry while the replacement uses
                    // another.
                    if (methodName.contains(strings[32])) {
                        possibleMethodName = methodName.replace(strings[12], strings[24]);
                    } else if (methodName.contains(strings[10])) {
                        possibleMethodName = methodName.replace(strings[8], strings[27]);
                        missingMethodName = possibleMethodName;
                    }

                    if (possibleMethodName != null) {
                        try {
                            testMethod = apptimizeRunnable.getClass().getMethod(possibleMethodName);
                            methodName = possibleMethodName;
                        } catch (NoSuchMethodException e1) {
                            testMethod = null;
                        }
                    }
                }

                if (testMethod != null) {
                    if (codeBlockVariant != null) {
                        // Logged only when a variant chose the method, not when the default name
                        // is used.
                        LogUtil.verbose(logTag, strings[17] + testName + strings[19] + methodName + strings[33]);
                    }

                    // The throws clause is read before invoking. For example, a method declared
                    // "throws IOException" is skipped, while "throws IllegalStateException"
                    // passes. A declared Error also fails the test because it is not a
                    // RuntimeException.
                    final Class<?>[] exceptionTypes = testMethod.getExceptionTypes();
                    for (final Class<?> exceptionType : exceptionTypes) {
                        // Methods declaring checked exceptions are not run; the baseline runs instead
                        if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                            LogUtil.warn(logTag, strings[31] + methodName + strings[37] + testName +
                                    strings[28]
                            );
                            methodName = strings[11];
                            apptimizeRunnable.baseline();
                            return null;
                        }
                        // With the flag set at entry, only the first declared exception type is
                        // checked.
                        if (original) {
                            break;
                        }
                    }
                } else {
                    LogUtil.warn(logTag, strings[23] + missingMethodName + strings[26] + testName + strings[7]);
                    methodName = strings[25];

                    apptimizeRunnable.baseline();
                    return null;
                }

                // The test is marked used only once a real variant's method has been found and
                // passed the checks.
                if (codeBlockVariant != null && store != null) {
                    store.markUsed(NameUtil.join(strings[35], null, testName));
                }

                try {
                    testMethod.invoke(apptimizeRunnable);
                } catch (IllegalAccessException e) {
                    LogUtil.error(logTag, strings[21] + methodName + strings[15] + testName + strings[29], e);
                    methodName = strings[30];

                    apptimizeRunnable.baseline();
                    return null;
                } catch (InvocationTargetException e) {
                    // A RuntimeException from the test body is logged and handed back rather than
                    // thrown, so the caller decides whether to raise it.
                    if (e.getCause() instanceof RuntimeException) {
                        LogUtil.error(logTag, strings[18] + methodName + strings[14] + testName + strings[22], e);
                        return (RuntimeException) e.getCause();
                    }

                    LogUtil.error(logTag, strings[36] + methodName + strings[20] + testName + strings[38], e);
                    // rethrow never returns. The throw keyword only marks the end of this branch
                    // for the checked cause.
                    throw rethrow(e.getCause());
                }
            } catch (RuntimeException exception) {
                LogUtil.error(logTag, strings[13] + methodName + strings[9] + testName + strings[16], exception);
                return exception;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        // Reached only after the test method returns normally.
        return null;
    }

    /**
     * Looks up the variant stored under testName with a fixed prefix joined on. Only a
     * CodeBlockVariant picks a method; a missing variant or any other variant type falls through
     * to the default method name. Returns what invokeTestMethod returns.
     */
    public RuntimeException runTest(final String testName, final ApptimizeTest apptimizeRunnable)
    {
        CodeBlockVariant codeBlockVariant = null;

        try {
            final String variantName = NameUtil.join(strings[55], null, testName);
            final Variant variant = store.getVariant(variantName);

            // A missing variant and a variant of the wrong type both continue with a null
            // codeBlockVariant, so invokeTestMethod uses its default method.
            if (variant == null) {
                LogUtil.info(logTag, strings[56] + testName +
                        strings[52]);
                if (skipCheck) {
                    LogUtil.verbose(logTag, strings[51] + testName + strings[53]);
                }
            }
            else if (variant instanceof CodeBlockVariant) {
                codeBlockVariant = (CodeBlockVariant) variant;
            }
            else {
                LogUtil.verbose(logTag, strings[51] + testName + strings[53]);
            }
        } catch (Exception e) {
            // A failure during lookup skips reflection entirely and runs only baseline.
            LogUtil.severe(logTag, strings[54], e);
            return runSafely(apptimizeRunnable);
        }

        return invokeTestMethod(apptimizeRunnable, codeBlockVariant, testName, store);
    }

    public VariantStore getStore()
    {
        return store;
    }

    public EventTracker getTracker()
    {
        return tracker;
    }

    public void removeVariable(String name)
    {
        store.removeVariable(name);
    }

    public void trackNumber(String name, double value)
    {
        store.trackNumber(name, value);
    }

    public void recordNumber(String name, double value)
    {
        store.recordNumber(name, value);
    }

    public void trackEvent(String eventName, EventType type, Map<String, Object> eventData)
    {
        // The store receives its own HashMap, so later changes to the caller's map do not reach
        // it. A null eventData throws NullPointerException here.
        HashMap<String, Object> eventDataCopy = new HashMap<>(eventData);
        store.trackEvent(eventName, type, eventDataCopy);
    }

    /**
     * Falls back to the declared default when no variant exists, when the types differ, or when a
     * named variable meets an unnamed variant or a different name. Each of the last three cases
     * also increments VARIABLE_MISMATCH, but a missing variant does not.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(ApptimizeVar<T> defaultVariable)
    {

        // Snapshot used for the usesDefault decision and for the flip at the end.
        boolean original = skipCheck;

        Object defaultValue = VarAccessor.getDefaultValue(defaultVariable);
        String variableName = VarAccessor.getName(defaultVariable);
        Variant testVariable = store.getVariant(variableName);

        if (testVariable == null) {
            LogUtil.info(logTag, strings[49] + NameUtil.quote(variableName) +
                    strings[50]);
            return (T) defaultValue;
        }

        if (!testVariable.getType().equals(VarAccessor.getType(defaultVariable))) {
            LogUtil.warn(logTag, strings[42] + NameUtil.quote(variableName) + strings[41] + testVariable.getType() + strings[40]);
            reporter.getMetrics().increment(MetricType.VARIABLE_MISMATCH);
            return (T) defaultValue;
        }

        // When the variable has no value name, this check is skipped and a variant of any class is
        // accepted.
        String defaultName = VarAccessor.getValueName(defaultVariable);
        if (defaultName != null) {
            // A named variable can only be served by a named variant
            if (!(testVariable instanceof NamedVariant)) {
                LogUtil.warn(logTag, strings[47] + NameUtil.quote(variableName) +
                        strings[46]);
                reporter.getMetrics().increment(MetricType.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
            String testName = ((NamedVariant) testVariable).getName();
            if (!defaultName.equals(testName)) {
                LogUtil.warn(logTag, strings[45] + NameUtil.quote(variableName) + strings[44] + testName + strings[48]);
                reporter.getMetrics().increment(MetricType.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
        }

        // Marked used only after every check passes, so rejected variants are never recorded as
        // used.
        store.markUsed(variableName);

        Object value;
        // usesDefault is honoured only when skipCheck was false at entry. With the flag set, the
        // variant's own value is returned.
        if (testVariable.usesDefault() && !original) {
            value = defaultValue;
        } else {
            value =  testVariable.getValue();
        }

        LogUtil.verbose(logTag, strings[43] + NameUtil.quote(variableName) + strings[39] + value);

        // While LogUtil.toggled is true, each call sets skipCheck to the opposite of its entry
        // value, so successive calls alternate.
        if (LogUtil.toggled) {
            skipCheck = !original;
        }

        // Unchecked cast: a value of the wrong type only fails with ClassCastException where the
        // caller uses it as T.
        return (T) value;
    }

    public void overrideVariable(String name, Object value)
    {
        store.overrideVariable(name, value);
    }

    public void setAttribute(AttributeScope category, String key, Object value)
    {
        store.setAttribute(category, key, value);
    }

    public void setAttributes(AttributeScope category, Map<String, Object> attributes)
    {
        store.setAttributes(category, attributes);
    }

    public void trackAttribute(AttributeScope category)
    {
        store.trackAttribute(category);
    }

    public Map<String, Object> getAttributes(AttributeScope category)
    {
        return store.getAttributes(category);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getRecordedEvents()
    {
        return store.getRecordedEvents();
    }

    public String getUserId()
    {
        return store.getUserId();
    }

    public void addExperimentListener(final Apptimize.OnExperimentRunListener listener)
    {
        store.addExperimentListener(listener);
    }

    /**
     * Runs only baseline and returns any RuntimeException from it instead of throwing it. Other
     * throwables propagate.
     */
    private static RuntimeException runSafely(final ApptimizeTest apptimizeRunnable)
    {
        try {
            apptimizeRunnable.baseline();
        } catch (RuntimeException e) {
            return e;
        }
        return null;
    }

    /**
     * Requires every property name to be one of validKeys with a String value, and trims each
     * value in place. The first bad entry throws ConfigurationException naming it.
     */
    public static void validateProperties(final Properties properties)
    {
        try {
            boolean original = skipCheck;
            for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames.hasMoreElements();) {
                final String propertyName = (String) propertyNames.nextElement();
                final String propertyValue = properties.getProperty(propertyName);

                // getProperty gives null for a value that is not a String, so such an entry is
                // rejected like an unknown name.
                if (propertyValue == null || !validKeys.contains(propertyName)) {
                    throw new ConfigurationException(strings[57] + propertyName);
                }

                properties.setProperty(propertyName, propertyValue.trim());
                // With skipCheck set at entry, only the first enumerated property is checked and
                // trimmed.
                if (original) {
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Property names accepted by validateProperties
    static final Set<String> validKeys;


    /**
     * A property present under the first key is returned directly, and the value is read from a
     * second table entry. Otherwise the value goes through alias lookup, which gives null when its
     * key is absent.
     */
    public static String readKey(final Properties properties)
    {
        if (properties.containsKey(strings[3])) {
            return properties.getProperty(strings[2]);
        }
        return lookupMapped(properties, strings[1], keyAliases);
    }

    public static String readRegion(final Properties properties)
    {
        if (properties.containsKey(strings[4])) {
            return properties.getProperty(strings[5]);
        }
        return lookupMapped(properties, strings[6], regionAliases);
    }

    /**
     * Maps the override property's value through aliases. For example, with aliases {"a"→"b"}, a
     * value of "a" returns "b", "c" throws ConfigurationException naming the key and value, and an
     * absent key returns null.
     */
    private static String lookupMapped(final Properties properties, final String overrideKey, final Map<String, String> aliases)
    {
        try {
            if (properties.containsKey(overrideKey)) {
                final String overrideString = properties.getProperty(overrideKey);
                if (aliases.containsKey(overrideString)) {
                    return aliases.get(overrideString);
                }

                throw new ConfigurationException(strings[62] + overrideKey + strings[63] + overrideString);

            }

            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns null when the property is absent. parseLong does not trim, so "42" gives 42 while "
     * 42" or "4.2" throws ConfigurationException, unless validateProperties trimmed the value
     * first.
     */
    public static Long readLong(final Properties properties) throws ConfigurationException
    {
        final String stringValue = properties.getProperty(strings[58]);
        if (stringValue != null) {
            try {
                return Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(strings[59]);
            }
        }

        return null;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "yes" gives false. An absent
     * property gives null.
     */
    public static Boolean readBoolean(final Properties properties)
    {
        final String stringValue = properties.getProperty(strings[61]);
        if (stringValue != null) {
            return Boolean.valueOf(stringValue);
        }
        return null;
    }

    public static String readString(final Properties properties)
    {
        return properties.getProperty(strings[60]);
    }

    /**
     * Same parsing as readBoolean, but an absent property gives false instead of null.
     */
    public static boolean readFlag(final Properties properties)
    {
        final String stringValue = properties.getProperty(strings[0]);
        if (stringValue != null) {
            return Boolean.valueOf(stringValue);
        }
        return false;
    }

    /**
     * The primary queue is stopped first. If that call throws, the secondary queue is not stopped.
     */
    public void shutdown()
    {
        primaryWorker.getQueue().stop();
        secondaryWorker.getQueue().stop();
    }

    public Context getContext()
    {
        return context;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    // Single-character strings carry an extra mask on their only character
    private static char[] toChars(String s) {
        // toCharArray returns a fresh array, so decode can change it in place. A one-character
        // input is masked twice, with 0x47 here and 62 in decode at index 0.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    // Removes the repeating five-value XOR mask from an encoded string
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends on position. For example, index 7 gives 7 % 5 = 2, so key 22, and
            // index 10 starts the cycle again with 62.
            switch (index % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings share one instance, although lookups here compare
        // with equals and hashing.
        return new String(chars).intern();
    }

    /**
     * At call sites T is inferred as RuntimeException, so checked throwables pass through without
     * being declared or wrapped. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static final Map<String, String> keyAliases;
    static final Map<String, String> regionAliases;
    /**
     * Decoded once during class initialisation. The code elsewhere refers to these entries only by
     * index, so their order must stay fixed.
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        // Builds the three lookup tables and wraps each one as unmodifiable. If two entries decode
        // equal, the set keeps one and the map keeps the value put last.
        final Set<String> keys = new HashSet<>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        validKeys = Collections.unmodifiableSet(keys);

        final Map<String, String> keyAliasMap = new HashMap<>();
        keyAliasMap.put(decode(toChars("")), decode(toChars("")));
        keyAliasMap.put(decode(toChars("")), decode(toChars("")));
        keyAliasMap.put(decode(toChars("")), decode(toChars("")));
        keyAliases = Collections.unmodifiableMap(keyAliasMap);

        final Map<String, String> regionAliasMap = new HashMap<>();
        regionAliasMap.put(decode(toChars("")), decode(toChars("")));
        regionAliasMap.put(decode(toChars("")), decode(toChars("")));
        regionAliasMap.put(decode(toChars("")), decode(toChars("")));
        regionAliases = Collections.unmodifiableMap(regionAliasMap);
    }
}
