/*
 * After the operation's transaction, prints the sd_weighingbill referenced by each entity's
 * cqhf_gbdh with the cpgbd template. The PDF is attached to that entity on the im_saloutbill
 * attachment panel. afterExecuteOperationTransaction collects distinct numbers, loads the weighing
 * bills in a single query and indexes them by billno. processPrintAndAttachment then handles each
 * matched entity in turn: it prints, builds the upload map with createAttInfo, uploads, sets
 * cqhf_isupload and saves.
 */
package cqhf.hzsw.scmc.im.opplugin;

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
public class SalePrtattachOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // cqhf_gbdh is read to find the weighing bill, and cqhf_isupload is written and saved
        // after upload, so both must be loaded.
        e.getFieldKeys().add("cqhf_gbdh");
        e.getFieldKeys().add("cqhf_isupload");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 获取所有数据实体
        final DynamicObject[] datas = e.getDataEntities();
        // An empty operation ends here, before any query or print.
        if (datas == null || datas.length == 0) {
            return;
        }

        // 构建有效的称重单号集合
        final Set<String> uniqueWeighBillNos = new HashSet<String>();
        // Blank or missing numbers are left out and repeats collapse. For example, X, X and Y
        // become one query for [X, Y].
        for (final DynamicObject data : datas) {
            final String weighBillno = data.getString("cqhf_gbdh");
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
        // Keyed by billno. When billnos repeat in the result, the last bill read wins.
        for (final DynamicObject weighBillObj : weighBillObjs) {
            final String billno = weighBillObj.getString("billno");
            weighBillObjCache.put(billno, weighBillObj);
        }

        // 按模板编号获取打印模板
        final String tplId = BosPrintServiceHelper.getTplIdByNum("sd_weighingbill_cpgbd");

        // 使用可用处理器数量作为线程池核心线程数
        final ExecutorService executor = Executors
            .newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // 获取当前请求上下文
        final RequestContext requestContext = RequestContext.get();

        // 处理每个数据实体
        for (final DynamicObject data : datas) {
            // Entities lacking a number or a matching weighing bill are passed over and keep their
            // current cqhf_isupload.
            final String weighBillno = data.getString("cqhf_gbdh");
            if (weighBillno == null || weighBillno.isEmpty()) {
                continue;
            }

            final DynamicObject weighBillObj = weighBillObjCache.get(weighBillno);
            if (weighBillObj == null) {
                continue;
            }

            // Re-applies the request context taken before the loop, on this thread, before the
            // calls that print, upload and save.
            RequestContext.set(requestContext);
            // Called directly on this thread in array order. If it throws, the entities after it
            // are not processed.
            processPrintAndAttachment(data, weighBillObj, tplId);


        }

        // 关闭线程池
        executor.shutdown();
    }

    /**
     * Prints one weighing bill to PDF in zh_CN using tplId and takes the first attachment detail.
     * It uploads that detail's map to the im_saloutbill record with data's id, then stores true in
     * cqhf_isupload and saves data.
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
        // A single-id key list limits the print to this one weighing bill.
        printTask.setPkIds(new ArrayList<Object>(Arrays.asList(weighId)));
        printTasks.add(printTask);
        printTask.setPrintType("billForm");
        printTask.setFormId("sd_weighingbill");

        work.setTaskList(printTasks);

        // Only element 0 of the returned attachment details is read below.
        final PrtAttach prtAttach = BosPrintServiceHelper.doPrint(work);

        // 保存附件信息
        final PrtAttach.AttachDetail attachDetail =
            prtAttach.getAttachDetail().get(0);
        // 创建附件信息
        final Map<String, Object> attInfo = createAttInfo(attachDetail,
            weighBillObj.getString("billno"), data.getString("id"));

        // 上传附件
        AttachmentServiceHelper.upload("im_saloutbill", data.getString("id"), "attachmentpanel",
            Collections.singletonList(attInfo));

        // 更新实体中的 cqhf_isupload 字段为 true
        data.set("cqhf_isupload", true);
        // Runs only if print and upload returned normally, so the flag marks entities whose upload
        // call completed.
        SaveServiceHelper.save(new DynamicObject[] { data });

    }

    /**
     * Returns the map passed to upload. Both date keys hold the same timestamp, and the name is
     * billno prefixed to the print file name. The size is the byte count of the stored file, uid
     * embeds the timestamp, and url repeats the file path.
     */
    private Map<String, Object> createAttInfo(final PrtAttach.AttachDetail attachDetail,
        final String billno, final String salOutBillId) {
        final Map<String, Object> att = new HashMap<String, Object>();
        final long time = getCurrentTimestamp();
        att.put("createdate", time);
        att.put("lastModified", time);
        att.put("status", "success");
        att.put("type", attachDetail.getFileType());

        // For example, billno G12 and file name a.pdf give G12a.pdf.
        att.put("name", billno + attachDetail.getFileName());

        final FileService fs = FileServiceFactory.getAttachmentFileService();
        // Reads the stored print output in full just to measure it, and the stream closes when the
        // block ends. On IOException the operation fails and nothing is uploaded.
        try (InputStream in = fs.getInputStream(attachDetail.getFilePath());) {
            final byte[] attBytes = InputStreamToByte(in);
            att.put("size", attBytes.length);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new KDBizException("读取打印文件失败：" + e.getMessage());
        }
        // For example, 1700000000000 produces rc-upload-1700000000000-1.
        att.put("uid", generateUID(time));
        att.put("url", attachDetail.getFilePath());
        return att;
    }

    /**
     * Current time in epoch milliseconds, shared by the dates and the uid.
     */
    private long getCurrentTimestamp() {
        return new Date().getTime();
    }

    private String generateUID(final long timestamp) {
        // 构造UID字符串
        return "rc-upload-" + timestamp + "-1";
    }

    /**
     * Reads single bytes until -1 and returns them all. It returns an empty array for an empty
     * stream and leaves closing the input stream to the caller.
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
