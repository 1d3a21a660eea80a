// Stand-in of the host platform's attachment panel: upload and remove fire its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads attachments (each url a map of the attachment's data, or a url). */
    public void upload(Object... urls) {
        UploadEvent evt = new UploadEvent(this, urls, key);
        for (UploadListener listener : listeners) {
            listener.afterUpload(evt);
        }
    }

    /** The user removes attachments. */
    public void remove(Object... urls) {
        UploadEvent evt = new UploadEvent(this, urls, key);
        for (UploadListener listener : listeners) {
            listener.afterRemove(evt);
        }
    }
}
