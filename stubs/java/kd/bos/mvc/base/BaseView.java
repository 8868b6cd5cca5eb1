/*
 * Stand-in for the host platform (kd.bos): an open form. open() creates the plug-ins that the
 * form's metadata registers and calls them as the host would; the public user actions (click,
 * invokeOperation, openF7, answer) let a run act as the form's user, and what the form shows
 * (notifications, visibility, child forms) stays readable.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BaseView {

    protected final FormShowParameter parameter;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> notifications = new ArrayList<>();
    private DataModel model;
    private BaseView parent;
    private BaseView child;
    private Object returnData;
    private boolean closed;
    private String cancelMessage;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    protected BaseView(FormShowParameter parameter, MainEntityType type) {
        this.parameter = parameter;
        this.type = type;
    }

    /** Opens a form (or, for a ListShowParameter, a list) from the metadata. */
    public static BaseView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static BaseView open(FormShowParameter parameter, BaseView parent) {
        BaseView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter);
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
            if (type == null) {
                throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
            }
            view = new BaseView(parameter, type);
        }
        view.parent = parent;
        view.start();
        return view;
    }

    protected void start() {
        model = new DataModel(this, type);
        addControls(type);
        createPlugins("plugins");
        if (!preOpen()) {
            return;
        }
        EventObject e = new EventObject(this);
        if (parameter.getStatus() != OperationStatus.ADDNEW && parameter.getPkId() != null) {
            model.load(parameter.getPkId());
        } else {
            model.createNewData();
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
        model.setDataChanged(false);
    }

    /**
     * Calls preOpenForm, where a plug-in may cancel the opening with a message; else initialize and
     * registerListener. Returns whether the form opens.
     */
    protected boolean preOpen() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(e);
        }
        if (e.isCancel()) {
            cancelMessage = e.getCancelMessage();
            closed = true;
            return false;
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        return true;
    }

    protected void createPlugins(String kind) {
        if (type == null || type.getMeta().getJSONArray(kind) == null) {
            return;
        }
        for (String className : type.getMeta().getJSONArray(kind).toJavaList(String.class)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A control for each field and entry, and the ones the metadata lists under "controls". */
    protected void addControls(DynamicObjectType fields) {
        if (fields == null) {
            return;
        }
        for (IDataEntityProperty property : fields.getProperties()) {
            Control control = property instanceof MulBasedataProp ? new MulBasedataEdit()
                    : property instanceof BasedataProp ? new BasedataEdit()
                    : property instanceof ComboProp ? new ComboEdit()
                    : property instanceof EntryProp ? new EntryGrid() : new FieldEdit();
            addControl(property.getName(), control);
            if (property instanceof EntryProp) {
                addControls(((FieldProp) property).getItemType());
            }
        }
        JSONObject extra = fields instanceof MainEntityType ? ((MainEntityType) fields).getMeta().getJSONObject("controls") : null;
        if (extra != null) {
            for (String key : extra.keySet()) {
                String kind = extra.getString(key);
                Control control = null;
                for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.list."}) {
                    try {
                        control = (Control) Class.forName(pkg + kind).newInstance();
                    } catch (ReflectiveOperationException e) {
                        // not in this package
                    }
                }
                addControl(key, control);
            }
        }
    }

    protected void addControl(String key, Control control) {
        control.init(key, this);
        controls.put(key, control);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public DataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public BaseView getParentView() {
        return parent;
    }

    public void addClickListeners(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(e);
        }
    }

    /**
     * Tip, success and error notifications all go into one list here, so a run cannot tell their
     * kinds apart; the platform shows each kind to the user as its own notification on the client.
     */
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /**
     * The body is empty in this stub, so nothing is sent anywhere; the platform pushes the
     * control's current state to the client when this is called.
     */
    public void updateView(String key) {
    }

    public void showForm(FormShowParameter parameter) {
        child = open(parameter, this);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, Object confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail, confirmType and buttonNames arguments are ignored here, and options is
        // dropped by the shorter overload too; the platform uses them to build the message box's
        // text and buttons.
        showConfirm(message, options, listener);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the opener's close callback hears of it with what the form returned. */
    public void close() {
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    // What a run reads back.

    public List<String> getNotifications() {
        return notifications;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key, int row) {
        return enable.getOrDefault(key + "#" + row, Boolean.TRUE);
    }

    public BaseView getChild() {
        return child;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    // What a run does as the user.

    /** Clicks a control: the plug-ins that listen to its clicks hear it. */
    public void click(String key) {
        EventObject e = new EventObject(getControl(key));
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(key, new ArrayList<>())) {
            plugin.click(e);
        }
    }

    /** Answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /**
     * Runs an operation by its key, of the kind the metadata gives it (Save, Delete, Donothing, or
     * NewEntry with its entry): plug-ins may cancel it before, the host does its part, then the
     * plug-ins hear of it after. Returns whether the host's part ran and passed.
     */
    public boolean invokeOperation(String key) {
        String[] kind = type.getMeta().getJSONObject("ops").getString(key).split(":");
        FormOperate operation;
        try {
            String pkg = "NewEntry".equals(kind[0]) ? "kd.bos.form.operate.formop." : "kd.bos.entity.operate.";
            operation = (FormOperate) Class.forName(pkg + kind[0]).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        operation.setOperateKey(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
        beforeOperation(operation);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        boolean passed = doOperation(operation, kind);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operation);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return passed;
    }

    protected void beforeOperation(FormOperate operation) {
    }

    /** The host's part of an operation on a form. */
    protected boolean doOperation(FormOperate operation, String[] kind) {
        if (operation instanceof NewEntry) {
            model.createNewEntryRow(kind[1]);
            EntryGrid grid = getControl(kind[1]);
            grid.selectRows(model.getEntryCurrentRowIndex(kind[1]));
        } else if ("Save".equals(kind[0])) {
            List<String> errors = OperationServiceHelper.executeOperate(operation.getOperateKey(), type.getName(),
                    new kd.bos.dataentity.entity.DynamicObject[]{model.getDataEntity()});
            notifications.addAll(errors);
            if (!errors.isEmpty()) {
                return false;
            }
            parameter.setPkId(model.getDataEntity().getPkValue());
            parameter.setStatus(OperationStatus.EDIT);
        }
        return true;
    }

    /**
     * Opens a field's picker: the listeners of its edit hear beforeF7Select with a list parameter
     * for the referenced entity and may cancel; else the entity's list opens (its list plug-ins
     * run) and is returned, for the run to pick rows in. Entry fields take the row.
     */
    public ListView openF7(String key, int row) {
        FieldProp property = model.getProperty(key);
        String entry = model.getEntryKey(key);
        if (entry != null) {
            ((EntryGrid) getControl(entry)).selectRows(row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId(entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row)));
        list.setFormId("bos_listf7");
        list.setMultiSelect(property instanceof MulBasedataProp);
        list.setLookUp(true);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        ListView view = new ListView(list);
        view.parentForPicker(this, edit, row, e.getCustomQFilters());
        view.start();
        child = view;
        return view;
    }

    public ListView openF7(String key) {
        return openF7(key, model.getEntryKey(key) == null ? 0 : model.getEntryCurrentRowIndex(model.getEntryKey(key)));
    }

    protected void setParent(BaseView parent) {
        this.parent = parent;
    }
}
