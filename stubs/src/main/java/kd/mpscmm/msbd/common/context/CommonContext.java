// Stand-in of the maker's amount-plan context: the fields of a bill that drive its amount plan.
package kd.mpscmm.msbd.common.context;

public class CommonContext {
    private final String entity;
    private final String condition;
    private final String dimension;
    private final String planEntry;
    private final String total;

    public CommonContext(String entity, String condition, String dimension, String planEntry, String total) {
        this.entity = entity;
        this.condition = condition;
        this.dimension = dimension;
        this.planEntry = planEntry;
        this.total = total;
    }

    public String getEntity() {
        return entity;
    }

    public String getCondition() {
        return condition;
    }

    public String getDimension() {
        return dimension;
    }

    public String getPlanEntry() {
        return planEntry;
    }

    public String getTotal() {
        return total;
    }
}
