// Stand-in for the host platform: the task kinds of the supply-chain thread pool.
package kd.bos.ext.scmc.threadpool;

public enum SCMCTaskType {
    SCMC_TRACKLOG
}
