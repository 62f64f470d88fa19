package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in: the base of bill form plug-ins; the same events as any form plug-in. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
