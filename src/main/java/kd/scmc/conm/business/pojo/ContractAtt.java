package kd.scmc.conm.business.pojo;

import java.util.List;

/**
 * 合同模板附件信息，以 JSON 放入页面缓存 "contractAtt"。
 */
public class ContractAtt {

    /** 模板附件 */
    private List<ContractAttData> data;

    public List<ContractAttData> getData() {
        return data;
    }

    public void setData(List<ContractAttData> data) {
        this.data = data;
    }
}
