package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: an open list with its list plug-ins, driven as a user would. Opening runs setView,
 * initialize, registerListener, then the first load of the rows. Each load of the rows fires setFilter
 * (the plug-ins may add filters and set the order). As on a form: toolbar clicks (beforeItemClick may
 * cancel), operations (run on the selected bills), confirms, child forms closing with return data. Also:
 * export (the listed rows to a real .xlsx written with POI, then afterExportFile with the file) and
 * hyperlink clicks (billListHyperLinkClick). {@link Lists} opens one.
 */
public class ListForm extends Form {
    public ListForm(ListView view, List<? extends AbstractListPlugin> plugins) {
        super(view, plugins);
    }

    @Override
    public ListView view() {
        return (ListView) view;
    }

    /** The opening events of a list: initialize and registerListener, then the list loads its rows. */
    @Override
    public ListForm open() {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) p.initialize();
        for (AbstractFormPlugin p : plugins) p.registerListener(e);
        rows();
        return this;
    }

    /** The driver selects other rows. */
    public void select(ListSelectedRowCollection selectedRows) {
        view().setSelectedRows(selectedRows);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) out.add((AbstractListPlugin) p);
        return out;
    }

    /**
     * Loads the rows the list shows: setFilter to the plug-ins with the parameter's filters, then the bills
     * of the bill form that pass the filters, in the order set (a leading "order by" is read as such).
     */
    public List<DynamicObject> rows() {
        ListShowParameter p = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>();
        if (p.getListFilterParameter().getFilter() != null) filters.add(p.getListFilterParameter().getFilter());
        filters.addAll(p.getListFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(view, filters);
        for (AbstractListPlugin l : listPlugins()) l.setFilter(e);
        String order = e.getOrderBy() == null ? "" : e.getOrderBy().trim().replaceFirst("(?i)^order\\s+by\\s+", "");
        return Query.headers(view().getBillFormId(), e.getQFilters().toArray(new QFilter[0]), order.isEmpty() ? null : order);
    }

    /** A list operation runs the pipeline on the selected bills. */
    @Override
    protected OperationResult operate(String operateKey) {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : view().getSelectedRows()) pks.add(r.getPrimaryKeyValue());
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.find(view().getBillFormId(), pk);
            if (bill != null) bills.add(bill);
        }
        return Operations.run(view().getBillFormId(), operateKey, bills.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * The user exports the list with these columns (field keys, dotted paths allowed): the listed rows go to
     * a new .xlsx, a header row of the keys and then one row per bill; then afterExportFile gets the file.
     */
    public File export(String... columns) {
        List<DynamicObject> rows = rows();
        File file;
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(view().getBillFormId());
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.length; c++) head.createCell(c).setCellValue(columns[c]);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.length; c++) cell(row.createCell(c), rows.get(r).get(columns[c]));
            }
            file = Files.createTempFile(view().getBillFormId() + "_", ".xlsx").toFile();
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        ExportFileEvent e = new ExportFileEvent(view, file);
        for (AbstractListPlugin l : listPlugins()) l.afterExportFile(e);
        return file;
    }

    private static void cell(Cell cell, Object v) {
        if (v instanceof Number) cell.setCellValue(((Number) v).doubleValue());
        else if (v instanceof Date) cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) v));
        else if (v instanceof DynamicObject) cell.setCellValue(((DynamicObject) v).getString("name"));
        else if (v != null) cell.setCellValue(v.toString());
    }

    /** The user clicks a hyperlink cell: the field of the listed row with this index. */
    public void hyperlink(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(view.getControl("billlistap"), fieldName, row);
        for (AbstractListPlugin l : listPlugins()) l.billListHyperLinkClick(e);
    }
}
