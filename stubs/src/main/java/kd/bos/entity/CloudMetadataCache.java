// Stand-in for the host platform: clouds by number, from bos_devportal_bizcloud rows.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.DataStore;

public class CloudMetadataCache {
    public static Map<String, CloudInfo> getAllCloudInfo() {
        Map<String, CloudInfo> clouds = new HashMap<>();
        for (DynamicObject cloud : DataStore.get().query("bos_devportal_bizcloud", null)) {
            clouds.put(cloud.getString("number"), new CloudInfo(new OrmLocaleValue(cloud.getString("name"))));
        }
        return clouds;
    }
}
