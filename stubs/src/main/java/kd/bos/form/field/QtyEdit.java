// Stand-in of the host platform's quantity edit control.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
