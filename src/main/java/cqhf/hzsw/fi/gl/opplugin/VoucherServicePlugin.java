/*
 * Declares the extra voucher fields the operation must load and attaches the validator that checks
 * them on submit. Without these field keys the entry line number, account and both dimension
 * groups would not be loaded for the validator.
 */
package cqhf.hzsw.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class VoucherServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys cover the entry collection and the entry fields that the validator reads: line
        // number, account, dimension group and cash-flow dimension group.
        e.getFieldKeys().add("entries");//分录
        e.getFieldKeys().add("seq");//行号
        e.getFieldKeys().add("account");//科目
        e.getFieldKeys().add("assgrp");//核算维度
        e.getFieldKeys().add("maincfassgrp");//现金流量核算维度
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A fresh validator is registered each time the operation assembles its validators.
        e.addValidator(new VoucherValidator());
    }
}
