package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in: the base of a scheduled task. The scheduler is not rebuilt; a driver runs a task as the scheduler
 * would, with {@code execute(RequestContext.get(), params)}.
 */
public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
