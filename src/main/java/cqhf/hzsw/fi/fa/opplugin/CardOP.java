/*
 * Copies attachments from a physical asset card onto its linked financial card after the
 * operation's transaction. onPreparePropertys adds realcard to the loaded fields so the link is
 * available afterwards. For each financial card, physical-card attachments already present on it,
 * matched by relativeUrl, are dropped. Each remaining file is streamed into the temporary file
 * cache. The resulting descriptors are saved as temporary attachments of the financial card's
 * attachmentpanel.
 */
package cqhf.hzsw.fi.fa.opplugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class CardOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds realcard to the loaded fields so the linked physical card can be read in
        // afterExecuteOperationTransaction.
        e.getFieldKeys().add("realcard");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length <= 0) {
            return;
        }
        for (DynamicObject data : datas) {
            DynamicObject realcard = data.getDynamicObject("realcard");
            if (realcard == null) {
                continue;
            }
            //财务卡片附件，用于对比实物卡片带来的附件不重复带
            List<Map<String, Object>> finAttachments = AttachmentServiceHelper.getAttachments("fa_card_fin", data.getLong("id"), "attachmentpanel");
            // Attachments are compared by relativeUrl only; a file whose url already appears on
            // the financial card is not copied again.
            Set<String> finAttUrls = finAttachments.stream().map(attachment -> (String) attachment.get("relativeUrl")).collect(Collectors.toSet());
            //实物卡片上的附件
            List<Map<String, Object>> realAttachments = AttachmentServiceHelper.getAttachments("fa_card_real", realcard.getLong("id"), "attachmentpanel");
            //过滤出没被带过来的附件，这里是这样，如果某个实物卡片的附件已经带过来了，那么这个时候实物卡片直接新增附件，这个时候反写附件保存的时候会执行该操作全量更新财务卡片附件表数据，也就是说，这个时候原先已经带过来的附件会回到实物卡片去（我也不知bos能不能控制根据不同卡片更新对应的附件数据） 所以这里需要把已带过来的附件过滤掉
            List<Map<String, Object>> newAttachments = realAttachments.stream().filter(attachment -> !finAttUrls.contains(attachment.get("relativeUrl"))).collect(Collectors.toList());
            // Cards whose physical attachments are all already present are skipped.
            if (newAttachments.isEmpty()) {
                continue;
            }
            //将该实物卡片下的没被带过来的附件批量设置为临时文件bos view层面所能看到的附件nb数据结构
            List<Map<String, Object>> newAttachmentList = new ArrayList<>(newAttachments.size());
            for (Map<String, Object> attachment : newAttachments) {
                Map<String, Object> newAttachment = new HashMap<>(16);
                String url = (String) attachment.get("relativeUrl");
                String name = (String) attachment.get("name");
                // 从附件文件服务获取 InputStream
                String saveUrl;
                // The copy is kept in the temp cache for 2 * 60 * 60 = 7200 seconds, that is two
                // hours, and its full url replaces the original relative one.
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                    // 先把文件转存到临时存儲空间
                    saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new BufferedInputStream(inputStream), 2 * 60 * 60);
                } catch (IOException ex) {
                    // A read failure escapes as an unchecked exception and stops the loop, so
                    // later cards are not processed.
                    throw new UncheckedIOException(ex);
                }
                newAttachment.put("url", saveUrl);
                // uid has the form rc-upload-<current millis>-<0..99>, the random suffix coming
                // from nextInt(100).
                newAttachment.put("uid", "rc-upload-" + System.currentTimeMillis() + '-' + new SecureRandom().nextInt(100));
                newAttachment.put("name", name);
                newAttachment.put("size", attachment.get("size"));
                newAttachment.put("status", attachment.get("status"));
                newAttachment.put("entityNum", "fa_card_fin");
                // entityNum and billPkId point the descriptor at this financial card, not at the
                // physical card the file came from.
                newAttachment.put("billPkId", data.getString("id"));
                newAttachment.put("lastModified", new Date().getTime());
                newAttachment.put("client", null);
                newAttachmentList.add(newAttachment);
            }
            //设置为其临时数据
            if (newAttachmentList.size() > 0) {
                Map<String, Object> attachemnts = new HashMap<>();
                attachemnts.put("attachmentpanel", newAttachmentList);
                // Saved under the attachmentpanel key, the same panel read at the start of the
                // loop.
                AttachmentServiceHelper.saveTempAttachments("fa_card_fin", data.getLong("id"), "fi", attachemnts);
            }
        }
    }
}
