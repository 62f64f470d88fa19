/*
 * Checks on submit that each non-cash entry of a voucher names the same customer or supplier in
 * its dimension group as in its cash-flow dimension group. The check runs only when the voucher
 * mixes cash-class and non-cash entries. Each dimension group is resolved through a gl_assist_bd
 * lookup to a type and a value id. The value id is then loaded as a customer or supplier and the
 * two records' numbers are compared. All mismatched line numbers are gathered into one error on
 * the voucher.
 */
package cqhf.hzsw.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // The operation type is checked inside the loop, so any operation other than submit
            // adds no errors for any voucher.
            if ("submit".equals(this.getOperateType())){
                List<String> iscashList = new ArrayList<>();
                List<String> noiscashList = new ArrayList<>();
                List<String> messageList = new ArrayList<>();
                // The message text is appended for each mismatched line and never reset within a
                // voucher, so it ends up holding every mismatch of that voucher.
                String message = "";
                //获取凭证数据
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                //分录数据
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entries");
                // The first pass only sorts line numbers into cash-class and non-cash lists; their
                // sizes decide whether the comparison pass runs.
                for (DynamicObject entry:entries){
                    String seq = entry.getString("seq");//行号
                    DynamicObject account = entry. getDynamicObject ("account");//科目
                    boolean iscash = account.getBoolean("iscash");//是否现金
                    boolean isbank = account.getBoolean("isbank");//是否银行
                    boolean iscashequivalent = account.getBoolean("iscashequivalent");//是否货币等价物
                    // An account counts as cash-class if any of the three flags is set, for
                    // example a bank account with only isbank true.
                    boolean isAnyTrue = iscash || isbank || iscashequivalent;//科目属性任一为true
                    if(isAnyTrue == true){//现金类科目
                        iscashList.add(seq);
                    } else {
                        noiscashList.add(seq);
                    }
                }
                if(iscashList.size() >0 && noiscashList.size() > 0){
                    //逐行比对非现金类科目的核算维度与现金流量核算维度
                    for (DynamicObject entry:entries){
                        String seq = entry.getString("seq");//行号
                        DynamicObject account = entry. getDynamicObject ("account");//科目
                        boolean iscash = account.getBoolean("iscash");//是否现金
                        boolean isbank = account.getBoolean("isbank");//是否银行
                        boolean iscashequivalent = account.getBoolean("iscashequivalent");//是否货币等价物
                        boolean isAnyTrue = iscash || isbank || iscashequivalent;//科目属性任一为true
                        if(isAnyTrue == false){//非现金类科目
                            DynamicObject assgrp = entry.getDynamicObject("assgrp");//核算维度
                            DynamicObject maincfObj = entry.getDynamicObject("maincfassgrp");//现金流量核算维度
                            if(assgrp != null){
                                // The lookup key is the group's id field here, but its primary key
                                // value for the cash-flow group below.
                                QFilter assgrpfilter = new QFilter("hg","=",assgrp.getLong("id"));//获取核算维度id
                                // queryOne gives one row for the group; if no row matches, the
                                // line is skipped without error.
                                DynamicObject assgrpflexAuxPropValue = QueryServiceHelper.queryOne("gl_assist_bd", "hg,asstype,assval", assgrpfilter.toArray());
                                if(assgrpflexAuxPropValue != null){
                                    String assgrpAsstype = assgrpflexAuxPropValue.getString("asstype");//维度类型
                                    long assgrpAssval = assgrpflexAuxPropValue.getLong("assval");//维度值id
                                    // Only the two types mapped to customer and supplier are
                                    // compared; a line with any other dimension type passes
                                    // unchecked.
                                    if ("f0001".equals(assgrpAsstype) || "f000005".equals(assgrpAsstype)) {
                                        String metatype = "";
                                        if("f0001".equals(assgrpAsstype)){//维度为客户
                                            metatype = "bd_customer";
                                        } else {
                                            metatype = "bd_supplier";
                                        }
                                        // The value id is loaded as a customer or supplier record
                                        // according to the type just read.
                                        DynamicObject assgrpObject = BusinessDataServiceHelper.loadSingle(assgrpAssval, metatype);
                                        if(maincfObj != null){
                                            QFilter maincffilter = new QFilter("hg","=",maincfObj.getPkValue());//获取现金流量核算维度维表id
                                            DynamicObject maincFlexAuxPropValue = QueryServiceHelper.queryOne("gl_assist_bd", "hg,asstype,assval", maincffilter.toArray());
                                            if(maincFlexAuxPropValue != null){
                                                String maincAsstype = maincFlexAuxPropValue.getString("asstype");//维度类型
                                                long maincAssval = maincFlexAuxPropValue.getLong("assval");//维度值id
                                                // The two groups may resolve to different types, for
                                                // example customer against supplier, since only the
                                                // numbers are compared.
                                                if ("f0001".equals(maincAsstype) || "f000005".equals(maincAsstype)) {
                                                    String maincMetatype = "";
                                                    if("f0001".equals(maincAsstype)){//维度为客户
                                                        maincMetatype = "bd_customer";
                                                    } else {
                                                        maincMetatype = "bd_supplier";
                                                    }
                                                    DynamicObject maincObject = BusinessDataServiceHelper.loadSingle(maincAssval, maincMetatype);
                                                    // If either record fails to load, the line is not
                                                    // flagged.
                                                    if(maincObject != null && assgrpObject != null){
                                                        String maincNumber = maincObject.getString("number");
                                                        String assgrpNumber = assgrpObject.getString("number");
                                                        // Lines are matched by the records' number field,
                                                        // not by their ids.
                                                        if(!maincNumber.equals(assgrpNumber)){
                                                            message += "第" + seq + "行核算维度不等于现金流量核算维度，请检查！！\r\n";
                                                            messageList.add(message);
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // One error carries the accumulated text for all mismatched lines of this voucher.
                if(messageList.size() > 0){
                    this.addErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }
}
