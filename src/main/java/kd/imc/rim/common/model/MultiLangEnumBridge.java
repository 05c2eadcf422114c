/*
 * Stores a label's default text, resource id and project, and resolves the label through
 * ResManager whenever loadKDString is called.
 */
package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存默认文本与资源号，每次取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
        this.resourceId = resourceId;
        this.project = project;
    }

    /**
     * Nothing is cached, so each call does a fresh lookup and the result follows the language in
     * effect at that moment.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, project);
    }
}
