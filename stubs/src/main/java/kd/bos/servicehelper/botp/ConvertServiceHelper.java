package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import standin.Convert;

/** Stand-in: pushes bills through the stand-in's conversion (standin.Convert); pushAndSave also saves and links the targets. */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args, false);
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return Convert.push(args, true);
    }
}
