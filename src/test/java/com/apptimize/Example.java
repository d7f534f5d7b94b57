/*
 * Runs each public controller call once against a small in-memory setup and prints each result, so
 * the output shows what an app sees. Variants are built first, then read, overridden and removed;
 * events and attributes follow, then the static property helpers. Shutdown comes last to end the
 * two worker threads.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with the library, each job once; run it with mvn -B test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * runTest runs the method the variant names; here the variant names variation1.
     */
    public static class Checkout extends ApptimizeTest
    {
        @Override
        public void baseline()
        {
            System.out.println("checkout: baseline");
        }

        public void variation1()
        {
            System.out.println("checkout: variation1");
        }
    }

    @Test
    public void run() throws ConfigurationException
    {
        Map<String, Variant> variants = new HashMap<>();
        // The key is built with NameUtil.join, which drops the null part, the same way the
        // controller tests build the checkout key.
        variants.put(NameUtil.join("", null, "checkout"), new CodeBlockVariant("variation1"));
        variants.put("color", new Variant(String.class, "blue", false));
        variants.put("size", new NamedVariant("big", Integer.class, 20, false));
        // Each BackgroundWorker starts its thread in its constructor, so both threads run until
        // shutdown below.
        ExperimentController controller = new ExperimentController(new VariantStore("user-1", variants),
                new EventTracker(), new MetricsReporter(), RuntimeEnvironment.getApplication(), "example-api-key",
                new BackgroundWorker("primary"), new BackgroundWorker("secondary"), new ApptimizeOptions());
        controller.addExperimentListener((name, firstRun) -> System.out.println("ran " + name + ", first: " + firstRun));

        // Prints null when the variant method returns normally, as ExperimentControllerTest
        // expects.
        System.out.println("runTest: " + controller.runTest("checkout", new Checkout()));
        System.out.println("color: " + controller.getVariable(new ApptimizeVar<>("color", String.class, "red", null)));
        // The value name big matches the NamedVariant's name, so the tests expect 20 rather than
        // the default 10.
        System.out.println("size: " + controller.getVariable(new ApptimizeVar<>("size", Integer.class, 10, "big")));
        ApptimizeVar<Integer> speed = new ApptimizeVar<>("speed", Integer.class, 1, null);
        // Expected to print 8 after the override, then the default 1 once removeVariable drops the
        // entry.
        controller.overrideVariable("speed", 8);
        System.out.println("speed overridden: " + controller.getVariable(speed));
        controller.removeVariable("speed");
        System.out.println("speed removed: " + controller.getVariable(speed));

        controller.trackEvent("purchase", EventType.TRACK, Collections.singletonMap("sku", "A1"));
        controller.trackNumber("revenue", 9.5);
        controller.recordNumber("latency", 120);
        controller.setAttribute(AttributeScope.USER, "plan", "pro");
        controller.setAttributes(AttributeScope.DEVICE, Collections.singletonMap("model", "phone"));
        // Tracks only USER; the DEVICE attribute set above is read back below but not tracked
        // here.
        controller.trackAttribute(AttributeScope.USER);
        System.out.println("attributes: " + controller.getAttributes(AttributeScope.USER) + " " + controller.getAttributes(AttributeScope.DEVICE));
        System.out.println("events: " + controller.getRecordedEvents());
        System.out.println("test infos: " + controller.getTestInfos().keySet());
        System.out.println("user: " + controller.getUserId());

        Properties properties = new Properties();
        properties.setProperty("", " 42 ");
        // Validation trims the value in place, so each reader below sees 42 rather than the padded
        // string.
        ExperimentController.validateProperties(properties);
        System.out.println("properties: long " + ExperimentController.readLong(properties)
                + ", string " + ExperimentController.readString(properties)
                + ", key " + ExperimentController.readKey(properties)
                + ", region " + ExperimentController.readRegion(properties)
                + ", boolean " + ExperimentController.readBoolean(properties)
                + ", flag " + ExperimentController.readFlag(properties));

        controller.shutdown();
        System.out.println("shut down");
    }
}
