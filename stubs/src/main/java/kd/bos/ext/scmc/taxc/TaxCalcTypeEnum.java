// Stand-in for the host platform: how a tracing tax entry is calculated (advance or not).
package kd.bos.ext.scmc.taxc;

public enum TaxCalcTypeEnum {
    adv, noadv
}
