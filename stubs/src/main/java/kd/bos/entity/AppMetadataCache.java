// Stand-in for the host platform: apps by number, from bos_devportal_bizapp rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    public static AppInfo getAppInfoByNumber(String number) {
        for (DynamicObject app : DataStore.get().query("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", number)})) {
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            return new AppInfo(new OrmLocaleValue(app.getString("name")), cloud == null ? null : cloud.getString("number"));
        }
        return null;
    }
}
