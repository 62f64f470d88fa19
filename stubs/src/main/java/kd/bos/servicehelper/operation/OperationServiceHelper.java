package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

/** Stand-in: runs an operation through the pipeline, on objects or on the stored objects with these ids. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.run(entity, opKey, objects, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.find(entity, pk);
            if (o != null) objects.add(o);
        }
        return Operations.run(entity, opKey, objects.toArray(new DynamicObject[0]), option);
    }
}
