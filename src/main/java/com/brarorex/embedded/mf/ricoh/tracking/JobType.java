/*
 * Fixed set of four job kinds; the private constructor makes these the only instances, so ==
 * comparison works, and toString returns the name.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

public final class JobType {
    public static final JobType COPY = new JobType("COPY");
    public static final JobType SCAN = new JobType("SCAN");
    public static final JobType FAX = new JobType("FAX");
    public static final JobType PRINT = new JobType("PRINT");

    private final String name;

    private JobType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
