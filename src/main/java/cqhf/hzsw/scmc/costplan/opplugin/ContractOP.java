/*
 * Operation plugin for contracts that loads the cost plan collection and the procurement type
 * field, then attaches ContractValidator, which reads both.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ContractOP extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
	 	super.onPreparePropertys(e);
	 	
	 	e.getFieldKeys().add("cqhf_costplan");
	 	e.getFieldKeys().add("cqhf_assistantfield1");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ContractValidator());
	
	}
}
