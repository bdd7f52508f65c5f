/*
 * Web stand-in routes for the app locker list: lockerDefaultLoad.do answers the default entries this
 * class holds, and lockerTransferUpload.do parses the multipart body it receives, checks its cp code
 * and keeps the uploaded file by cp code.
 */
package com.lanravex.android.arc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockerRoutes {

    /** Default entries: {seq, packageLabel, intentAction, intentUri, intentCategory ("a|b")}. */
    public final List<String[]> defaults = Collections.synchronizedList(new ArrayList<>());
    /** Company codes the server knows. */
    public final Set<String> cpCodes = Collections.synchronizedSet(new HashSet<>(Collections.singleton("nspro")));
    /** Uploaded files by cp code. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<>());

    LockerRoutes(WebStandIn web) {
        defaults.add(new String[] {"1", "Dialer", "android.intent.action.DIAL", "", ""});
        web.route("/external/lockerDefaultLoad.do", request -> {
            JSONArray array = new JSONArray();
            synchronized (defaults) {
                for (String[] d : defaults) {
                    array.put(new JSONObject().put("seq", Long.parseLong(d[0])).put("packageLabel", d[1])
                            .put("intentAction", d[2]).put("intentUri", d[3]).put("intentCategory", d[4]));
                }
            }
            return WebStandIn.Reply.json(new JSONObject().put("result", "success").put("lockerDefaultJsonArray", array));
        });
        web.route("/external/lockerTransferUpload.do", request -> {
            String type = request.contentType == null ? "" : request.contentType;
            int at = type.indexOf("boundary=");
            if (!type.startsWith("multipart/form-data") || at < 0) {
                return result("isNotMultipartRequest");
            }
            Map<String, byte[]> parts = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
            parseMultipart(request.body, boundary, parts, fileNames);
            byte[] cpCode = parts.get("cpCode");
            if (cpCode == null || !cpCodes.contains(new String(cpCode, StandardCharsets.UTF_8))) {
                return result("invalidCpCode");
            }
            if (!fileNames.containsKey("file")) {
                return result("fileNotFound");
            }
            uploads.put(new String(cpCode, StandardCharsets.UTF_8), parts.get("file"));
            return result("success");
        });
    }

    private static WebStandIn.Reply result(String result) throws Exception {
        return WebStandIn.Reply.json(new JSONObject().put("result", result));
    }

    /** Splits a multipart/form-data body into its parts by the form field name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
