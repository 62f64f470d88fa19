package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * Stand-in host: the one operation pipeline. Bound op plug-ins prepare and add validators; the added and the
 * bound validators run; then before, begin, the operation's own effect, end and after; then the write-back
 * to linked source bills (standin.WriteBack); then the objects are saved (all but on delete), except those that a
 * plug-in or a write-back saved itself after the operation's own effect. A KDBizException from a plug-in fails the
 * operation with its message. The plug-ins bound for every operation run before those bound for the op key; a class
 * bound both ways runs once, at its place among the latter.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult run(String entity, String opKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        RAN.add(entity + "." + opKey + " " + pks(objects));
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = Bindings.create(entity + ".op", AbstractOperationServicePlugIn.class);
        plugins.removeIf(p -> Bindings.list(entity + ".op." + opKey).contains(p.getClass().getName()));
        plugins.addAll(Bindings.create(entity + ".op." + opKey, AbstractOperationServicePlugIn.class));
        long stored = 0;
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.standinInit(EntityMetadataCache.getDataEntityType(entity), opKey, opt, result);
                p.onPreparePropertys(new PreparePropertysEventArgs());
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) p.onAddValidators(validatorArgs);
            List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
            validators.addAll(Bindings.create(entity + ".validator", AbstractValidator.class));
            validators.addAll(Bindings.create(entity + ".validator." + opKey, AbstractValidator.class));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
            for (int i = 0; i < objects.length; i++) extended[i] = new ExtendedDataEntity(objects[i], i);
            for (AbstractValidator v : validators) {
                v.setDataEntities(extended);
                v.setOperateType(opKey);
                v.setEntityKey(entity);
                v.setOption(opt);
                v.validate();
                result.getAllErrorOrValidateInfo().addAll(v.standinErrors());
            }
            if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) b.append(info.getMessage());
                return fail(result, b.toString());
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, objects);
            for (AbstractOperationServicePlugIn p : plugins) p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) return fail(result, before.getCancelMessage());
            for (AbstractOperationServicePlugIn p : plugins) p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, objects));
            effect(entity, opKey, objects);
            stored = Store.saves();
            for (AbstractOperationServicePlugIn p : plugins) p.endOperationTransaction(new EndOperationTransactionArgs(opKey, objects));
            for (AbstractOperationServicePlugIn p : plugins) p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, objects));
            WriteBack.run(entity, opKey, objects);
        } catch (KDBizException e) {
            return fail(result, e.getMessage());
        }
        for (DynamicObject o : objects) {
            if (!"delete".equals(opKey) && !Store.savedAfter(o.getPkValue(), stored)) Store.save(o);
            result.getSuccessPkIds().add(o.getPkValue());
            result.getBillNos().put(o.getPkValue(), o.getString("billno"));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    /**
     * The operation's own effect: save stores, submit/audit/unaudit set billstatus B/C/A (audit also auditdate), delete
     * removes, bizclose sets closestatus B, rowclose sets rowclosestatus B on the rows of billentry that the objects hold.
     */
    private static void effect(String entity, String opKey, DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            switch (opKey) {
                case "save":
                    Store.save(o);
                    break;
                case "submit":
                    o.set("billstatus", "B");
                    break;
                case "audit":
                    o.set("billstatus", "C");
                    o.set("auditdate", new Date());
                    break;
                case "unaudit":
                    o.set("billstatus", "A");
                    break;
                case "delete":
                    Store.delete(entity, o.getPkValue());
                    break;
                case "bizclose":
                    o.set("closestatus", "B");
                    break;
                case "rowclose":
                    for (DynamicObject row : o.getDynamicObjectCollection("billentry")) row.set("rowclosestatus", "B");
                    break;
                default:
                    break;
            }
        }
    }

    private static final List<String> RAN = new ArrayList<>();

    /** The operations run so far, each as "entity.opKey [pk, ...]", for drivers to read (and clear). */
    public static List<String> ran() {
        return RAN;
    }

    private static List<Object> pks(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objects) pks.add(o.getPkValue());
        return pks;
    }
}
