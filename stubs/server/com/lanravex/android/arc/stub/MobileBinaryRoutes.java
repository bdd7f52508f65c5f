/*
 * Web stand-in routes for the app binaries: getMobileBinary.do answers from the published versions
 * this class holds and the request's parameters, and the download path serves the stored files.
 */
package com.lanravex.android.arc.stub;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobileBinaryRoutes {

    /** Published main app version code; the app updates when this is newer than its own. */
    public volatile int mainVersionCode = 100;
    /** Core module version ("vd" of coreBean), or null when none is published. */
    public volatile String coreVersion;
    /** File name of the published core module, kept under "manufacturers/fileName" in files. */
    public volatile String coreFileName = "arc_core.apk";
    /** Device models the server does not support. */
    public final java.util.Set<String> unsupportedModels = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /** Files under /download/mobile_binary/android/, by "type/fileName". */
    public final Map<String, byte[]> files = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    MobileBinaryRoutes(WebStandIn web) {
        web.route("/external/getMobileBinary.do", request -> {
            JSONObject json = new JSONObject();
            if (request.param("os") == null || request.param("model") == null) {
                return WebStandIn.Reply.json(json.put("result", "failed"));
            }
            if (unsupportedModels.contains(request.param("deviceModel"))) {
                return WebStandIn.Reply.json(json.put("result", "notSupportManufacturers"));
            }
            json.put("result", "success");
            json.put("mainBean", new JSONObject().put("appVersionCode", mainVersionCode));
            byte[] core = files.get(request.param("manufacturers") + "/" + coreFileName);
            json.put("coreBean", coreVersion == null ? JSONObject.NULL : new JSONObject().put("vd", coreVersion)
                    .put("fileName", coreFileName).put("manufacturers", request.param("manufacturers"))
                    .put("md5", core == null ? JSONObject.NULL : md5(core)));
            return WebStandIn.Reply.json(json);
        });
        web.route("/download/mobile_binary/android/*", request -> {
            byte[] file = files.get(request.path.substring("/download/mobile_binary/android/".length()));
            return file == null ? null : new WebStandIn.Reply("application/vnd.android.package-archive", file);
        });
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
