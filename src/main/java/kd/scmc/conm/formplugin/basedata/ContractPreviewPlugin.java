/*
 * Drives a WebOffice document editor for a contract bill: it picks which document to open, fills
 * its bookmarks from the bill, and saves the edited document back as bill attachments. Opening
 * starts in afterCreateNewData, which tries the newest temp attachment, then a bill-specific path,
 * then a template-version path, and finally the template file itself. Only the template case
 * requests bookmarks, which come back through onGetAllBookmarks into replaceMark. Toolbar buttons
 * call WebOffice.save with a callback id, and afterUpload then persists the uploaded file
 * according to that id. State is shared through the page cache keys openFileType, fileType,
 * fileName, fid and parentPageId, and through the parentEntityType field, which
 * getParentDataEntity sets and the path builders read.
 */
package kd.scmc.conm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DynamicObjectHelper;
import kd.mpscmm.mscon.common.utils.MetaDataHelper;
import kd.scmc.conm.business.helper.ConmAppCacheHelper;
import kd.scmc.conm.business.helper.FileHelper;
import kd.scmc.conm.business.helper.TemplateHelper;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.conm.extpoint.ICustomPanelPlugin;
import kd.sdk.scmc.conm.extpoint.IDocumentRevisionPlugin;
import kd.sdk.scmc.conm.extpoint.IWebOfficePlugin;

/**
 * 合同预览入口
 * 已弃用
**/
@SdkDeprecated
public class ContractPreviewPlugin extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener  {
    private static final Log log = LogFactory.getLog(ContractPreviewPlugin.class);
    private static final String WEBOFFICEAP = "webofficeap";
    /**
     * Set lazily by getParentDataEntity, either from the parent view's model or from metadata for
     * the entityId parameter. getPath and getPathV2 read its name, so getParentDataEntity must run
     * first in the same plugin instance, as afterCreateNewData does.
     */
    private MainEntityType parentEntityType = null;
    /**
     * Entity names for which syncAttach pushes attachment changes to cooperation; for any other
     * entity syncAttach returns true without syncing. It is filled once by the static block with
     * the four names below.
     */
    private static final HashSet<String> entitySet = new HashSet<>(10);

    static{
        entitySet.add("conm_purcontract");
        entitySet.add("conm_xpurcontract");
        entitySet.add("conm_pursupagrt");
        entitySet.add("conm_purendagrt");
    }

    /**
     * Routes toolbar clicks to itemClick, WebOffice save results to afterUpload, and WebOffice
     * data callbacks such as the bookmark list to the on* methods of this class.
     */
    @SdkDeprecated
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        final WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }
    /**
     * Opens the first document that exists, in this order: the newest temp attachment (V3), the
     * file under entity/bill/template/version (V2), the file under entity/template/version (V1),
     * and otherwise the template itself. Bookmarks are filled only when the bare template is
     * opened, so a document that was already saved keeps its edited text.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject parentDataEntity = getParentDataEntity();
        String pathv3 = this.getPathV3(parentDataEntity);
        String pathv2 = getPathV2(parentDataEntity);
        String path = getPath(parentDataEntity);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);

        // The attachment file service answers the exists checks for each candidate path.
        FileService afs = FileServiceFactory.getAttachmentFileService();
        //判断文件是否存在，如果不存在则加载默认模板
        if(StringUtils.isNotEmpty(pathv3) && afs.exists(pathv3)){
            // The storage path is URL-encoded as UTF-8 before it is turned into a full attachment
            // URL, so characters in bill numbers such as spaces survive in the URL.
            String path3 = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(pathv3,"utf-8"));
            log.info("pathV3 = "+path3);
            webOffice.open(path3);
            //由扩展插件决定再次打开时是否开启修订
            PluginProxy<IDocumentRevisionPlugin> pluginProxy = PluginProxy.create(null,IDocumentRevisionPlugin.class, "SCMC_CONM_ATTCHTMENT_REVISION",null);
            List<Boolean> revisionFlags = pluginProxy.callReplace(iDocumentRevisionPlugin->iDocumentRevisionPlugin.isSecondOpenDocumentRevision(parentDataEntity));
            if(CollectionUtils.isNotEmpty(revisionFlags) && revisionFlags.get(0)){
                // Edits made from here on are tracked and attributed to the current user's name.
                webOffice.setTrackingMode(RequestContext.get().getUserName(), WebOfficeTrackingType.TRACKING_EDIT);
            }
        }else if(afs.exists(pathv2)){
            String path2 = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(pathv2,"utf-8"));
            log.info("pathV2 = "+path2);
            webOffice.open(path2);
        }else if (afs.exists(path)){
            String path1 = UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(path,"utf-8"));
            log.info("path = "+path1);
            webOffice.open(path1);
        }else{  //都没有则直接打开模板
            // getFullUrl shows an error and returns null when the template version or its file is
            // missing. It also caches the template's file type as openFileType.
            String fullUrl = getFullUrl(parentDataEntity);
            log.info("fullUrl = "+fullUrl);
            webOffice.open(fullUrl);
            // The id replaceMark comes back in onGetAllBookmarks, which then fills the bookmarks
            // from the bill.
            webOffice.getAllBookmarks("replaceMark");
        }

    }

    //按实体、模板、模板版本拼接的文件路径
    private String getPath(DynamicObject parentDataEntity) {
        DynamicObject template = parentDataEntity.getDynamicObject("template");
        DynamicObject version = parentDataEntity.getDynamicObject("templateversion");
        String  entity = parentDataEntity.getDynamicObjectType().getName();
        if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
            template = parentDataEntity.getDynamicObject("xtemplate");
            version = parentDataEntity.getDynamicObject("xtemplateversion");
        }

        // The first segment comes from parentEntityType, not from the bill's own type, so that
        // field must already be set.
        return '/'+parentEntityType.getName() + '/' + template.getPkValue() + '/' + version.getPkValue() + '/' + getFileName(parentDataEntity)+TemplateHelper.getDocFileSuffix();
    }

    //按实体、单据、模板、模板版本拼接的文件路径
    private  String getPathV2(DynamicObject parentDataEntity) {
        DynamicObject template = parentDataEntity.getDynamicObject("template");
        DynamicObject version = parentDataEntity.getDynamicObject("templateversion");
        String  entity = parentDataEntity.getDynamicObjectType().getName();
        if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
            template = parentDataEntity.getDynamicObject("xtemplate");
            version = parentDataEntity.getDynamicObject("xtemplateversion");
        }
        return '/'+parentEntityType.getName() + '/' + parentDataEntity.getPkValue() + '/' + template.getPkValue() + '/' + version.getPkValue() + '/' + getFileName(parentDataEntity)+TemplateHelper.getDocFileSuffix();
    }

    //获取暂存附件面板中最新附件的路径
    private String getPathV3(DynamicObject parentDataEntity) {
        // The pk is compared as a string against finterid, and the bill type name narrows the rows
        // to this entity.
        QFilter qFilter = new QFilter("finterid", "=", parentDataEntity.getPkValue().toString())
                .and(new QFilter("fattachmentpanel", "=", "tempattachment"))
                .and(new QFilter("fbilltype", "=", parentDataEntity.getDataEntityType().getName()));
        // Sorting by fcreatetime descending makes element 0 the newest attachment.
        DynamicObjectCollection bos_attachment = QueryServiceHelper.query("bos_attachment",
                "id,fattachmentname,fattachmentsize,ffileid,fnumber,fattachmentpanel,fextname,fcreatetime",
                qFilter.toArray(), "fcreatetime desc");

        List<Map<String, Object>> tempAttachments=new ArrayList<>();
        for (DynamicObject attach: bos_attachment) {
            Map<String, Object> fileInfo = new HashMap<>();
            fileInfo.put("url", attach.getString("ffileid"));
            fileInfo.put("createdate",attach.getDate("fcreatetime"));
            fileInfo.put("type",attach.getString("fextname"));
            tempAttachments.add(fileInfo);
        }


        if(tempAttachments!=null&&tempAttachments.size()>0){
            Map<String, Object> attachment = tempAttachments.get(0);

            if(attachment!=null){
                String url=(String)attachment.get("url");
                String type=(String)attachment.get("type");

                if(StringUtils.isNotEmpty(url))
                {
                    FilePathService pathService=new FilePathService();
                    String realPath = pathService.getRealPath(url);
                    // bar_save and the PDF branch of closedCallBack read this key to choose the
                    // save extension.
                    this.getView().getPageCache().put("openFileType",type);
                    return realPath;
                }
            }
        }
        return null;
    }

    /**
     * Strips every occurrence of each entry in AttachmentServiceHelper.SPECIAL_CHARACTERS.
     * uploadInputStream uses it on the bill pk before the pk becomes a path segment.
     */
    private static String replaceSpeChar(String str) {
        for (int i = 0; i < AttachmentServiceHelper.SPECIAL_CHARACTERS.length; i++) {
            if (str.contains(AttachmentServiceHelper.SPECIAL_CHARACTERS[i])) {
                str = str.replace(AttachmentServiceHelper.SPECIAL_CHARACTERS[i], "");
            }
        }
        return str;
    }

    /**
     *覆盖加签后的文件
     */
    private void coverSignAttachment(WebOffice webOffice, DynamicObject file) {
        if(file!=null){
            String fileName=file.getString("fattachmentname");
            if(StringUtils.isEmpty(fileName)){
                this.getView().showTipNotification(ResManager.loadKDString("获取文件名称错误","","",new Object[0]));
                return;
            }
            this.getView().getPageCache().put("fileName",fileName.substring(0,fileName.lastIndexOf('.')));
            this.getView().getPageCache().put("fileType",fileName.substring(fileName.lastIndexOf('.')+1));
            this.getView().getPageCache().put("fid",file.getString("id"));
            // The editor uploads the document under the bill file name with the default doc
            // suffix. The final attachment name and type come from the cached fileName and
            // fileType in afterUpload.
            webOffice.save(getFileName(getParentDataEntity()) + TemplateHelper.getDocFileSuffix(),
                    "bar_attachment");
        }
    }

    /**
     * 弹出保存附件窗口
     */
    private void showSaveForm(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("conm_filesave");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setCustomParam("filename",getFileName(getParentDataEntity()));
        parameter.setCloseCallBack(new CloseCallBack(this,"generateAttachment"));
        this.getView().showForm(parameter);
    }

    /**
     * Only a Yes answer to the bar_reload prompt acts. The id is lowercased to match the
     * lowercased item key that itemClick passes to ConfirmCallBackListener. The current document
     * is closed and the template is reopened and refilled, so unsaved edits are discarded. If
     * getFullUrl returns null, the editor stays closed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e)
    {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes && Objects.equals("bar_reload", e.getCallBackId().toLowerCase()))
        {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            webOffice.close();
            String fullUrl = getFullUrl(getParentDataEntity());
            if (StringUtils.isNotEmpty(fullUrl))
            {
                webOffice.open(fullUrl);
                webOffice.getAllBookmarks("replaceMark");
            }
        }
    }

    /**
     * Caches the chosen type and filename for afterUpload whenever the closed form returns data.
     * The save itself runs only for generateAttachment: a non-PDF choice saves in that type
     * directly. For PDF, the document is saved in its opened type (default doc), and afterUpload
     * converts it. Example: choosing pdf while a docx is open saves "HT001.docx", and afterUpload
     * then produces "<filename>.pdf".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        HashMap<String,String> returnData = (HashMap<String,String>)closedCallBackEvent.getReturnData();
        if(returnData != null){
            String type = returnData.get("type");
            this.getView().getPageCache().put("fileType",type);
            this.getView().getPageCache().put("fileName",returnData.get("filename"));

            if ("generateAttachment".equals(actionId)){
                WebOffice webOffice = this.getControl(WEBOFFICEAP);
                if(!"pdf".equalsIgnoreCase(type)){
                    webOffice.save(getFileName(getParentDataEntity()) + "." +type, "bar_attachment");
                }else{
                    String openFileType=this.getView().getPageCache().get("openFileType");
                    if(StringUtils.isEmpty(openFileType)){
                        openFileType="doc";
                    }
                    webOffice.save(getFileName(getParentDataEntity()) + "." +openFileType, "bar_attachment");
                }
            }
        }
    }

    /**
     * Receives the result of every WebOffice.save call. urls[0] is a map whose id holds the
     * callback id given to save (bar_save or bar_attachment), whose url is the temp-cache location
     * and whose name is the file name.
     */
    @Override
    public void afterUpload(final UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        // Uploads raised by other controls are ignored.
        if (!WEBOFFICEAP.equals(evt.getCallbackKey())) {
            return;
        }
        final Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件生成失败，请稍后重试。", "ContractPreviewPlugin_2", "scmc-conm-formplugin", new Object[0]));
            return;
        }
        final Map<String, Object> urlData = (Map<String, Object>) urls[0];
        final String opType = (String) urlData.get("id");
        final String url = (String) urlData.get("url");
        final String name = (String) urlData.get("name");
        //文件id
        final String fid = this.getPageCache().get("fid");

        final DynamicObject bill = getParentDataEntity();
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //保存则直接删除原文件
        if (Objects.equals("bar_save", opType)) {
            //删除原文件
            final DynamicObjectCollection attachments = FileHelper.getAttachmentFile(bill, "tempattachment");
            String formId = bill.getDataEntityType().getName();
            Object pkValue = bill.getPkValue();
            for (final DynamicObject attachment : attachments) {
                AttachmentServiceHelper.remove(formId, pkValue, attachment.getString("fnumber"));
            }
            bindTempFileToBill(url, name, bill, "tempattachment");
            // The temp cache entry is dropped once the file has been copied into the file service.
            cache.remove(url);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ContractPreviewPlugin_7", "scmc-conm-formplugin", new Object[0]));
        } else if (Objects.equals("bar_attachment", opType)) {
            String fileType = this.getView().getPageCache().get("fileType");
            String fileName = this.getView().getPageCache().get("fileName");
            // The whole temp file is read into memory so its bytes stay usable after the cache
            // entry is removed below.
            try(final InputStream cacheStream = cache.getInputStream(url);
                final ByteArrayOutputStream outputStream = this.readInputStream(cacheStream);) {
                byte[] bytes = outputStream.toByteArray();
                // This is the byte count of the saved document. It is the size recorded for the
                // bound file even when a PDF is produced from it.
                int fileSize=bytes.length;
                //删除原文件
                final DynamicObjectCollection attachments = FileHelper.getAttachmentFile(bill, "tempattachment");
                String formId = bill.getDataEntityType().getName();
                Object billId = bill.getPkValue();
                for (final DynamicObject attachment : attachments) {
                    AttachmentServiceHelper.remove(formId, billId, attachment.getString("fnumber"));
                }
                //保存原文档
                String middleUrl = bindTempFileToBill(url, name, bill, "tempattachment");
                cache.remove(url);
                InputStream is=null;
                // For pdf the stored document is converted; any other type uploads the saved bytes
                // unchanged.
                if ("pdf".equalsIgnoreCase(fileType)){
                    is = FileHelper.wordToPdf(middleUrl, name);
                }else{
                    is=new ByteArrayInputStream(outputStream.toByteArray());
                }
                // A null stream can come only from the conversion branch.
                if(is==null){
                    throw new KDBizException(ResManager.loadKDString("生成PDF文件失败。", "ContractPreviewPlugin_17", "scmc-conm-formplugin", new Object[0]));
                }
                //将流写入到文件服务中
                String finalFileName=fileName+"."+fileType;
                // The upload path contains "/binding/", which is how itemClick later finds this
                // file through getFileByPath.
                String persistUrl = uploadInputStream(bill, is, finalFileName);
                //将生成的文件绑定到单据
                try {
                    //是否上传文件替换
                    boolean isReplace=false;
                    String uid=null;
                    // fid is put in the page cache only by coverSignAttachment. When it names an
                    // existing bos_attachment row, that row's uid (fnumber) is reused so the
                    // binding replaces the old attachment, and its creation time and creator are
                    // reset to now and the current user.
                    if(fid!=null){
                        QFilter filterid=new QFilter("id","=", Long.valueOf(fid));
                        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("bos_attachment",
                                "fcreatetime,fcreatemen,fnumber",
                                new QFilter[]{filterid});
                        if(dataEntity!=null){
                            uid=dataEntity.getString("fnumber");
                            FileHelper.bindFile(uid,finalFileName,fileSize,persistUrl,formId,billId,getAttachmentPanel(bill));
                            dataEntity.set("fcreatetime",new Date());
                            dataEntity.set("fcreatemen",RequestContext.get().getCurrUserId());
                            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                            isReplace=true;
                        }
                    }
                    // Without a matching row, a fresh uid creates a new attachment entry.
                    if(!isReplace){//上传文件不替换则生成新的uid再绑定文件
                        uid=AttachmentServiceHelper.generateUid();
                        FileHelper.bindFile(uid,finalFileName,fileSize,persistUrl,formId,billId,getAttachmentPanel(bill));
                    }
                    final Map<String, Object> map = new HashMap<>(5);
                    map.put("name", finalFileName);
                    map.put("url", persistUrl);
                    map.put("size", fileSize);
                    if(StringUtils.isNotEmpty(uid))
                        map.put("uid", uid);
                    // Reports the new attachment for cooperation when syncAttach's bill status
                    // conditions hold.
                    syncAttach(map, "attach-add", bill);
                }catch (Exception e){
                    String msg=ResManager.loadKDString("生成附件失败", "ContractPreviewPlugin_16", "scmc-conm-formplugin", new Object[0]);
                    log.warn(msg,e);
                    this.getView().showTipNotification(msg);
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("生成附件成功", "ContractPreviewPlugin_8", "scmc-conm-formplugin", new Object[0]));
            } catch (final IOException e) {
                String msg=ResManager.loadKDString("生成附件失败", "ContractPreviewPlugin_16", "scmc-conm-formplugin", new Object[0]);
                log.warn(msg,e);
                this.getView().showTipNotification(msg);
            }
        }
    }

    /**
     * Resolves the download URL of the template file for the bill's template version (the
     * xtemplateversion for change bills). It loads the conm_template whose attachment entry id
     * equals the version pk, then takes the first file of that entry. Returns null after showing
     * an error when the version is missing or has no file.
     */
    private String getFullUrl(DynamicObject parDym) {
        DynamicObject templateversion = parDym.getDynamicObject("templateversion");
        String  entity = parDym.getDynamicObjectType().getName();
        if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
            templateversion = parDym.getDynamicObject("xtemplateversion");
        }
        if (templateversion == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取模板版本失败，请重试。",
                    "ContractPreviewPlugin_13", "scmc-conm-formplugin", new Object[0]));
            return null;
        }
        String templateUrl = "";
        String templateType = "";
        if (templateversion != null) {
            // Filtering on the entry id finds the template that owns this version; the loop below
            // then picks the matching entry.
            DynamicObject template = BusinessDataServiceHelper
                    .loadSingle("conm_template", "attachmententry.attachmentfile",
                            new QFilter[]{new QFilter("attachmententry.id", "=", templateversion.getPkValue())});
            if (template != null) {
                DynamicObjectCollection entrys = template.getDynamicObjectCollection("attachmententry");
                for (DynamicObject entry : entrys) {
                    if (entry.getPkValue().equals(templateversion.getPkValue())) {
                        DynamicObjectCollection attachmentfile = entry.getDynamicObjectCollection("attachmentfile");
                        // Entries without a file are skipped, which leaves templateUrl empty and
                        // leads to the missing-template error.
                        if (attachmentfile == null || attachmentfile.size() < 1) {
                            continue;
                        }
                        DynamicObject file = attachmentfile.get(0);
                        DynamicObject fbasedataid = file.getDynamicObject("fbasedataid");

                        // The file type is cached below as openFileType, so saves reuse the
                        // template's format.
                        templateType=fbasedataid.getString("type");
                        templateUrl = fbasedataid.getString("url");
                    }
                }
            }
        }
        if (StringUtils.isEmpty(templateUrl)) {
            this.getView().showErrorNotification(ResManager.loadKDString("合同模板文件信息缺失，请先维护合同模板。",
                    "ContractPreviewPlugin_4", "scmc-conm-formplugin", new Object[0]));
            return null;
        }
        if(StringUtils.isNotEmpty(templateType)){
            this.getView().getPageCache().put("openFileType", templateType);
        }

        // A URL that already starts with the domain context URL is returned unchanged. Anything
        // else is treated as a storage path and is encoded and expanded.
        if(templateUrl.startsWith(UrlService.getDomainContextUrl())){
            return templateUrl;
        }
        return UrlService.getAttachmentFullUrl(CommonUtils.urlEncode(templateUrl,"utf-8"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final WebOffice webOffice = this.getControl("webofficeap");
        // Keys are lowercased, so the case labels and the callback ids passed to save and
        // showConfirm are all lowercase.
        final String key = evt.getItemKey().toLowerCase();
        switch (key) {
            case "btn_replace": {
                // Requests the bookmark list again, so replaceMark refills it from the current
                // bill.
                webOffice.getAllBookmarks("replaceMark");
                break;
            }
            // Counts attachments in the bill's attachment panel whose real path contains
            // /binding/. With none, the save dialog opens. With exactly one, that file is
            // overwritten. With more than one, a tip is shown and nothing is saved.
            case "bar_attachment": {
                //判断是否已加签
                DynamicObject parentDataEntity = getParentDataEntity();
                DynamicObjectCollection bos_attachment = FileHelper.getAttachmentFile(parentDataEntity, getAttachmentPanel(parentDataEntity));
                List<DynamicObject> list=this.getFileByPath(bos_attachment,"/binding/");
                int size=list.size();
                if(size==0){//未有加签版本
                    showSaveForm();
                }else if(size>1){
                    this.getView().showTipNotification(ResManager.loadKDString("路径下存在多个文件，无法自动覆盖","","",new Object[0]));
                }else if(size==1){
                    coverSignAttachment(webOffice,list.get(0));
                }
                break;
            }
            case "bar_save": {
                //获取文档类型
                String fileType=this.getView().getPageCache().get("openFileType");
                if(StringUtils.isEmpty(fileType)){
                    fileType="doc";
                }
                webOffice.save(getFileName(getParentDataEntity()) + "." +fileType, key);
                break;
            }
            case "bar_reload": {
                // The answer arrives in confirmCallBack under the id bar_reload.
                this.getView().showConfirm(ResManager.loadKDString("重新加载将按照模板重构数据，是否继续？",
                        "ContractPreviewPlugin_1", "scmc-conm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            }
        }
    }

    /**
     * 获取上传面板
     */
    private String getAttachmentPanel(final DynamicObject contract) {
        PluginProxy<ICustomPanelPlugin> pluginProxy = PluginProxy.create(null, ICustomPanelPlugin.class, "SCMC_CONM_ATTCHTMENT_PANEL", null);
        List<String> values = pluginProxy.callReplace(plugin -> plugin.getAttachmentPanel(contract));
        if (values != null && values.size() > 0) {
            return values.get(0);
        }
        return "signattachment";
    }

    /**
     * Stores the stream under a path built by FileNameUtils from tenant, account, app, entity, the
     * cleaned bill pk and "<uuid>/binding/<fileName>". It returns the URL reported by the
     * attachment file service.
     */
    private String uploadInputStream(final DynamicObject bill, final InputStream inputStream,String fileName) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // The hyphen-free random UUID gives each upload its own folder, so repeated names such as
        // HT001.pdf do not collide.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        final MainEntityType type = (MainEntityType) bill.getDataEntityType();
        final String entityId = type.getName();
        final String appId = type.getAppId();
        final Object pkId = bill.getPkValue();

        final String fileUrl = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, entityId, replaceSpeChar(String.valueOf(pkId)), uuid + "/binding/"+fileName);

        final FileItem fileItem = new FileItem(fileName, fileUrl, inputStream);
        // Asks the file service to create a new file if the path already exists.
        fileItem.setCreateNewFileWhenExists(true);
        final FileService service = FileServiceFactory.getAttachmentFileService();
        return service.upload(fileItem);
    }


    /**
     * 把临时附件保存到文件服务并绑定到单据的附件面板
     *
     * @param tempUrl 用户上传的临时附件的Url
     * @param docName 文件名称，包括后缀
     * @param bill    业务实体对象
     * @param attachKey 附件面板标识
     * @return 保存到文件服务后的附件路径
     */
    private String bindTempFileToBill(String tempUrl, String docName, DynamicObject bill, String attachKey) {
        String formId = bill.getDataEntityType().getName();
        Object pkValue = bill.getPkValue();
        // 把临时附件保存到文件服务
        String middleUrl = AttachmentServiceHelper.saveTempToFileService(tempUrl, "conm", formId, pkValue, docName, false, true);

        List<Map<String, Object>> attachs = new ArrayList<>();
        Map<String, Object> fileInfo = new HashMap<>();
        fileInfo.put("name", docName);
        fileInfo.put("url", middleUrl);
        try {
            FilePathService pathService=new FilePathService();
            String realPath =pathService.getRealPath(middleUrl);
            fileInfo.put("size", AttachmentServiceHelper.getFileSizeByPath(realPath));
        } catch (Exception e) {
            // If the size cannot be read from the real path, 2048 is recorded so the attachment is
            // still registered.
            fileInfo.put("size", 2048);
            log.info(e.getMessage());
        }
        attachs.add(fileInfo);
        // 保存附件信息
        AttachmentServiceHelper.upload(formId, pkValue, attachKey, attachs);
        return  middleUrl;
    }

    /**
     * 合同附件同步触发协同
     *
     * @param attach  文件
     * @param operate 操作，如 attach-add:附件新增
     */
    private boolean syncAttach(final Map<String, Object> attach, final String operate, final DynamicObject bill) {
        // Bills of any entity outside entitySet return true at once.
        String formId = bill.getDataEntityType().getName();
        if (!entitySet.contains(formId)) return true;
        final String billStatus = bill.getString("billstatus");
        final Boolean iscollaconsult = bill.getBoolean("iscollaconsult");
        //获取实时确认状态
        QFilter qFilter = new QFilter("id", "=", bill.getPkValue());
        // The confirm status is reloaded from the database, because the in-memory bill can be
        // stale. When no stored row is found, the bill's own value is used.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(), "id,confirmstatus", new QFilter[]{qFilter});
        String confirmstatus = null;
        if(object == null){
            confirmstatus = bill.getString("confirmstatus");
        }else{
            confirmstatus = object.getString("confirmstatus");
        }
        //同步协同条件
        final boolean syncRequire =
                (
                        "C".equals(billStatus)                 //状态为审核状态
                ||
                        ("B".equals(billStatus) &&
                                Boolean.TRUE.equals(iscollaconsult))//状态为提交状态+开启协同咨询
                ||
                        ("A".equals(billStatus) &&
                                BizConfirmStatusEnum.CONFIRM.getValue().equalsIgnoreCase(confirmstatus))//状态为创建状态+确认状态为CONFIRM

                )
                &&
                        entitySet.contains(formId);
        if (syncRequire) {
            final List<Map<String, Object>> data = new ArrayList<>();
            data.add(attach);
            if (data.size() > 0) {
                // The payload lists the single attachment under attachs and always names the
                // position signattachment, together with the operation code.
                final Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("attachs", data);
                fileInfo.put("position", "signattachment");
                fileInfo.put("operate", operate);
                if (!fileInfo.isEmpty()) {
                    final CooperateResponse response = CooperateServiceExecutor.sync(Collections.singletonList(bill), formId, operate, fileInfo);
                    // Returns false only when the cooperation service gives a non-null response
                    // that is not successful.
                    return response == null || response.isSuccess();
                }
            }
        }
        return true;
    }



    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1. The input stream is
     * not closed here; the caller's try-with-resources closes it.
     */
    private ByteArrayOutputStream readInputStream(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) > -1 ) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.flush();
        return outputStream;
    }

    /**
     * Keeps the attachments whose file id resolves to a real path containing bindPath. Attachments
     * with an empty path are skipped, and an empty bindPath yields an empty list.
     */
    private List<DynamicObject> getFileByPath(DynamicObjectCollection bos_attachment, String bindPath){
        List<DynamicObject> list=new ArrayList<>();
        FilePathService pathService=new FilePathService();
        for (DynamicObject attach: bos_attachment) {
            String ffileid=attach.getString("ffileid");
            String realPath =pathService.getRealPath(ffileid);
            if(StringUtils.isNotEmpty(bindPath) && StringUtils.isNotEmpty(realPath)){
                if(realPath.contains(bindPath)){//是否包含加签路径
                    list.add(attach);
                }
            }
        }
        return list;
    }



    /**
     * 获取父界面的单据数据，父界面不可用时按参数中的实体和单据id加载
     */
    private DynamicObject getParentDataEntity() {
        // The requestId parameter maps in the app cache to the parent page id only once. The first
        // call moves it into this page's cache under parentPageId and removes the app-cache entry,
        // and later calls read the page cache.
        FormShowParameter param = this.getView().getFormShowParameter();
        String requestId = (String)param.getCustomParam("requestId");
        String pageId = ConmAppCacheHelper.get(requestId, String.class);
        if (StringUtils.isNotEmpty(pageId)) {
            final IPageCache pageCache = this.getView().getPageCache();
            pageCache.put("parentPageId", pageId);
            ConmAppCacheHelper.remove(requestId);
        }else{
            IPageCache pageCache = this.getView().getPageCache();
            pageId=pageCache.get("parentPageId");
        }

        // With a live parent view, its current data entity is returned, so unsaved edits on the
        // parent are used. A missing template or template version throws KDBizException, which
        // keeps the later getDynamicObject("template") lookups non-null.
        if(StringUtils.isNotEmpty(pageId)){
            IFormView parentView = this.getView().getViewNoPlugin(pageId);
            if(parentView!=null){
                if(parentEntityType==null){
                    parentEntityType=parentView.getModel().getDataEntityType();
                }
                DynamicObject bill = parentView.getModel().getDataEntity(true);
                String entityTypeName = parentEntityType.getName();
                if("conm_xpurcontract".equals(entityTypeName) || "conm_xsalcontract".equals(entityTypeName)){
                    DynamicObject xtemplate = bill.getDynamicObject("xtemplate");
                    DynamicObject xtemplateversion = bill.getDynamicObject("xtemplateversion");
                    if(xtemplate == null) throw new KDBizException(ResManager.loadKDString("变更单模板为空。", "ContractPreviewPlugin_14", "scmc-conm-formplugin", new Object[0]));
                    if(xtemplateversion == null) throw new KDBizException(ResManager.loadKDString("变更单模板版本为空。", "ContractPreviewPlugin_15", "scmc-conm-formplugin", new Object[0]));
                }else{
                    DynamicObject template = bill.getDynamicObject("template");
                    DynamicObject templateversion = bill.getDynamicObject("templateversion");
                    if(template == null) throw new KDBizException(ResManager.loadKDString("合同模板为空", "ContractPreviewPlugin_19", "scmc-conm-formplugin", new Object[0]));
                    if(templateversion == null) throw new KDBizException(ResManager.loadKDString("模板版本为空", "ContractPreviewPlugin_20", "scmc-conm-formplugin", new Object[0]));
                }
                return bill;
            }
        }
        // Without a parent view, the bill is loaded by the entityId and billId parameters.
        String entityId = (String) param.getCustomParam("entityId");
        Object billId = param.getCustomParam("billId");
        // Objects.equals matches only a Long zero, so a billId of 0 held as an Integer or a String
        // passes this check.
        if (entityId == null || StringUtils.isEmpty(entityId) || Objects.equals(billId, 0L)) {
            throw new KDBizException(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "ContractPreviewPlugin_10", "scmc-conm-formplugin", new Object[0]));
        }
        if (parentEntityType == null) {
            parentEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        }
        return BusinessDataServiceHelper.loadSingle(billId, entityId);
    }


    /**
     * 获取文件名称：变更单取变更单号，其余取单据编号
     */
    public String getFileName(DynamicObject parDym) {
        StringBuilder sb = new StringBuilder();
        String entity = parDym.getDynamicObjectType().getName();
        String billno = parDym.getString("billno");
        if ("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)) {
            billno=parDym.getString("changebillno");
        }
        sb.append(billno);
        return sb.toString();
    }

    /**
     * Fills each bookmark whose name starts with "variable". An extension result is tried first,
     * then the template's variable mapping (type A header field, type B entry table), then the
     * billentry default table, and finally a header field named by the bookmark suffix. Tables are
     * inserted immediately, while text values are collected and applied in one modifyMarks call at
     * the end.
     */
    private void replaceMark(List<String> bookmarks) {
        if (null == bookmarks || bookmarks.isEmpty())
            return;

        DynamicObject parentEntity = getParentDataEntity();
        Map<String,Map<String,String>> varMapping = getVarMapping(parentEntity);

        PluginProxy<IWebOfficePlugin> pluginProxy = PluginProxy.create(null, IWebOfficePlugin.class, "SCMC_CONM_CONTRACT_WEBOFFICE", null);
        // A clone of the bill goes to the extensions and to the type A and B lookups. The
        // billentry and plain-field branches read parentEntity directly.
        DynamicObject bill = (DynamicObject)new CloneUtils(false, false).clone(parentEntity.getDataEntityType(), parentEntity);
        List<WebOfficeMark> marks = new ArrayList<>(16);
        for (String mark : bookmarks) {
            if (StringUtils.isEmpty(mark)) {
                continue;
            }

            if (!mark.startsWith("variable")) {
                continue;
            }

            // The field key is whatever follows the first underscore. Example: "variable_billno"
            // gives "billno". "variable" without an underscore yields itself, and only "variable_"
            // gives an empty key and is skipped.
            String billFieldKey = mark.substring(mark.indexOf('_') + 1);
            if (StringUtils.isEmpty(billFieldKey)) {
                continue;
            }

            List<Object> values = pluginProxy.callReplace(p -> p.replaceMark(bill, mark));
            if (values != null && values.size() > 0) {
                // When several extensions answer, the last result wins. A null result falls
                // through to the template mapping.
                Object data = values.get(values.size() -  1);
                if (data != null) {
                    if (data instanceof String[][]) {
                        final WebOffice webOffice = this.getControl("webofficeap");
                        try {
                            Class<WebOffice> webOfficeClass = WebOffice.class;
                            // addTable is found by reflection with the bookmark, the rows and
                            // true. If the method is missing or fails, the error is logged and the
                            // bookmark keeps its text.
                            Method addTable = webOfficeClass.getMethod("addTable", String.class, String[][].class, boolean.class);
                            addTable.invoke(webOffice, mark ,data, true);
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            log.error("WebOffice.addTable error", e);
                        }
                    } else if (data instanceof String) {
                        marks.add(new WebOfficeMark(mark, data.toString()));
                    } else {
                        // Any other return type stops the whole fill before modifyMarks, so text
                        // values collected for earlier bookmarks are not applied.
                        this.getView().showErrorNotification(ResManager.loadKDString("WebOffice扩展插件replaceMark方法的返回值类型必须为String[][]或者String。", "ContractPreviewPlugin_18", "scmc-conm-formplugin", new Object[0]));
                        return;
                    }
                    // A non-null extension value bypasses the template mapping for this bookmark.
                    continue ;
                }
            }

            // getVarMapping keys its entries by varnum, which is compared with the full bookmark
            // name, including the "variable" prefix.
            Map<String, String> varInfo = varMapping.get(mark);
            if (varInfo != null) {
                if("A".equals(varInfo.get("vartype"))){
                    String fieldKey = varInfo.get("srcfield");
                    Object value4Head = DynamicObjectHelper.getValue4Head(bill, fieldKey, Boolean.TRUE);
                    // A null header value leaves the bookmark untouched. Empty text is written as
                    // four spaces.
                    if (value4Head != null) {
                        String head = (String) value4Head;
                        if (StringUtils.isEmpty(head)) {
                            head = "    ";
                        }
                        marks.add(new WebOfficeMark(mark, head));
                    }
                }

                if("B".equals(varInfo.get("vartype"))){
                    String entryVar = varInfo.get("varnum");
                    // The entry key follows the first underscore of varnum. Example:
                    // "variable_billentry" gives "billentry".
                    String entryKey = entryVar.substring(entryVar.indexOf('_') + 1);

                    String srcField = varInfo.get("srcfield");
                    String settings = varInfo.get("settings");
                    // srcfield holds a JSON array of field keys, and settings holds a JSON list of
                    // maps whose text values become the column headers.
                    List<String> entryFields = JSON.parseObject(srcField, List.class);
                    if(StringUtils.isNotEmpty(settings)){
                        List<Map<String, String>> entryFieldInfos = JSON.parseObject(settings, List.class);
                        if (entryFields != null && entryFields.size() > 0) {
                            List<Object[]> value4Entry = DynamicObjectHelper.getValue4Entry(bill, entryKey, entryFields, Boolean.TRUE);
                            // The table has one header row plus one row per entry. Example: 3
                            // entries and 2 fields give a 4x2 array whose row 0 holds the two
                            // settings texts. Each data row is replaced by the value array
                            // returned for that entry.
                            String[][] data = new String[value4Entry == null ? 1 : value4Entry.size() + 1][entryFields.size()];
                            for(int i = 0 ; i < entryFieldInfos.size() ;i++){
                                data[0][i] = entryFieldInfos.get(i).get("text");
                            }
                            // Without entry values the table is built but not inserted.
                            if (value4Entry != null) {
                                for (int i = 0; i < value4Entry.size(); i++) {
                                    data[i+1] = (String[]) value4Entry.get(i);
                                }
                                final WebOffice webOffice = this.getControl("webofficeap");
                                try {
                                    Class<WebOffice> webOfficeClass = WebOffice.class;
                                    Method addTable = webOfficeClass.getMethod("addTable", String.class, String[][].class, boolean.class);
                                    addTable.invoke(webOffice, mark ,data, true);
                                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                    log.error("WebOffice.addTable error", e);
                                }
                            }
                        }
                    }else{
                        if (entryFields != null && entryFields.size() > 0) {
                            // Without settings, getEntryTable takes the headers from the entity
                            // metadata.
                            String[][] value4Entry = getEntryTable(parentEntity,entryKey,entryFields);
                            if(value4Entry != null && value4Entry.length > 0){
                                final WebOffice webOffice = this.getControl("webofficeap");
                                try {
                                    Class<WebOffice> webOfficeClass = WebOffice.class;
                                    Method addTable = webOfficeClass.getMethod("addTable", String.class, String[][].class, boolean.class);
                                    addTable.invoke(webOffice, mark ,value4Entry, true);
                                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                    log.error("WebOffice.addTable error", e);
                                }
                            }
                        }
                    }
                }

            } else if (Objects.equals("billentry", billFieldKey)) {
                String[][] value4Entry = getEntryTable(parentEntity, "billentry", this.getMatEntryVar());
                if (value4Entry != null && value4Entry.length > 0) {
                    final WebOffice webOffice = this.getControl("webofficeap");
                    try {
                        Class<WebOffice> webOfficeClass = WebOffice.class;
                        Method addTable = webOfficeClass.getMethod("addTable", String.class, String[][].class, boolean.class);
                        addTable.invoke(webOffice, mark ,value4Entry, true);
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        log.error("WebOffice.addTable error", e);
                    }
                }
            } else {
                Object value4Head = DynamicObjectHelper.getValue4Head(parentEntity, billFieldKey, Boolean.TRUE);
                String head = (String) value4Head;
                if (StringUtils.isEmpty(head)) {
                    head = "    ";
                }
                marks.add(new WebOfficeMark(mark, head));
            }
        }

        if (!marks.isEmpty()) {
            WebOffice webOffice = this.getControl("webofficeap");
            webOffice.modifyMarks(marks);
        }
    }

    /**
     * Returns null for a null bill, an empty key or no fields, and also when metadata yields no
     * header. Otherwise it returns the header row followed by one row per entry. Example: 2
     * entries and 7 fields give a 3x7 array.
     */
    private String[][] getEntryTable(DynamicObject bill, String entryKey, List<String> entryFields){
        if (bill == null || StringUtils.isEmpty(entryKey) || entryFields == null || entryFields.size() == 0){
            return null;
        }
        List<Object[]> value4Entry = DynamicObjectHelper.getValue4Entry(bill, entryKey, entryFields, Boolean.TRUE);
        String[] entryTableHead = MetaDataHelper.getEntryTableHead((BillEntityType)bill.getDynamicObjectType(), entryFields);
        if(entryTableHead != null){
            // Each data row is replaced by the value array returned for its entry, so row length
            // follows that array.
            String[][] data = new String[value4Entry == null ? 1 : value4Entry.size() + 1][entryFields.size()];
            data[0] = entryTableHead;
            if (value4Entry != null) {
                for (int i = 0; i < value4Entry.size(); i++) {
                    data[i+1] = (String[]) value4Entry.get(i);
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Loads the full conm_template for the bill's template (the xtemplate for change bills) and
     * reads only the attachment entry whose pk equals the chosen version. Each variable row
     * becomes a map keyed by varnum, so a repeated varnum keeps the last row.
     */
    private Map<String, Map<String, String>> getVarMapping(DynamicObject parentEntity) {
        DynamicObject template = null;
        DynamicObject version = null;
        String entity = parentEntity.getDataEntityType().getName();
        if("conm_xpurcontract".equals(entity) || "conm_xsalcontract".equals(entity)){
            template = BusinessDataServiceHelper.loadSingle(parentEntity.getDynamicObject("xtemplate").getPkValue(),"conm_template");
            version = parentEntity.getDynamicObject("xtemplateversion");
        }else{
            template = BusinessDataServiceHelper.loadSingle(parentEntity.getDynamicObject("template").getPkValue(),"conm_template");
            version = parentEntity.getDynamicObject("templateversion");
        }
        DynamicObjectCollection attachmentEntry = template.getDynamicObjectCollection("attachmententry");
        Map<String, Map<String, String>> varMapping = new HashMap<>();
        for (DynamicObject entry : attachmentEntry) {
            Object pkValue = entry.getPkValue();
            if (!pkValue.equals(version.getPkValue())) {
                continue;
            }
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject sub : subentryentity) {
                Map<String, String> var = new HashMap<>();
                var.put("srcfield", sub.getString("srcfield"));
                var.put("vartype", sub.getString("vartype"));
                var.put("varnum", sub.getString("varnum"));
                var.put("settings", sub.getString("settings_tag"));
                varMapping.put(sub.getString("varnum"), var);
            }
        }
        return varMapping;
    }

    @SdkDeprecated
    public List<String> getMatEntryVar() {
        List<String> vars = new ArrayList<>();
        vars.add("seq");
        vars.add("material.masterid.number");
        vars.add("materialname");
        vars.add("qty");
        vars.add("unit");
        vars.add("priceandtax");
        vars.add("amountandtax");
        return vars;
    }

    public void onGetAllBookmarks(final WebOfficeBookmarkEvent e) {
        // Only the id replaceMark triggers filling; it is the id passed to getAllBookmarks
        // everywhere in this class.
        if (Objects.equals("replaceMark", e.getId())) {
            this.replaceMark(e.getBookmarks());
        }
    }

    /**
     * The remaining WebOffice data callbacks do nothing here.
     */
    public void onGetBookmarkCheckResult(final WebOfficeBookmarkCheckEvent arg0) {
    }

    public void onGetDocChangeCheckResult(final WebOfficeDocChangeEvent arg0) {
    }

    public void onIsFieldRevise(final WebOfficeIsFieldReviseEvent arg0) {
    }

    public void onGetTextByBookmark(final WebOfficeBookmarkValueEvent arg0) {
    }

    public void onGetAllCheckBoxes(final WebOfficeCheckboxEvent arg0) {
    }

    public void onSendOpenStatus(final WebOfficeOpenStatusEvent arg0) {
    }
}
