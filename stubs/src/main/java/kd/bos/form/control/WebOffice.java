// Stand-in of the host platform's WebOffice control. The document is kept plainly: UTF-8 JSON
// {"parts": ["plain paragraph", {"mark": "bookmark", "text": "...", "table": [["cell", ...], ...]}, ...]},
// read from the file service by the opened url; save hands it on as a temp file to the upload listeners.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.service.attachment.FilePathService;

public class WebOffice extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private String url;
    private JSONArray parts;
    private String trackingUser;
    private WebOfficeTrackingType trackingType;

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    /** Opens the document at the url (a file that is missing opens as an empty document). */
    public void open(String url) {
        this.url = url;
        parts = new JSONArray();
        String path = new FilePathService().getRealPath(url);
        if (FileServiceFactory.getAttachmentFileService().exists(path)) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                parts = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("parts");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void close() {
        url = null;
        parts = null;
    }

    /** Answers the data listeners with the names of the document's bookmarks. */
    public void getAllBookmarks(String id) {
        List<String> names = new ArrayList<>();
        for (Object part : parts == null ? new JSONArray() : parts) {
            if (part instanceof JSONObject) {
                names.add(((JSONObject) part).getString("mark"));
            }
        }
        WebOfficeBookmarkEvent e = new WebOfficeBookmarkEvent(this, id, names);
        dataListeners.forEach(l -> l.onGetAllBookmarks(e));
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        marks.forEach(m -> mark(m.getName()).ifPresent(p -> p.put("text", m.getValue())));
    }

    /** Puts the table at the bookmark (replacing the one there, or adding rows to it). */
    public void addTable(String mark, String[][] data, boolean replace) {
        mark(mark).ifPresent(p -> {
            JSONArray rows = replace || p.getJSONArray("table") == null ? new JSONArray() : p.getJSONArray("table");
            for (String[] row : data) {
                rows.add(JSONArray.parseArray(JSON.toJSONString(row)));
            }
            p.put("table", rows);
        });
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType type) {
        trackingUser = userName;
        trackingType = type;
    }

    /** Saves the document as a temp file and raises afterUpload with {id, url, name}. */
    public void save(String fileName, String id) {
        JSONObject doc = new JSONObject();
        doc.put("parts", parts == null ? new JSONArray() : parts);
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(doc.toJSONString().getBytes(StandardCharsets.UTF_8)), 7200);
        Map<String, Object> file = new HashMap<>();
        file.put("id", id);
        file.put("url", tempUrl);
        file.put("name", fileName);
        UploadEvent e = new UploadEvent(this, new Object[]{file}, key);
        uploadListeners.forEach(l -> l.afterUpload(e));
    }

    private java.util.Optional<JSONObject> mark(String name) {
        for (Object part : parts == null ? new JSONArray() : parts) {
            if (part instanceof JSONObject && name.equals(((JSONObject) part).getString("mark"))) {
                return java.util.Optional.of((JSONObject) part);
            }
        }
        return java.util.Optional.empty();
    }

    /** The opened url, null when closed. */
    public String getUrl() {
        return url;
    }

    /** The text at a bookmark of the opened document. */
    public String getText(String mark) {
        return mark(mark).map(p -> p.getString("text")).orElse(null);
    }

    /** The table at a bookmark of the opened document. */
    public List<List<String>> getTable(String mark) {
        return mark(mark).map(p -> p.getJSONArray("table") == null ? null
                : JSON.parseObject(p.getJSONArray("table").toJSONString(), new com.alibaba.fastjson.TypeReference<List<List<String>>>() {})).orElse(null);
    }

    public String getTrackingUser() {
        return trackingUser;
    }

    public WebOfficeTrackingType getTrackingType() {
        return trackingType;
    }
}
