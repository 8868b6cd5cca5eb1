/*
 * Keeps a default text with its resource id and project, and loads the text in the current
 * language on each loadKDString call rather than once at construction.
 */
package kd.bamp.bastax.common.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：默认文本、资源 id 和所属项目。
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
