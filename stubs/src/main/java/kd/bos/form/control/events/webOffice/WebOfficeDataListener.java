// Stand-in of the host platform's WebOffice data listener: answers of the WebOffice control.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener {
    void onGetAllBookmarks(WebOfficeBookmarkEvent e);

    void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent e);

    void onGetDocChangeCheckResult(WebOfficeDocChangeEvent e);

    void onIsFieldRevise(WebOfficeIsFieldReviseEvent e);

    void onGetTextByBookmark(WebOfficeBookmarkValueEvent e);

    void onGetAllCheckBoxes(WebOfficeCheckboxEvent e);

    void onSendOpenStatus(WebOfficeOpenStatusEvent e);
}
