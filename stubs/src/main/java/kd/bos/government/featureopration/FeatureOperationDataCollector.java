// Stand-in for the host platform: collects feature-usage records.
package kd.bos.government.featureopration;

public interface FeatureOperationDataCollector {
    void record(FeatureOperationData data);
}
