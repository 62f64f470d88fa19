package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in: the attachment service. Each attachment of a bill's panel is a {@code bos_attachment} record in the
 * store (formid, billpkid, panel, the attachment's own keys, relativeUrl = its path in the attachment file service).
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    /** The attachments of the bill's panel, as maps (relativeUrl, name, size, status, ...). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("billpkid", "=", String.valueOf(pkId)).and("panel", "=", attachKey);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject a : BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())) out.add(new HashMap<>(a.standinValues()));
        return out;
    }

    /** Attaches files that are already in the attachment file service ({@code url} = their path). */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) record(formId, pkId, attachKey, att, (String) att.get("url"));
    }

    /**
     * Saves attachments whose files are in the temp-file cache ({@code url}), per panel key: each file moves to
     * the attachment file service. Gives the saved records; an attachment whose temp file is not there is not saved.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        DynamicObjectCollection saved = new DynamicObjectCollection();
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> att : (List<Map<String, Object>>) panel.getValue()) {
                byte[] bytes = CacheFactory.getCommonCacheFactory().getTempFileCache().standinBytes((String) att.get("url"));
                if (bytes == null) continue;
                String path = "/" + appId + "/" + formId + "/" + pkId + "/" + UUID.randomUUID() + "/" + att.get("name");
                FileServiceFactory.getAttachmentFileService().standinPut(path, bytes);
                saved.add(record(formId, pkId, panel.getKey(), att, path));
            }
        }
        return saved;
    }

    private static DynamicObject record(String formId, Object pkId, String attachKey, Map<String, Object> att, String path) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        att.forEach(a::set);
        a.set("url", path);
        a.set("relativeUrl", path);
        a.set("formid", formId);
        a.set("billpkid", String.valueOf(pkId));
        a.set("panel", attachKey);
        SaveServiceHelper.save(new DynamicObject[]{a});
        return a;
    }
}
