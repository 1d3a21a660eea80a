// Part of the host stand-in: the form view. Builds its controls from the form's metadata,
// runs operations between the plug-ins' before/after events, and records what a user would
// see (notifications, visibility, enabled state, shown forms, confirmations, opened urls) so
// that a caller can read it and answer confirmations and shown forms.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.Host;
import kd.bos.standin.Metadata;

public class FormView implements IFormView {
    private final Metadata meta;
    private final FormShowParameter showParameter;
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> controlKinds;
    private final Map<String, Control> controls = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private IFormView parentView;

    private final List<String[]> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private boolean closed;

    public FormView(Metadata meta, FormShowParameter showParameter) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.model = new FormDataModel(this, meta.getType());
        this.controlKinds = meta.controls();
        if (showParameter.getAppId() == null) {
            showParameter.setAppId(meta.getType().getAppId());
        }
    }

    public Metadata getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getFormModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && controlKinds.containsKey(key)) {
            control = newControl(controlKinds.get(key));
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String kind) {
        switch (kind) {
            case "ref": case "mref":
                return new BasedataEdit();
            case "amount": case "price":
                return new AmountEdit();
            case "qty":
                return new QtyEdit();
            case "entrygrid":
                return new EntryGrid();
            case "toolbar":
                return new Toolbar();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "iframe":
                return new IFrame();
            case "weboffice":
                return new WebOffice();
            case "button": case "label": case "panel":
                return new Control();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only the client proxy is served here; any other service class gives null, while the
        // platform's view supplies its other services as well.
        return serviceClass == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * A request of its own: beforeDoOperation, the operation unless cancelled (see
     * Host.runOperation), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        RequestContext.get().newRequest();
        operations.add(operateKey);
        FormOperate operate = newOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        Host.runOperation(this, operate, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected FormOperate newOperate(String operateKey, OperateOption option) {
        return new FormOperate(operateKey, option);
    }

    /** The operation keys invoked, in order. */
    public List<String> getOperations() {
        return operations;
    }

    /** The user clicks a toolbar item; an item bound to an operation then runs it. */
    public boolean clickItem(String toolbarKey, String itemKey, String operationKey) {
        Toolbar toolbar = getControl(toolbarKey);
        boolean done = toolbar.clickItem(itemKey, operationKey);
        if (done && operationKey != null) {
            invokeOperation(operationKey);
        }
        return done;
    }

    public boolean clickItem(String toolbarKey, String itemKey) {
        return clickItem(toolbarKey, itemKey, null);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            if (rowIndex < 0) {
                enabled.keySet().removeIf(k -> k.startsWith(key + "#"));
                enabled.put(key, enable);
            } else {
                enabled.put(key + "#" + rowIndex, enable);
            }
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int rowIndex) {
        Boolean row = enabled.get(key + "#" + rowIndex);
        return row != null ? row : isEnabled(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /**
     * This does nothing in this stub, for the whole form and for a single key or row. In the
     * platform, it pushes the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    /**
     * The options, confirm types and button names are ignored in this stub; only the text and
     * listener are kept. The platform uses them to build the dialog it shows.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{msg, listener});
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{msg, listener});
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new Object[]{msg, listener});
    }

    /** The confirmation messages shown and not answered yet. */
    public List<String> getConfirms() {
        List<String> msgs = new ArrayList<>();
        confirms.forEach(c -> msgs.add((String) c[0]));
        return msgs;
    }

    /** The user answers the last confirmation: confirmCallBack on its plug-in (or all). */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener == null ? null : listener.getCallBackId(), result);
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt);
            return;
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.confirmCallBack(evt);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getLastShownForm() {
        return shownForms.isEmpty() ? null : (T) shownForms.get(shownForms.size() - 1);
    }

    /** The last shown form closes with the given data: closedCallBack on its callback's plug-in. */
    public void closeShownForm(Object returnData) {
        FormShowParameter shown = shownForms.remove(shownForms.size() - 1);
        if (shown.getCloseCallBack() == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), returnData);
        ((AbstractFormPlugin) shown.getCloseCallBack().getPlugin()).closedCallBack(evt);
    }

    @Override
    public void showMessage(String msg) {
        notifications.add(new String[]{"message", msg});
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add(new String[]{"tip", msg});
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new String[]{"error", msg});
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new String[]{"success", msg});
    }

    /** Notifications and messages shown, each as {type, text}; type is tip, error, success or message. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    /** The texts shown, of any type. */
    public List<String> getMessages() {
        List<String> msgs = new ArrayList<>();
        notifications.forEach(n -> msgs.add(n[1]));
        return msgs;
    }

    /**
     * Here this only sets a flag. No close events reach the plug-ins, and no closed callback
     * reaches a parent form, as happens when the platform closes a shown form.
     */
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
