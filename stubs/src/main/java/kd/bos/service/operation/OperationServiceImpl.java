package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

/** Stand-in: runs an operation on objects of one entity through the pipeline. */
public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objects, OperateOption option) {
        String entity = objects.length == 0 ? "" : objects[0].getDataEntityType().getMainEntityName();
        return Operations.run(entity, opKey, objects, option);
    }
}
