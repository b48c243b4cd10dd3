// Stand-in for the host platform: the localized name of an enum constant.
package kd.bos.bundle;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;
    private final Object[] args;

    public MultiLangEnumBridge(String text, String resourceId, String project, Object... args) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project, args);
    }
}
