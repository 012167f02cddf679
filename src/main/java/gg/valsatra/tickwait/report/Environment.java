/*
 * Holds an immutable snapshot of host, runtime and server facts, which write serializes as one
 * JSON object under fixed key names. Report.toJson writes the "env" name and then calls write, so
 * this class supplies only the object value.
 */
package gg.valsatra.tickwait.report;

public final class Environment {
    public final String os, kernel, java, serverSoftware, serverVersion, mcVersion, cpuModel, cgroup;
    public final int allowedCpus;
    public final double limitCores;
    public final boolean schedstat, steal;
    /** Whether Paper tick timings were available. */
    public final boolean paperTicks;
    public final boolean procStatVirtual;

    /**
     * Arguments are stored as given, with no checks. Eight strings and four booleans sit side by
     * side, so a swapped argument at a call site still compiles and silently mislabels fields.
     */
    public Environment(String os, String kernel, String java, String serverSoftware, String serverVersion,
                       String mcVersion, String cpuModel, String cgroup, int allowedCpus, double limitCores,
                       boolean schedstat, boolean steal, boolean paperTicks, boolean procStatVirtual) {
        this.os = os; this.kernel = kernel; this.java = java; this.serverSoftware = serverSoftware;
        this.serverVersion = serverVersion; this.mcVersion = mcVersion; this.cpuModel = cpuModel;
        this.cgroup = cgroup; this.allowedCpus = allowedCpus; this.limitCores = limitCores;
        this.schedstat = schedstat; this.steal = steal; this.paperTicks = paperTicks;
        this.procStatVirtual = procStatVirtual;
    }

    /**
     * This opens and closes its own object. The caller must already have written the property
     * name, or the JSON is malformed.
     */
    void write(Json j) {
        j.beginObject()
                .name("os").value(os).name("kernel").value(kernel).name("java").value(java)
                .name("serverSoftware").value(serverSoftware).name("serverVersion").value(serverVersion)
                .name("mcVersion").value(mcVersion).name("cpuModel").value(cpuModel).name("cgroup").value(cgroup)
                .name("allowedCpus").value(allowedCpus).name("limitCores").value(limitCores)
                .name("schedstat").value(schedstat).name("steal").value(steal)
                .name("paperTicks").value(paperTicks).name("procStatVirtual").value(procStatVirtual)
                .endObject();
    }
}
