// Stand-in of the host platform's app info: the app and its cloud.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String cloudId;

    public AppInfo(String id, String cloudId) {
        this.id = id;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getCloudId() {
        return cloudId;
    }
}
