package com.apptimize;

public class Apptimize
{
    /** Hears each time an experiment or variable is used, and whether it is the first time. */
    public interface OnExperimentRunListener
    {
        /**
         * In VariantStore, called once per use, in the order listeners were added.
         */
        void onExperimentRun(String name, boolean firstRun);
    }
}
