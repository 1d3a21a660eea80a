// Stand-in of the host platform's WebOffice bookmark value: a bookmark's name and its text.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String name;
    private final String value;

    public WebOfficeMark(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
