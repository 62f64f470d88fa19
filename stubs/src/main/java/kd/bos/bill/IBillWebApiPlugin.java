package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** Stand-in: a custom web API; the stand-in host (standin.WebApiServer) serves it over HTTP. */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
