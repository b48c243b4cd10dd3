// Stand-in for the host platform: the feature-usage collector; on the real host a message-queue client, here it keeps and logs what it is given.
package kd.bos.government.featureopration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;

public class KafkaCollectorImpl implements FeatureOperationDataCollector {
    private static final List<FeatureOperationData> RECORDS = new CopyOnWriteArrayList<>();

    @Override
    public void record(FeatureOperationData data) {
        RECORDS.add(data);
        LogFactory.getLog(KafkaCollectorImpl.class).info("feature {} {}", data.getFeature(), data.getOperation());
    }

    public static List<FeatureOperationData> getRecords() {
        return RECORDS;
    }
}
