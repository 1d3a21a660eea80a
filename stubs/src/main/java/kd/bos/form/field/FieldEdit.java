// Stand-in of the host platform's field edit control, with its must-input flag and the user's
// typed value (postBack).
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The user types a value: the plug-ins' beforeFieldPostBack, then the model takes it. */
    public void postBack(Object value, int rowIndex) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(this, value, rowIndex);
        ((FormView) view).getPlugins().forEach(p -> p.beforeFieldPostBack(e));
        view.getModel().setValue(key, value, rowIndex);
    }
}
