package com.apptimize;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

final class NameUtil
{
    /** The parts that are not null, in order, joined with dots. */
    static String join(String first, String second, String third)
    {
        // join("a", null, "c") gives "a.c"; an empty part is kept and still adds a dot.
        return Arrays.stream(new String[] {first, second, third}).filter(Objects::nonNull).collect(Collectors.joining("."));
    }

    static String quote(String name)
    {
        return "\"" + name + "\"";
    }
}
