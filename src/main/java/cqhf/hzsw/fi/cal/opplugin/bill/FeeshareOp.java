/*
 * Writes voucher numbers back to bills in the cal database route. When vouchers are created, it
 * stores each voucher number in column fk_cqhf_voucherbillno of the bill's main table, and when
 * they are deleted it blanks that column. The table name comes from the bill entity's alias, and
 * each update matches its row by fid equal to the bill id. Updates go through DB.executeBatch in
 * chunks of at most 10,000 rows, plus one final partial chunk.
 */
package cqhf.hzsw.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FeeshareOp extends AbstractDapWriteBackImpl {
    public static final Log log = LogFactory.getLog(FeeshareOp.class);
	
	/**
	 * A database column name rather than an entity property; it is concatenated straight into the
	 * UPDATE statements.
	 */
	public final static String voucherNoFile = "fk_cqhf_voucherbillno";//单据包含的凭证号码分录字段名
    @Override
    protected DBRoute getDBRoute() {
        // The route every batch update in writeBack is sent to.
        return DBRoute.of("cal");
    }
    @Override
    protected String getVchStatusField() {
        return "t_cal_feerecord";// 单据上凭证状态字段
    }

    @Override
    protected Object getVchEnableStatus() {
        return true;// 生成凭证后字段更新值
    }
    
    @Override
    protected Object getVchDisableStatus() {
    	return false;// 反审核删除凭证后凭证状态更新值
    }
    @Override
	public void writeBack(VoucherOperation operation,String billEntityNumber, Map<Long, Voucher> billToVch) {
        // The alias of this entity type is the table named in the UPDATE statements.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        Set<Long> keySet = billToVch.keySet();
        log.info("AbstractDapWriteBackImpl#keySet:" + keySet);
        if (VoucherOperation.Create.equals(operation)) {
        	log.info("AbstractDapWriteBackImpl#开始执行生成凭证反写:" + operation);
            Object vchStatusField = getVchEnableStatus();
            List<Object[]> params = new ArrayList<Object[]>();
            for (Long billId : keySet) {
            	 log.info("AbstractDapWriteBackImpl#生成凭证的单据ID："+billId);
                Voucher voucher = billToVch.get(billId);
                String voucherNo = voucher.getVoucherNo();
                Object[] param = new Object[] { 
                		voucherNo,
                		billId};
                params.add(param);
                // Flushes and clears the batch at 10,000 rows, so 25,000 bills give two batches
                // inside the loop and a final batch of 5,000 below.
                if (params.size() >= 10000) {
                	log.info("AbstractDapWriteBackImpl#开始执行生成凭证反写SQL");
                	log.info("AbstractDapWriteBackImpl#mt.getAlias()"+mt.getAlias());
                	log.info("AbstractDapWriteBackImpl#mt.getVchStatusField()"+getVchStatusField());
                    DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set  "
                            + voucherNoFile + " = ? where fid = ?",
                            params);
                    log.info("AbstractDapWriteBackImpl#结束执行生成凭证反写SQL");
                    params.clear();
                }
            }
            
            log.info("AbstractDapWriteBackImpl#最后#开始执行生成凭证反写SQL");
            log.info("AbstractDapWriteBackImpl#最后#mt.getAlias()"+mt.getAlias());
        	log.info("AbstractDapWriteBackImpl#最后#mt.getVchStatusField()"+getVchStatusField());
            // Sends the remaining rows; skipped when there were no bills or the count was an exact
            // multiple of 10,000.
            if (params.size() > 0) {
                DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set  "
                        + voucherNoFile + " = ? where fid = ?",
                        params);
            }
            log.info("AbstractDapWriteBackImpl#最后#结束执行生成凭证反写SQL");
        }else if(VoucherOperation.Delete.equals(operation)){
        	log.info("AbstractDapWriteBackImpl#开始执行删除凭证反写:" + operation);
        	 Object vchDisableStatus = getVchDisableStatus();
        	 List<Object[]> params = new ArrayList<Object[]>();
        	 for (Long billId : keySet) {
        		 log.info("AbstractDapWriteBackImpl#删除凭证的单据ID："+billId);
                 // Parameters follow the order of the two placeholders: an empty voucher number,
                 // then the bill id.
                 Object[] param = new Object[] { 
                		 "",
                		 billId
                	    };  
                 params.add(param);
                 if (params.size() >= 10000) {
                	 log.info("AbstractDapWriteBackImpl#开始执行删除凭证反写SQL");
                     log.info("AbstractDapWriteBackImpl#mt.getAlias()"+mt.getAlias());
                     log.info("AbstractDapWriteBackImpl#mt.getVchStatusField()"+getVchStatusField());
                     DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set  "
                             + voucherNoFile + " = ? where fid = ?",
                             params);
                     // Cleared after each flush so no row is sent twice.
                     params.clear();
                     log.info("AbstractDapWriteBackImpl#结束执行删除凭证反写SQL");
                 }
              }
        	  log.info("AbstractDapWriteBackImpl#最后#开始执行删除凭证反写SQL");
              log.info("AbstractDapWriteBackImpl#最后#mt.getAlias()"+mt.getAlias());
     		 log.info("AbstractDapWriteBackImpl#最后#mt.getVchStatusField()"+getVchStatusField());
              // The same final flush as in the create branch, for the rows left after the last
              // full batch.
              if (params.size() > 0) {
                  DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set  "
                          + voucherNoFile + " = ? where fid = ?",
                          params);
              }
              log.info("AbstractDapWriteBackImpl#最后#结束执行删除凭证反写SQL");
        }
	}
	
}
