// Stand-in of the host platform's amount edit control.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
