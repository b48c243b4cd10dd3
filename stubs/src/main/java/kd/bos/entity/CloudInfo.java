// Stand-in for the host platform: a cloud (group of apps), read from bos_devportal_bizcloud.
package kd.bos.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class CloudInfo {
    private final OrmLocaleValue name;

    public CloudInfo(OrmLocaleValue name) {
        this.name = name;
    }

    public OrmLocaleValue getName() {
        return name;
    }
}
