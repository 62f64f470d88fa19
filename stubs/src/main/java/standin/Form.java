package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in host: an open form with its plug-ins, driven as a user would. {@link #open()} runs setView,
 * initialize, registerListener, afterCreateNewData (new) or afterLoadData (existing) and afterBindData.
 * Then a driver sets values, clicks toolbar items and controls, runs operations, answers confirms, closes
 * child forms with return data, opens F7 lookups, clicks hyperlinks and tree nodes. {@link Forms} opens one.
 */
public class Form {
    protected final FormView view;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins;
    private Form parent;
    private CloseCallBack parentCallBack;

    public Form(FormView view, List<? extends AbstractFormPlugin> plugins) {
        this.view = view;
        this.model = (FormModel) view.getModel();
        this.plugins = new ArrayList<>(plugins);
        view.setForm(this);
        if (model != null) model.setForm(this);
        for (AbstractFormPlugin p : this.plugins) p.setView(view);
    }

    public FormView view() {
        return view;
    }

    public FormModel model() {
        return model;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** The opening events, in the platform's order. */
    public Form open() {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) p.initialize();
        for (AbstractFormPlugin p : plugins) p.registerListener(e);
        boolean isNew = view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        for (AbstractFormPlugin p : plugins) {
            if (isNew) p.afterCreateNewData(e);
            else p.afterLoadData(e);
        }
        for (AbstractFormPlugin p : plugins) p.afterBindData(e);
        return this;
    }

    /** The user edits a header field (or the current row's field of an entry). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user edits a field of an entry row. */
    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    void propertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) p.propertyChanged(args);
    }

    /** A toolbar item without an operation; see {@link #itemClick(String, String)}. */
    public boolean itemClick(String itemKey) {
        return itemClick(itemKey, "");
    }

    /**
     * The user clicks a toolbar item bound to an operation key: beforeItemClick to every plug-in (one may
     * cancel), itemClick to every plug-in, then the operation if the item has one. False when cancelled.
     */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, operationKey);
        for (AbstractFormPlugin p : plugins) p.beforeItemClick(before);
        if (before.isCancel()) return false;
        ItemClickEvent click = new ItemClickEvent(view, itemKey, operationKey);
        for (AbstractFormPlugin p : plugins) p.itemClick(click);
        if (operationKey != null && !operationKey.isEmpty()) doOperation(operationKey);
        return true;
    }

    /** The user clicks a control (a button, a button-edit): click to its listeners, the control as source. */
    public void click(String controlKey) {
        Control c = view.getControl(controlKey);
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.standinClickListeners())) l.click(e);
    }

    /**
     * Runs a form operation: beforeDoOperation (may cancel; then null), the operation pipeline on the
     * form's data, afterDoOperation. A failure is shown as an error notification.
     */
    public OperationResult doOperation(String operateKey) {
        AbstractOperate source = new AbstractOperate(operateKey) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        for (AbstractFormPlugin p : plugins) p.beforeDoOperation(before);
        if (before.isCancel()) return null;
        OperationResult result = operate(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        for (AbstractFormPlugin p : plugins) p.afterDoOperation(after);
        if (!result.isSuccess()) view.showErrorNotification(result.getMessage());
        return result;
    }

    /** The operation itself: the pipeline on the bill of the model. */
    protected OperationResult operate(String operateKey) {
        DynamicObject bill = model.getDataEntity();
        return Operations.run(bill.getDataEntityType().getName(), operateKey, new DynamicObject[]{bill}, OperateOption.create());
    }

    /** The user answers the last confirm: OK gives MessageBoxResult.Yes, else Cancel. */
    public void answerConfirm(boolean ok) {
        List<FormView.Confirm> confirms = view.confirms();
        ConfirmCallBackListener l = confirms.get(confirms.size() - 1).listener;
        if (l != null && l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, l.getCallBackId(), ok ? MessageBoxResult.Yes : MessageBoxResult.Cancel));
        }
    }

    /** The last form shown with a close callback closes with this return data (e.g. a list's selected rows). */
    public void closeChild(Object returnData) {
        for (int i = view.shown().size() - 1; i >= 0; i--) {
            CloseCallBack cb = view.shown().get(i).getCloseCallBack();
            if (cb != null) {
                deliver(cb, returnData);
                return;
            }
        }
        throw new IllegalStateException("no form was shown with a close callback");
    }

    private void deliver(CloseCallBack cb, Object returnData) {
        cb.getPlugin().closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), returnData));
    }

    /** Opens the last shown (non-list) form with its bound plug-ins as a child: its close reaches this form. */
    public Form openChild() {
        FormShowParameter p = view.lastShown();
        Form child = Forms.open(p);
        child.parent = this;
        child.parentCallBack = p.getCloseCallBack();
        return child;
    }

    /** The view closed: the parent's close callback gets the returned data. */
    void closed(Object returnData) {
        if (parent != null && parentCallBack != null) parent.deliver(parentCallBack, returnData);
    }

    /**
     * The user opens the F7 lookup of a field (on an entry field, of the current row) listing the entity:
     * beforeF7Select to the field's listeners. Gives the lookup list's parameter, with the custom filters
     * added to its filters ({@link Forms#list} lists what it shows), or null when a plug-in cancelled.
     */
    public ListShowParameter f7(String fieldKey, String entity) {
        Control c = view.getControl(fieldKey);
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, false);
        MainEntityType type = (MainEntityType) model.getDataEntity().getDataEntityType();
        IDataEntityProperty prop = type.findProperty(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop == null ? new DynamicProperty(fieldKey) : prop, p);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : ((BasedataEdit) c).standinF7Listeners()) l.beforeF7Select(e);
        }
        if (e.isCancel()) return null;
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return p;
    }

    /** The user clicks a hyperlink cell of an entry grid. */
    public void hyperlink(String entryKey, String fieldName, int row) {
        EntryGrid grid = view.getControl(entryKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener l : grid.standinHyperListeners()) l.hyperLinkClick(e);
    }

    /** The user clicks a node of a tree. */
    public void treeNodeClick(String treeKey, Object nodeId) {
        TreeView tree = view.getControl(treeKey);
        TreeNodeEvent e = new TreeNodeEvent(tree, nodeId);
        for (TreeNodeClickListener l : tree.standinNodeClickListeners()) l.treeNodeClick(e);
    }
}
