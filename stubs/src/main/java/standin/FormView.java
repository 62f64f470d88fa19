package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.report.ReportList;

/**
 * Stand-in host: the view of an open form. It records what it is asked to show: notifications (tip, error,
 * success), confirms, the forms it opens (their parameters), urls, refreshed keys, the data returned to the
 * parent and whether it closed. Controls are made on first use, of the kind the form metadata names
 * ({@link Metadata#control}), else an entry grid for an entry, a flex edit for a flex field, a base-data edit for
 * a base-data field, a combo edit for a combo field, a toolbar for the main toolbar {@code tbmain}, the report
 * list for {@code reportlistap}, else a plain control. Operations and
 * closing go through the host ({@link Form}). Lists and reports may extend it.
 */
public class FormView implements IFormView {
    /** A confirm the view showed. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    private final FormShowParameter parameter;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> updated = new ArrayList<>();
    private Object returnedData;
    private boolean closed;
    protected Form form;

    public FormView(FormShowParameter parameter, FormModel model) {
        this.parameter = parameter;
        this.model = model;
    }

    void setForm(Form form) {
        this.form = form;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    /** A new control of the kind the form metadata names, or that the model implies. */
    protected Control newControl(String key) {
        Class<? extends Control> type = Metadata.control(parameter.getFormId(), key);
        if (type == null) {
            DynamicObjectType t = model == null ? null : model.getDataEntity().getDataEntityType();
            Object p = t instanceof MainEntityType ? ((MainEntityType) t).findProperty(key) : t == null ? null : t.getProperty(key);
            type = p instanceof EntryProp ? EntryGrid.class : p instanceof FlexProp ? FlexEdit.class
                    : p instanceof BasedataProp ? BasedataEdit.class : p instanceof ComboProp ? ComboEdit.class
                    : "tbmain".equals(key) ? Toolbar.class : "reportlistap".equals(key) ? ReportList.class : Control.class;
        }
        try {
            Control c = type.getConstructor(String.class).newInstance(key);
            c.standinSetView(this);
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make control " + key, e);
        }
    }

    /** The controls made so far, by key. */
    public Map<String, Control> controls() {
        return controls;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message + "\n" + detail, options, listener));
    }

    @Override
    public void showForm(FormShowParameter p) {
        shown.add(p);
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
        if (form != null) form.closed(returnedData);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return form.doOperation(operateKey);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    public List<String> tips() {
        return tips;
    }

    public List<String> errors() {
        return errors;
    }

    public List<String> successes() {
        return successes;
    }

    public List<Confirm> confirms() {
        return confirms;
    }

    public List<FormShowParameter> shown() {
        return shown;
    }

    /** The parameter of the form shown last, or null. */
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T lastShown() {
        return shown.isEmpty() ? null : (T) shown.get(shown.size() - 1);
    }

    public List<String> urls() {
        return urls;
    }

    public List<String> updated() {
        return updated;
    }

    public Object returnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }
}
