// Stand-in for the host platform: an app, read from bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class AppInfo {
    private final OrmLocaleValue name;
    private final String cloudNum;

    public AppInfo(OrmLocaleValue name, String cloudNum) {
        this.name = name;
        this.cloudNum = cloudNum;
    }

    public OrmLocaleValue getName() {
        return name;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
