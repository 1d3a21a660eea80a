// Stand-in of the host platform's WebOffice event type (the stand-in control does not raise it).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
