// Stand-in of the host platform's WebOffice revision tracking modes.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    TRACKING_EDIT
}
