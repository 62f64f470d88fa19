/*
 * Declares an operation service plugin with no members, so it has only the behaviour it inherits
 * from its base class.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class PurContractBizcloseServicePlugin extends AbstractOperationServicePlugIn {
	
}
