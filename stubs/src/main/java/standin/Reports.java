package standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Stand-in host: opens reports. A report form id opens with the report form plug-ins bound under
 * {@code <formId>.report} and the data plug-in bound under {@code <formId>.reportdata} (for a report whose
 * data plug-in is the platform's own and not the project's, the driver gives it). Its model holds the
 * filter panel's fields; its list is the control "reportlistap". See {@link Report}.
 */
public final class Reports {
    private Reports() {
    }

    public static Report open(String formId) {
        return open(formId, null);
    }

    /** Opens the report; the platform query serves when the project binds no data plug-in for it. */
    public static Report open(String formId, AbstractReportListDataPlugin platformQuery) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView view = new FormView(p, new FormModel(new DynamicObject(EntityMetadataCache.getDataEntityType(formId)), true));
        List<AbstractReportListDataPlugin> data = Bindings.create(formId + ".reportdata", AbstractReportListDataPlugin.class);
        if (data.isEmpty() && platformQuery != null) data.add(platformQuery);
        Report report = new Report(view, Bindings.create(formId + ".report", AbstractReportFormPlugin.class), data);
        report.open();
        return report;
    }
}
