/*
 * After the operation's transaction, prints the weighing bill named by each entity's
 * cqhf_textfield6 to a PDF and attaches that PDF to the entity on the im_purinbill attachment
 * panel. afterExecuteOperationTransaction gathers the distinct numbers, loads the matching
 * sd_weighingbill rows in one query and indexes them by billno. It then hands each entity with a
 * match to processPrintAndAttachment, one at a time. That method prints, gets the attachment map
 * from createAttInfo, uploads it, sets cqhf_isupload and saves the entity.
 */
package cqhf.hzsw.scmc.im.opplugin;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 *     打印生成附件,更新
 * </p>
 */
public class PrtattachOp extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(PrtattachOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both keys must be loaded here: afterExecuteOperationTransaction reads cqhf_textfield6
        // and processPrintAndAttachment writes and saves cqhf_isupload.
        e.getFieldKeys().add("cqhf_textfield6");
        e.getFieldKeys().add("cqhf_isupload");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 获取所有数据实体
        final DynamicObject[] datas = e.getDataEntities();
        // With no entities the method returns before any query, template lookup or print.
        if (datas == null || datas.length == 0) {
            return;
        }

        // 构建有效的称重单号集合
        final Set<String> uniqueWeighBillNos = new HashSet<String>();
        // The set drops null, empty and repeated numbers. For example, entities carrying A, A and
        // B lead to one query for [A, B].
        for (final DynamicObject data : datas) {
            final String weighBillno = data.getString("cqhf_textfield6");
            if (weighBillno != null && !weighBillno.isEmpty()) {
                uniqueWeighBillNos.add(weighBillno);
            }
        }

        // 使用批量查询方式获取所有相关的称重单
        final DynamicObject[] weighBillObjs = BusinessDataServiceHelper.load("sd_weighingbill",
            "id,billno", new QFilter[] {
                 new QFilter("billno", "in", uniqueWeighBillNos.toArray()) });


        // 创建称重单对象缓存
        final Map<String, DynamicObject> weighBillObjCache = new HashMap<String, DynamicObject>();
        // Only id and billno were loaded, which is all processPrintAndAttachment reads. If two
        // weighing bills share a billno, the later one in the result replaces the earlier one in
        // the map.
        for (final DynamicObject weighBillObj : weighBillObjs) {
            final String billno = weighBillObj.getString("billno");
            weighBillObjCache.put(billno, weighBillObj);
        }

        // 按模板编号获取打印模板
        final String tplId = BosPrintServiceHelper.getTplIdByNum("sd_weighingbill_yljsd");

        // 使用可用处理器数量作为线程池核心线程数
        final ExecutorService executor = Executors
            .newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // 获取当前请求上下文
        final RequestContext requestContext = RequestContext.get();

        // 处理每个数据实体
        for (final DynamicObject data : datas) {
            // Entities with no number, or whose number matched no weighing bill, are skipped, so
            // their cqhf_isupload keeps its previous value.
            final String weighBillno = data.getString("cqhf_textfield6");
            if (weighBillno == null || weighBillno.isEmpty()) {
                continue;
            }

            final DynamicObject weighBillObj = weighBillObjCache.get(weighBillno);
            if (weighBillObj == null) {
                continue;
            }

            // Re-applies the request context captured before the loop on the current thread ahead
            // of the print, upload and save calls.
            RequestContext.set(requestContext);
            // Runs synchronously, so entities are handled in array order. An exception from one
            // entity leaves the later entities unprinted.
            processPrintAndAttachment(data, weighBillObj, tplId);

        }

        // 关闭线程池
        executor.shutdown();
    }

    /**
     * Prints the weighing bill with the given template as zh_CN PDF, turns the first resulting
     * attachment detail into an upload map, attaches it to the im_purinbill record whose id is
     * data's id, then sets cqhf_isupload to true and saves data.
     */
    private void processPrintAndAttachment(final DynamicObject data,
        final DynamicObject weighBillObj, final String tplId) {

        // 获取称重单信息
        final Object weighId = weighBillObj.get("id");

        // 构建打印任务
        final PrintWork work = new PrintWork();
        work.setPrintLang("zh_CN");
        work.setExpType("pdf");

        final List<PrintTask> printTasks = new ArrayList<PrintTask>();
        final PrintTask printTask = new PrintTask();

        printTask.setTplId(tplId);
        // The key list holds exactly one id, so the print covers only this weighing bill.
        printTask.setPkIds(new ArrayList<Object>(Arrays.asList(weighId)));
        printTasks.add(printTask);
        printTask.setPrintType("billForm");
        printTask.setFormId("sd_weighingbill");

        work.setTaskList(printTasks);

        // Only the detail at index 0 is used below, and any further details are ignored.
        final PrtAttach prtAttach = BosPrintServiceHelper.doPrint(work);

        // 保存附件信息
        final PrtAttach.AttachDetail attachDetail =
            prtAttach.getAttachDetail().get(0);
        // 创建附件信息
        final Map<String, Object> attInfo = createAttInfo(attachDetail,
            weighBillObj.getString("billno"), data.getString("id"));

        // 上传附件
        AttachmentServiceHelper.upload("im_purinbill", data.getString("id"), "attachmentpanel",
            Collections.singletonList(attInfo));

        // 更新实体中的 cqhf_isupload 字段为 true
        data.set("cqhf_isupload", true);
        // The flag is saved only after upload has returned, so an exception during print or upload
        // leaves it unset.
        SaveServiceHelper.save(new DynamicObject[] {data});

    }

    /**
     * Builds the attachment description that upload receives. createdate and lastModified share
     * one timestamp, and the name is billno followed by the printed file name. The size comes from
     * reading the whole stored file back, uid is derived from the same timestamp, and url is the
     * file path.
     */
    private Map<String, Object> createAttInfo(final PrtAttach.AttachDetail attachDetail,
        final String billno, final String purInBillId) {
        final Map<String, Object> att = new HashMap<String, Object>();
        final long time = getCurrentTimestamp();
        att.put("createdate", time);
        att.put("lastModified", time);
        att.put("status", "success");
        att.put("type", attachDetail.getFileType());

        // For example, billno W001 and file name x.pdf give W001x.pdf.
        att.put("name", billno + attachDetail.getFileName());

        final FileService fs = FileServiceFactory.getAttachmentFileService();
        // The printed file is read back through the attachment file service only to count its
        // bytes. If reading throws IOException, the operation fails and nothing is uploaded.
        try (InputStream in = fs.getInputStream(attachDetail.getFilePath());) {
            final byte[] attBytes = InputStreamToByte(in);
            att.put("size", attBytes.length);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new KDBizException("读取打印文件失败：" + e.getMessage());
        }
        // For example, a time of 1700000000000 gives rc-upload-1700000000000-1.
        att.put("uid", generateUID(time));
        att.put("url", attachDetail.getFilePath());
        return att;
    }

    /**
     * Milliseconds since the epoch, used both for the dates and inside the uid.
     */
    private long getCurrentTimestamp() {
        return new Date().getTime();
    }

    private String generateUID(final long timestamp) {
        // 构造UID字符串
        return "rc-upload-" + timestamp + "-1";
    }

    /**
     * Copies the stream one byte at a time until read returns -1 and returns everything read. An
     * empty stream gives a zero-length array, and the caller's try block closes the input stream.
     */
    public byte[] InputStreamToByte(final InputStream in) throws IOException {
        try (final ByteArrayOutputStream bytestream = new ByteArrayOutputStream();) {

            int ch;
            while ((ch = in.read()) != -1) {
                bytestream.write(ch);
            }
            return bytestream.toByteArray();
        }
    }

}
