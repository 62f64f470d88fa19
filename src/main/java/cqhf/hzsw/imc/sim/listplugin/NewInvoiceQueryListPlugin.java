/*
 * Prints the invoices selected in the list as one merged PDF when the "cqhf_newelecprint" button
 * is clicked. elecPrint loads the selected sim_vatinvoice records and checks permission and
 * organisation. It then runs checkDownLoadData and the layout-file status checks, and turns each
 * invoice into a string map with putOfdMapData. Next it fetches each invoice's PDF bytes, merges
 * them, uploads the result and opens the address built by getFileUrl. Each check failure shows a
 * notification and stops before any file is fetched; failures during the download request throw
 * KDBizException instead.
 */
package cqhf.hzsw.imc.sim.listplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.constant.EquipmentConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询插件
 */
public class NewInvoiceQueryListPlugin extends AbstractListPlugin {
    /**
     * Used only for merge failures and preview-address failures; the user sees just a localized
     * notice.
     */
    private static final Log logger = LogFactory.getLog(NewInvoiceQueryListPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick handles only this key, so it must be registered here for the button to react.
        this.addItemClickListeners(new String[]{"cqhf_newelecprint"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Any key other than the print button falls to default and does nothing beyond the base
        // handling.
        switch (key) {
            case "cqhf_newelecprint":
                elecPrint(this);

                break;
            default:
                break;
        }
    }

    /**
     * 新预览
     *
     * @param plugin 当前列表插件
     */
    public static void elecPrint(AbstractListPlugin plugin) {
        // Only primary keys come from the selection, so the full sim_vatinvoice records are loaded
        // here for the checks and file fields below.
        BillList billList = (BillList) plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        // checkDownLoadData throws on the first invoice that fails, so this seller-name order
        // decides which invoice the error message names.
        Arrays.sort(objects, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject oldObject, DynamicObject newObject) {
                return oldObject.getString("salername").compareTo(newObject.getString("salername"));
            }
        });
        // Runs before any validation or file access, so a permission failure stops the print
        // first.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
        // Validation errors are shown as a tip and end the print; the selected data is not
        // changed.
        try {
            NewInvoiceQueryListPlugin.checkDownLoadData(objects, ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service", new Object[0]));
        } catch (KDBizException e) {
            plugin.getView().showTipNotification(e.getMessage());
            return;
        }

        // 判断是否不全是pdf
        String noPdfNo = Stream.of(objects).filter(dObject -> "0".equals(dObject.getString("ofdstatus")) && !DeviceHelper.isOfdDevice(dObject.getString("issuesource")))
                .map(dObject -> dObject.getString("invoiceno")).collect(Collectors.joining("、"));
        // noPdfNo joins, with "、", the numbers of invoices whose ofdstatus is "0" and whose issue
        // source is not an OFD device. For example, two such invoices "001" and "002" give
        // "001、002", which is listed in the confirm box, and nothing is printed.
        if (StringUtils.isNotBlank(noPdfNo)) {
            plugin.getView().showConfirm(ResManager.loadKDString("以下发票未生成版式文件，无法进行电票打印，点击发票号码可以生成对应版式文件", "InvoiceQueryControl_49", "imc-sim-service", new Object[0]),
                    noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, (ConfirmCallBackListener) null);
            return;
        }

        // The list keeps seller-name order, so the pages of the merged PDF are grouped by seller.
        List<DynamicObject> sortInvoice = Stream.of(objects).sorted(Comparator.comparing(object -> object.getString("salername"))).collect(Collectors.toList());
        List<Map<String, String>> ofdList = new ArrayList<>(objects.length);
        for (DynamicObject invoiceDynamicObject : sortInvoice) {
            String issueSource = invoiceDynamicObject.getString("issuesource");
            // Stricter than the check above: any status other than "1" stops here, unless the
            // source is an OFD device. For example, a status "2" passes the first check but ends
            // the print at this line.
            if (!"1".equals(invoiceDynamicObject.getString("ofdstatus")) && !DeviceHelper.isOfdDevice(issueSource)) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service", new Object[0]), invoiceDynamicObject.getString("invoiceno")));
                return;
            }
            // The returned map is not needed here; the call itself appends it to ofdList.
            putOfdMapData(ofdList, invoiceDynamicObject);
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Holds one byte array per invoice, in the same order as ofdList, so the merge keeps
        // seller order.
        List<byte[]> list = new ArrayList<>(ofdList.size());

        for (Map<String, String> fileMap : ofdList) {
            // 全电发票从pdf地址读取文件
            if (InvoiceUtils.isAllEInvoice(fileMap.get("invoicetype"))) {
                // For these invoices the stored PDF address is read directly. A value starting
                // with "http" is fetched through the download center; anything else is treated as
                // a path in the attachment file service.
                String pdfFileUrl = fileMap.get("pdffileurl");
                if (StringUtils.isBlank(pdfFileUrl)) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service", new Object[0]), fileMap.get("fileInvoiceNo")));
                    return;
                }
                InputStream inputStream = null;
                try {
                    if (pdfFileUrl.startsWith("http")) {
                        inputStream = DownLoadCenterHelper.getInputStream(pdfFileUrl);
                    } else {
                        inputStream = fileService.getInputStream(pdfFileUrl);
                    }
                    // The whole file is read into memory, because the merge takes byte arrays.
                    list.add(AllEleInvoiceFileHelper.inputStreamToByteArray(inputStream));
                } catch (Exception e) {
                    // One unreadable file aborts the whole print, so no partial PDF is produced;
                    // the finally block still closes the stream and ignores errors from closing.
                    plugin.getView().showErrorNotification(e.getMessage());
                    return;
                } finally {
                    try {
                        if (null != inputStream) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } else {
                // 其他发票通过下载接口获取pdf
                JSONArray jsonArray = DownLoadCenterHelper.getOrderNoJson(fileMap.get("fileOrderNo"));
                // Only the first order entry returned for the order number is used and tagged with
                // the flag; the whole array is sent in the request.
                JSONObject json = (JSONObject) jsonArray.get(0);
                json.put("SimDownloadOnlyPdf", "SimDownloadOnlyPdf");

                MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "SimDownloadPdf", jsonArray);
                // The success code is compared ignoring case. A respData of "3" means a paper
                // invoice with no PDF. A blank respData or a non-success code throws naming the
                // invoice, and these exceptions propagate instead of being shown as notifications.
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    String respData = msgResponse.getRespData();
                    if ("3".equals(respData)) {
                        throw new KDBizException(ResManager.loadKDString("下载失败： 纸质发票不存在PDF文件，依据税局规定，只有电子发票才有PDF板式文件", "InvoiceQueryControl_51", "imc-sim-service", new Object[0]));
                    } else {
                        if (StringUtils.isBlank(respData)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service", new Object[0]), fileMap.get("fileInvoiceNo")));
                        }
                        // On success respData is Base64 text of the PDF; text that is not valid
                        // Base64 makes the decoder throw IllegalArgumentException.
                        byte[] decodeOfdBytes = Base64.getDecoder().decode(respData);
                        list.add(decodeOfdBytes);
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service", new Object[0]), fileMap.get("fileInvoiceNo")));
                }
            }
        }
        byte[] bytes;
        try {
            // A merge failure is logged with its cause, while the user gets only a generic notice.
            bytes = PrintServiceHelper.mergeMultiPdf(list);
        } catch (Exception e) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("合并pdf失败，请检查pdf是否正常", "InvoiceQueryControl_53", "imc-sim-service", new Object[0]));
            logger.error("合并pdf失败，请检查pdf是否正常", e);
            return;
        }
        // The name depends only on the user, e.g. user "user1" gives "user1_preview.pdf", so each
        // print by the same user uses the same file name in the elecInvoicePrint directory.
        String pdfName = RequestContext.get().getUserName() + "_preview.pdf";
        String pdfFileUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("elecInvoicePrint/") + pdfName, pdfName, new ByteArrayInputStream(bytes));

        // A blank address from the upload is treated as failure, and no preview is opened.
        if (StringUtils.isBlank(pdfFileUrl)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("生成打印数据失败", "InvoiceQueryControl_54", "imc-sim-service", new Object[0]));
            return;
        }
        // The stored path is turned into a browser preview address before opening.
        plugin.getView().openUrl(getFileUrl(pdfFileUrl));
    }

    /**
     * 获取附件预览地址
     *
     * @param url 地址
     * @return 返回访问的地址链接
     */
    public static String getFileUrl(String url) {
        // The default address is the platform attachment preview URL plus the CSRF token of the
        // current session as kd_cs_ticket.
        String urlStr = UrlService.getAttachmentPreviewUrl(url) + "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        String previeInvoiceUrl = ImcConfigUtil.getValue("preview_invoice", "url");
        // When the preview_invoice/url setting is present it replaces the default. For example,
        // base B and path p give B/attachment/preview.do?path=/p followed by the same token.
        if (StringUtils.isNotBlank(previeInvoiceUrl)) {
            urlStr = previeInvoiceUrl + "/attachment/preview.do?path=/" + url + "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        }

        try {
            // The parameter loader is called by reflection on a new instance; any Throwable from
            // here on is logged and the address built so far is returned.
            Method method = SystemParamServiceHelper.class.getMethod("loadPublicParametersFromCache", String.class);
            Map<String, Object> params = (Map<String, Object>) method.invoke(SystemParamServiceHelper.class.newInstance(), "bos_fileserverconfig");
            if (params != null) {
                String previewtype = (String) params.get("previewbuttongroup");
                // When previewbuttongroup is set and not "0", the address is requested with the
                // session id as access_token, and the "url" field of the JSON reply becomes the
                // result. If that field is absent, fastjson's getString gives null.
                if (StringUtils.isNotBlank(previewtype) && !"0".equals(previewtype)) {
                    String responseStr = HttpUtil.doGet(urlStr + "&access_token=" + RequestContext.get().getGlobalSessionId(), null, null, null);
                    JSONObject urlJson = JSONObject.parseObject(responseStr);
                    urlStr = urlJson.getString("url");
                }
            }
        } catch (Throwable e) {
            logger.error("获取预览地址失败" + e.getMessage(), e);
        }
        return urlStr;
    }

    /**
     * 将一行的数据放入ofdList
     *
     * @param ofdList              文件信息列表
     * @param invoiceDynamicObject 发票数据
     */
    public static Map<String, String> putOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoiceDynamicObject) {
        // Keys use the names the print loop reads back: "invoicetype", "pdffileurl", "fileOrderNo"
        // and "fileInvoiceNo".
        Map<String, String> ofdMap = new HashMap<>(8);
        ofdMap.put("fileUrl", invoiceDynamicObject.getString("fileurl"));
        ofdMap.put("issueSource", invoiceDynamicObject.getString("issuesource"));
        ofdMap.put("fileOrderNo", invoiceDynamicObject.getString("orderno"));
        ofdMap.put("fileInvoiceNo", invoiceDynamicObject.getString("invoiceno"));
        // ofd设备或全电发票标记为OFD，其他为PDF
        if (EquipmentConstant.isOfdDevice(invoiceDynamicObject.getString("issuesource")) || InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
            ofdMap.put("fileType", "OFD");
        } else {
            ofdMap.put("fileType", "PDF");
        }
        ofdMap.put("pdffileurl", invoiceDynamicObject.getString("pdffileurl"));
        ofdMap.put("invoicetype", invoiceDynamicObject.getString("invoicetype"));
        // The org reference is stored as its long id in text form.
        ofdMap.put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"))));
        ofdMap.put("buyername", invoiceDynamicObject.getString("buyername"));
        // Rounded half up to two places as plain text, e.g. 12.345 becomes "12.35" and 100 becomes
        // "100.00".
        ofdMap.put("invoiceamount", invoiceDynamicObject.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // The issue time is formatted as a 14-digit year-to-second string with no separators.
        ofdMap.put("issuetime", DateUtils.format(invoiceDynamicObject.getDate("issuetime"), "yyyyMMddHHmmss"));
        ofdList.add(ofdMap);
        return ofdMap;
    }


    /**
     * 对选中发票数据校验是否可以进行下载的操作
     *
     * @param objects  下载的发票数据
     * @param logTitle 操作的具体描述
     */
    public static Set<String> checkDownLoadData(DynamicObject[] objects, String logTitle) {
        // Elec-print rules apply only when logTitle equals the same localized "电票打印" string that
        // elecPrint passes in.
        boolean isElecPrint = ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service", new Object[0]).equals(logTitle);
        // Collects "0" for invoices that satisfy isEtcInvoice and "1" for all others; an empty
        // input returns an empty set without errors.
        Set<String> typeSet = Sets.newHashSetWithExpectedSize(4);
        for (DynamicObject obj : objects) {
            String invType = obj.getString("invoicetype");
            if (InvoiceUtils.isEtcInvoice(invType)) {
                typeSet.add("0");
            } else {
                typeSet.add("1");
            }
            String invoiceCode = obj.getString("invoicecode");
            String invoiceNo = obj.getString("invoiceno");
            // An invoice without an order number is rejected first, since the PDF download works
            // by order number.
            if (StringUtils.isBlank(obj.getString("orderno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s的发票没有流水号不支持%3$s", "InvoiceQueryControl_43", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo, logTitle));
            }
            // Excel导入发票数据
            String buyerType = obj.getString("buyertype");
            // Buyer types "8", "9" and "10" are each rejected, with their own message.
            if ("8".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为excel导入的发票，不支持%3$s", "InvoiceQueryControl_44", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo, logTitle));
            }
            // 进项下载
            if ("9".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为进项下载的发票，不支持%3$s", "InvoiceQueryControl_45", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo, logTitle));
            }
            // AWS同步的发票
            if ("10".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为AWS同步的发票，不支持%3$s", "InvoiceQueryControl_46", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo, logTitle));
            }
            // In elec-print mode every invoice must satisfy isEtcInvoice, so a set returned in
            // this mode can only hold "0".
            if (isElecPrint) {
                if (!InvoiceUtils.isEtcInvoice(obj.getString("invoicetype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s非电票不能电票打印", "InvoiceQueryControl_47", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo));
                }
            }
        }
        // Other operations reject a mix of both kinds; for example, one "0" invoice and one "1"
        // invoice give a set of size 2, and the call throws.
        if (!isElecPrint && typeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选择数据中包含了纸质发票和电子发票，请重新选择", "InvoiceQueryControl_48", "imc-sim-service", new Object[0]));
        }
        return typeSet;
    }


}
