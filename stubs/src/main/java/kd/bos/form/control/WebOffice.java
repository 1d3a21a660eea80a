// Stand-in of the host platform's WebOffice control (filled in by the O3 work).
package kd.bos.form.control;

public class WebOffice extends Control {
}
