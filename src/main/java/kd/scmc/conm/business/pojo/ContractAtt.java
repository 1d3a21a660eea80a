/*
 * Plain mutable bean of a title and a list of ContractAttData. Its getters and setters let a JSON
 * library write and read it for the page cache.
 */
package kd.scmc.conm.business.pojo;

import java.util.List;

/**
 * 合同附件信息，以 JSON 放入页面缓存（模板附件为 "contractAtt"，单据附件以单据主键为键）。
 */
public class ContractAtt {

    /** 标题（附件分录名称） */
    private String title;

    /** 模板附件 */
    private List<ContractAttData> data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ContractAttData> getData() {
        return data;
    }

    public void setData(List<ContractAttData> data) {
        this.data = data;
    }
}
