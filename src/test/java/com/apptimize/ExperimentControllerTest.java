/*
 * Checks ExperimentController's public behavior through small scenarios, each over an in-memory
 * VariantStore. The controller helper returns the new controller and also stores it in a field, so
 * later lines of a test reach it there; it records each one so the @After method shuts them all
 * down. All controllers in one test share one MetricsReporter, so mismatch counts add up across
 * calls.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentControllerTest
{
    public static class Checkout extends ApptimizeTest
    {
        /**
         * Records which methods ran, in order, for comparison with the expected list.
         */
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline()
        {
            ran.add("baseline");
        }

        public void variation1()
        {
            ran.add("variation1");
        }

        /**
         * Declares a checked exception; the tests expect baseline to run instead of this method.
         */
        public void variation2() throws Exception
        {
            ran.add("variation2");
        }

        /**
         * Throws a runtime exception, which the tests expect runTest to return rather than throw.
         */
        public void variation3()
        {
            throw new IllegalStateException("variation3");
        }
    }

    private final MetricsReporter reporter = new MetricsReporter();
    private final List<ExperimentController> controllers = new ArrayList<>();
    private ExperimentController controller;

    private ExperimentController controller(Map<String, Variant> variants)
    {
        controller = new ExperimentController(new VariantStore("user-1", variants), new EventTracker(), reporter,
                RuntimeEnvironment.getApplication(), "api-key", new BackgroundWorker("primary"),
                new BackgroundWorker("secondary"), new ApptimizeOptions());
        controllers.add(controller);
        return controller;
    }

    @After
    public void stopWorkers()
    {
        controllers.forEach(ExperimentController::shutdown);
    }

    /**
     * Builds a fresh controller and Checkout per call, so the list holds only that call's runs;
     * runTest must also return null.
     */
    private List<String> runCheckout(Variant variant)
    {
        Checkout checkout = new Checkout();
        assertNull(controller(Collections.singletonMap(NameUtil.join("", null, "checkout"), variant)).runTest("checkout", checkout));
        return checkout.ran;
    }

    @Test
    public void runTestRunsTheVariantMethodAndTellsListenersOfTheFirstRun()
    {
        List<Boolean> firstRuns = new ArrayList<>();
        controller(Collections.singletonMap(NameUtil.join("", null, "checkout"), new CodeBlockVariant("variation1")))
                .addExperimentListener((name, firstRun) -> firstRuns.add(firstRun));
        Checkout checkout = new Checkout();

        assertNull(controller.runTest("checkout", checkout));
        controller.runTest("checkout", checkout);

        // Listeners see true only for the first run of checkout; the repeat reports false.
        assertEquals(asList("variation1", "variation1"), checkout.ran);
        assertEquals(asList(true, false), firstRuns);
    }

    @Test
    public void runTestRunsBaselineWhenTheVariantCannotRun()
    {
        // variation2 declares a checked exception, variation9 does not exist, a plain Variant is
        // not a code-block variant, and null gives no variant; each case runs baseline.
        assertEquals(asList("baseline"), runCheckout(new CodeBlockVariant("variation2")));
        assertEquals(asList("baseline"), runCheckout(new CodeBlockVariant("variation9")));
        assertEquals(asList("baseline"), runCheckout(new Variant(String.class, "variation1", false)));
        assertEquals(asList("baseline"), runCheckout(null));
    }

    @Test
    public void runTestReturnsTheVariantsRuntimeException()
    {
        // The exception variation3 throws comes back as runTest's result, carrying its message.
        assertEquals("variation3", controller(Collections.singletonMap(NameUtil.join("", null, "checkout"), new CodeBlockVariant("variation3")))
                .runTest("checkout", new Checkout()).getMessage());
    }

    private ExperimentController variables()
    {
        Map<String, Variant> variants = new HashMap<>();
        variants.put("color", new Variant(String.class, "blue", false));
        variants.put("size", new NamedVariant("big", Integer.class, 20, false));
        // ctrl is marked as using the default, so its value 99 is not expected to be served.
        variants.put("ctrl", new Variant(Integer.class, 99, true));
        return controller(variants);
    }

    @Test
    public void getVariableServesTheVariantsValue()
    {
        assertEquals("blue", variables().getVariable(new ApptimizeVar<>("color", String.class, "red", null)));
        // The declared value name big matches the NamedVariant's name, so its value 20 is served
        // instead of the default 1.
        assertEquals(Integer.valueOf(20), controller.getVariable(new ApptimizeVar<>("size", Integer.class, 1, "big")));
    }

    @Test
    public void getVariableGivesTheDefaultAndCountsEachMismatch()
    {
        // Each call gets the default: color read as Integer, size under value name small, color
        // with a value name on a plain Variant, ctrl using the default, and a name with no
        // variant.
        assertEquals(Integer.valueOf(1), variables().getVariable(new ApptimizeVar<>("color", Integer.class, 1, null)));
        assertEquals(Integer.valueOf(1), controller.getVariable(new ApptimizeVar<>("size", Integer.class, 1, "small")));
        assertEquals("red", controller.getVariable(new ApptimizeVar<>("color", String.class, "red", "blue")));
        assertEquals(Integer.valueOf(1), controller.getVariable(new ApptimizeVar<>("ctrl", Integer.class, 1, null)));
        assertEquals(Integer.valueOf(1), controller.getVariable(new ApptimizeVar<>("absent", Integer.class, 1, null)));

        // Five fallbacks but only three expected mismatches, so not every fallback is counted.
        assertEquals(Integer.valueOf(3), reporter.getMetrics().counts.get(MetricType.VARIABLE_MISMATCH));
    }

    @Test
    public void overrideVariableServesTheValueUntilRemoved()
    {
        ApptimizeVar<Integer> absent = new ApptimizeVar<>("absent", Integer.class, 1, null);

        // absent has no variant at construction, so the override adds it and removal falls back to
        // the default 1.
        variables().overrideVariable("absent", 8);
        assertEquals(Integer.valueOf(8), controller.getVariable(absent));
        controller.removeVariable("absent");
        assertEquals(Integer.valueOf(1), controller.getVariable(absent));
    }

    @Test
    public void eventsAreRecordedInOrderWithTheirData()
    {
        controller(Collections.emptyMap()).trackEvent("purchase", EventType.TRACK, Collections.singletonMap("sku", "A1"));
        controller.trackNumber("revenue", 9.5);
        controller.recordNumber("latency", 120);
        controller.setAttribute(AttributeScope.USER, "plan", "pro");
        controller.trackAttribute(AttributeScope.USER);

        Map<Long, Map<String, Object>> events = controller.getRecordedEvents();
        // Keys run 0 to 3 in call order; setAttribute adds no event of its own.
        assertEquals(asList(0L, 1L, 2L, 3L), new ArrayList<>(events.keySet()));
        assertEquals(map("name", "purchase", "type", EventType.TRACK, "sku", "A1"), events.get(0L));
        assertEquals(map("name", "revenue", "type", EventType.TRACK, "value", 9.5), events.get(1L));
        // recordNumber takes a double, so the int 120 is stored as 120.0.
        assertEquals(map("name", "latency", "type", EventType.RECORD, "value", 120.0), events.get(2L));
        // trackAttribute names the event after the scope and puts the scope's attributes in as
        // data.
        assertEquals(map("name", "USER", "type", EventType.TRACK, "plan", "pro"), events.get(3L));
    }

    /**
     * Takes keys and values alternately; keys must be Strings and the count even, or the cast or
     * the index fails.
     */
    private static Map<String, Object> map(Object... entries)
    {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    @Test
    public void attributesAreKeptPerScopeForTheUser()
    {
        controller(Collections.emptyMap()).setAttribute(AttributeScope.USER, "plan", "pro");
        // setAttributes adds to the earlier entry rather than replacing the scope's map, and
        // DEVICE stays separate.
        controller.setAttributes(AttributeScope.USER, map("age", 30, "city", "Oslo"));
        controller.setAttribute(AttributeScope.DEVICE, "model", "phone");

        assertEquals(map("plan", "pro", "age", 30, "city", "Oslo"), controller.getAttributes(AttributeScope.USER));
        assertEquals(map("model", "phone"), controller.getAttributes(AttributeScope.DEVICE));
        assertEquals("user-1", controller.getUserId());
    }

    @Test
    public void propertiesAreTrimmedAndRead() throws ConfigurationException
    {
        Properties properties = new Properties();
        properties.setProperty("", " 42 ");

        // Validation rewrites the padded value in place, as the next assertion shows, before any
        // reader runs.
        ExperimentController.validateProperties(properties);

        assertEquals("42", properties.getProperty(""));
        // Only one property is set, so long, string, key and region all return its trimmed 42, and
        // readBoolean gives false for it.
        assertEquals(Long.valueOf(42), ExperimentController.readLong(properties));
        assertEquals("42", ExperimentController.readString(properties));
        assertEquals("42", ExperimentController.readKey(properties));
        assertEquals("42", ExperimentController.readRegion(properties));
        assertEquals(Boolean.FALSE, ExperimentController.readBoolean(properties));
        assertFalse(ExperimentController.readFlag(properties));
    }

    @Test
    public void propertiesThatAreMissingOrWrongAreRejectedOrAbsent() throws ConfigurationException
    {
        Properties empty = new Properties();
        // With nothing set, the nullable readers return null and readFlag returns false.
        assertNull(ExperimentController.readLong(empty));
        assertNull(ExperimentController.readKey(empty));
        assertNull(ExperimentController.readBoolean(empty));
        assertFalse(ExperimentController.readFlag(empty));

        Properties unknown = new Properties();
        unknown.setProperty("bogus", "x");
        assertThrows(ConfigurationException.class, () -> ExperimentController.validateProperties(unknown));
        Properties notANumber = new Properties();
        notANumber.setProperty("", "x");
        // A value that is not a number fails readLong with a ConfigurationException rather than a
        // parse error.
        assertThrows(ConfigurationException.class, () -> ExperimentController.readLong(notANumber));
    }

    @Test
    public void shutdownEndsBothWorkersThreads() throws InterruptedException
    {
        // Snapshots live threads so the new ones, the two workers' HandlerThreads, can be found by
        // difference.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        controller(Collections.emptyMap());
        Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);

        controller.shutdown();

        assertEquals(2, workers.size());
        for (Thread worker : workers) {
            // Waits up to five seconds for each thread, since a quit thread ends only after its
            // looper exits.
            worker.join(5000);
            assertFalse(worker.getName(), worker.isAlive());
        }
    }
}
