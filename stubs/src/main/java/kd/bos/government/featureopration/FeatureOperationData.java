// Stand-in for the host platform: one feature-usage record.
package kd.bos.government.featureopration;

public class FeatureOperationData {
    private final String feature;
    private final String operation;

    public FeatureOperationData(String feature, String operation) {
        this.feature = feature;
        this.operation = operation;
    }

    public String getFeature() {
        return feature;
    }

    public String getOperation() {
        return operation;
    }
}
