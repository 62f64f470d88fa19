package standin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;

/**
 * Stand-in host: the form metadata that the jobs depend on. The project's own ships with the main code as
 * {@code forms.properties} on the class path; the few platform fields and controls that its plug-ins use are
 * declared here. One line per field, control or list layout: {@code <formId>[.<entry>...].<key> = <kind>},
 * the kind being text, integer, decimal, boolean (with {@code true} after it: true by default), date, combo, {@code basedata <entity>} (with no entity: of
 * the entity its row names, as the guarantor of a guarantee contract), {@code mulbasedata <entity>} (set by pks: the
 * collection of those objects), entry, or a control's
 * kind (treeview); {@code <layoutId> = layout <entity>}. A new entity type gets the declared properties and a
 * new object of it their defaults ("" / 0 / false / null); a declared control has its kind; a layout lists its entity.
 */
public final class Metadata {
    private static final String[] PLATFORM = {
        "ap_payapply.entry.lockedamt=decimal",
        "gm_guaranteecontract.iscrossguarantee=boolean",
        "gm_guaranteecontract.entry_guaranteeorg.a_guaranteetype=combo",
        "gm_guaranteecontract.entry_guaranteeorg.a_guaranteeorg=basedata",
        "im_purinbill.billentry=entry",
        "sou_compare.treeviewap=treeview",
        "conm_purexecutedetailrpt.orgfield=basedata bos_org",
        "pm_purapplyrpt.org=basedata bos_org",
        "fa_cardlist.org=basedata bos_org",
    };
    private static Map<String, String> lines;

    private Metadata() {
    }

    private static synchronized Map<String, String> lines() {
        if (lines == null) {
            Map<String, String> read = new LinkedHashMap<>();
            Bindings.read(new ByteArrayInputStream(String.join("\n", PLATFORM).getBytes(StandardCharsets.UTF_8)), (k, v) -> read.put(k, v.trim()));
            Bindings.read(Metadata.class.getClassLoader().getResourceAsStream("forms.properties"), (k, v) -> read.put(k, v.trim()));
            lines = read;
        }
        return lines;
    }

    /** Gives a new type of an entity the properties declared for it and its entries. */
    public static void declare(DynamicObjectType type) {
        String prefix = type.getName() + ".";
        for (Map.Entry<String, String> e : lines().entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            String[] path = e.getKey().substring(prefix.length()).split("\\.");
            DynamicObjectType owner = type;
            for (int i = 0; i < path.length - 1; i++) owner = owner.entryType(path[i]);
            String key = path[path.length - 1];
            String[] kind = e.getValue().split("\\s+");
            switch (kind[0]) {
                case "entry" -> owner.entryType(key);
                case "basedata" -> owner.standinDeclare(new BasedataProp(key, kind.length > 1 ? kind[1] : null), null);
                case "mulbasedata" -> owner.standinDeclare(new MulBasedataProp(key, kind[1]), null);
                case "combo" -> owner.standinDeclare(new ComboProp(key), "");
                case "text" -> owner.standinDeclare(new DynamicProperty(key), "");
                case "integer" -> owner.standinDeclare(new DynamicProperty(key), 0);
                case "decimal" -> owner.standinDeclare(new DynamicProperty(key), BigDecimal.ZERO);
                case "boolean" -> owner.standinDeclare(new DynamicProperty(key), kind.length > 1 && Boolean.parseBoolean(kind[1]));
                case "date" -> owner.standinDeclare(new DynamicProperty(key), null);
                default -> {
                }
            }
        }
    }

    /** The kind of a control that is no field, as the form's metadata declares it, or null. */
    public static Class<? extends Control> control(String formId, String key) {
        return "treeview".equals(lines().get(formId + "." + key)) ? TreeView.class : null;
    }

    /** The entity that a list layout lists; any other form id is its own entity. */
    public static String entity(String formId) {
        String kind = lines().getOrDefault(formId, "");
        return kind.startsWith("layout ") ? kind.substring(7).trim() : formId;
    }
}
