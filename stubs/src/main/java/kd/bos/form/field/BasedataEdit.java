// Stand-in of the host platform's base-data (F7) field: click() fires beforeF7Select with a
// lookup ListShowParameter of the referenced entity and, unless cancelled, shows that list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void click() {
        DynamicProperty property = view.getModel().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        int row = property.getParent() == view.getModel().getDataEntityType() ? -1
                : view.getModel().getEntryCurrentRowIndex(property.getParent().getName());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(parameter);
        }
    }
}
