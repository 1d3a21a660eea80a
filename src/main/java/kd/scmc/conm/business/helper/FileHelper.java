/*
 * Handles contract bill attachments: it queries the records of one attachment panel, binds an
 * already stored file to a bill panel through AttachmentServiceHelper, and renders a stored JSON
 * document of paragraphs, text marks and tables into a PDF with OpenPDF. The PDF conversion reads
 * the whole file into memory and writes into a byte buffer. It returns those bytes as a new input
 * stream, or logs the error and returns null on any failure.
 */
package kd.scmc.conm.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同附件文件帮助类
 */
public class FileHelper {

    private static final Log log = LogFactory.getLog(FileHelper.class);

    /**
     * 单据某附件面板上的附件记录，按创建时间倒序
     */
    public static DynamicObjectCollection getAttachmentFile(DynamicObject bill, String attachmentPanel) {
        // finterid is compared as a string, so the bill key goes through String.valueOf. The
        // entity name selects the bill type.
        QFilter filter = new QFilter("finterid", "=", String.valueOf(bill.getPkValue()))
                .and(new QFilter("fbilltype", "=", bill.getDataEntityType().getName()))
                .and(new QFilter("fattachmentpanel", "=", attachmentPanel));
        // Sorted newest first, so index 0 is the latest attachment on the panel.
        return QueryServiceHelper.query("bos_attachment",
                "id,fnumber,fattachmentname,fattachmentsize,ffileid,fattachmentpanel,fextname,fcreatetime",
                filter.toArray(), "fcreatetime desc");
    }

    /**
     * 把文件服务中的文件按 uid 绑定到单据的附件面板，uid 已有附件记录时改绑该记录
     */
    public static void bindFile(String uid, String fileName, long fileSize, String url, String formId, Object billId,
            String attachmentPanel) {
        Map<String, Object> fileInfo = new HashMap<>(4);
        fileInfo.put("uid", uid);
        fileInfo.put("name", fileName);
        fileInfo.put("url", url);
        fileInfo.put("size", fileSize);
        // The single file description is sent as a one-element list.
        AttachmentServiceHelper.upload(formId, billId, attachmentPanel, Collections.singletonList(fileInfo));
    }

    /**
     * 文件服务中的合同文本转为 PDF：段落、书签文本和表格依次写入；失败时返回 null
     */
    public static InputStream wordToPdf(String url, String fileName) {
        // The url is resolved to a real storage path before the attachment file service opens it.
        String path = new FilePathService().getRealPath(url);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The whole file is decoded as UTF-8 JSON, and its parts array drives the output.
            // Without a parts key, the loop throws and the method returns null.
            JSONArray parts = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("parts");
            // 中文字体：OpenPDF 自带的宋体
            Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED));
            Document pdf = new Document();
            // The writer is attached before open, so everything added afterwards goes into out.
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            for (Object part : parts) {
                // A part that is not an object, such as a plain string, becomes one paragraph via
                // String.valueOf.
                if (!(part instanceof JSONObject)) {
                    pdf.add(new Paragraph(String.valueOf(part), font));
                    continue;
                }
                JSONObject mark = (JSONObject) part;
                // A mark can carry both text and a table; the text is written first.
                if (mark.getString("text") != null) {
                    pdf.add(new Paragraph(mark.getString("text"), font));
                }
                JSONArray rows = mark.getJSONArray("table");
                // The first row fixes the column count. An empty table, or an empty first row,
                // produces no table at all.
                if (rows != null && !rows.isEmpty() && !rows.getJSONArray(0).isEmpty()) {
                    int columns = rows.getJSONArray(0).size();
                    PdfPTable table = new PdfPTable(columns);
                    for (int r = 0; r < rows.size(); r++) {
                        JSONArray row = rows.getJSONArray(r);
                        for (int i = 0; i < columns; i++) {
                            // Short rows are padded with empty cells, and cells beyond the first
                            // row's width are dropped. For example, with 3 columns the row [a]
                            // gives a, "", "".
                            table.addCell(new Phrase(i < row.size() && row.getString(i) != null ? row.getString(i) : "", font));
                        }
                    }
                    pdf.add(table);
                }
            }
            // close must run before toByteArray, so that the finished document is flushed into
            // out.
            pdf.close();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            // Any failure, including JSON, font or storage errors, is logged with the file name
            // and turned into a null return.
            log.error("wordToPdf failed: " + fileName, e);
            return null;
        }
    }
}
