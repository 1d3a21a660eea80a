/*
 * Immutable value describing one template attachment file: uid, creator, creation time, url, name,
 * type and size. All are set once through the constructor and read through getters.
 */
package kd.scmc.conm.business.pojo;

/**
 * 一个合同模板附件文件。
 */
public class ContractAttData {

    /** 文件 uid */
    private final String uid;

    /** 创建人名称 */
    private final String creator;

    /** 创建时间 */
    private final Object createTime;

    /** 文件地址 */
    private final String url;

    /** 文件名 */
    private final String name;

    /** 文件类型 */
    private final String type;

    /** 文件大小 */
    private final String size;

    /**
     * Arguments follow the field order. Several are Strings, so swapped arguments still compile
     * but mislabel the file.
     */
    public ContractAttData(String uid, String creator, Object createTime, String url, String name, String type,
            String size) {
        this.uid = uid;
        this.creator = creator;
        this.createTime = createTime;
        this.url = url;
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String getUid() {
        return uid;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * createTime is typed Object, so the value passes through with no conversion.
     */
    public Object getCreateTime() {
        return createTime;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * size is kept as a String, not as a number.
     */
    public String getSize() {
        return size;
    }
}
