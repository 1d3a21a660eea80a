// Stand-in of the host platform's data entity state: whether the object came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private java.util.Set<String> selectedProperties;

    /** The properties a load selected (null: all); a save writes only these. */
    public java.util.Set<String> getSelectedProperties() {
        return selectedProperties;
    }

    public void setSelectedProperties(java.util.Set<String> selectedProperties) {
        this.selectedProperties = selectedProperties;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
