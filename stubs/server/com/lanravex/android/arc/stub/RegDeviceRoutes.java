/*
 * Web stand-in routes for device registration: getDeviceInfo.do and regDevice.do answer from the
 * devices this class registered and its cp codes (groups, user ids, device limit);
 * regDeviceGroupTree.do is the group picker page, which calls the app's "bridge" interface.
 * regDevice.do refuses with invalidAspSolutionLicense unless a test sets web.licenseValid.
 */
package com.lanravex.android.arc.stub;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RegDeviceRoutes {

    /** A cp code's data. */
    public static class Cp {
        public final Map<Long, String> groups = new LinkedHashMap<>();
        public final Set<String> userIds = Collections.synchronizedSet(new java.util.HashSet<>());
        public int maxDevices = 10;
        public boolean regDeviceEnabled = true;
    }

    public final Map<String, Cp> cps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Registered devices by device id: cpCode, name, groupSeq, groupName, userId, regDate, token. */
    public final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile boolean deviceNoticeEnabled = true;

    RegDeviceRoutes(WebStandIn web) {
        Cp cp = new Cp();
        cp.groups.put(1L, "Head office");
        cp.groups.put(2L, "Branch");
        cp.userIds.add("user01");
        cps.put("cp01", cp);

        web.route("/external/regdevice/getDeviceInfo.do", request -> {
            JSONObject device = request.param("deviceId") == null ? null : devices.get(request.param("deviceId"));
            JSONObject json = new JSONObject().put("deviceNoticeEnabled", deviceNoticeEnabled);
            if (device == null) return WebStandIn.Reply.json(json.put("result", "empty"));
            JSONObject data = new JSONObject(device.toString());
            data.remove("token");
            return WebStandIn.Reply.json(json.put("result", "success").put("data", data));
        });
        web.route("/external/regdevice/regDevice.do", request -> WebStandIn.Reply.json(register(web, request)));
        web.route("/external/regdevice/regDeviceGroupTree.do", request -> {
            Cp c = cps.get(request.param("cpCode"));
            StringBuilder html = new StringBuilder("<html><body><ul>");
            if (c != null) {
                for (Map.Entry<Long, String> g : c.groups.entrySet()) {
                    html.append("<li><a href='#' data-seq='").append(g.getKey()).append("' onclick='active=this'>")
                            .append(g.getValue()).append("</a></li>");
                }
            }
            html.append("</ul><button onclick='bridge.close()'>Close</button><script>var active=null;")
                    .append("function getActivateNode(){if(active==null){alert('Select a group');return;}")
                    .append("bridge.selectedKey(active.getAttribute('data-seq'),active.textContent);}</script></body></html>");
            return WebStandIn.Reply.html(html.toString());
        });
    }

    private JSONObject register(WebStandIn web, WebStandIn.Request request) throws Exception {
        JSONObject json = new JSONObject();
        String deviceId = request.param("deviceId");
        String type = request.param("type");
        Cp cp = cps.get(request.param("cpCode"));
        if (deviceId == null || deviceId.isEmpty() || type == null) return json.put("result", "failed");
        if (cp == null) return json.put("result", "invalidCpCode");
        if (!web.licenseValid) return json.put("result", "invalidAspSolutionLicense").put("flags", 1);
        if (!cp.regDeviceEnabled) return json.put("result", "regDeviceDisabled");
        JSONObject device = devices.get(deviceId);
        if (device != null && !device.getString("cpCode").equals(request.param("cpCode"))) {
            return json.put("result", "invalidCpCode");
        }
        if (type.equals("delete")) {
            if (devices.remove(deviceId) == null) return json.put("result", "failed");
            return json.put("result", "success").put("type", "delete");
        }
        Long groupSeq = request.param("groupSeq") == null || request.param("groupSeq").isEmpty()
                ? null : Long.valueOf(request.param("groupSeq"));
        if (groupSeq != null && !cp.groups.containsKey(groupSeq)) return json.put("result", "invalidGroupSeq");
        String userId = request.param("userId");
        if (userId != null && !cp.userIds.contains(userId)) return json.put("result", "invalidUserId");
        String name = request.param("name");
        if (name == null || name.trim().length() < 2) return json.put("result", "failed");
        if (groupSeq == null) groupSeq = cp.groups.keySet().iterator().next();
        boolean insert = device == null;
        if (insert) {
            long count = devices.values().stream().filter(d -> d.optString("cpCode").equals(request.param("cpCode"))).count();
            if (count >= cp.maxDevices) return json.put("result", "deviceQuantityLimitExceeded");
            device = new JSONObject().put("cpCode", request.param("cpCode"))
                    .put("regDate", new JSONObject().put("time", System.currentTimeMillis()))
                    .put("token", UUID.randomUUID().toString());
        }
        device.put("name", name).put("groupSeq", groupSeq).put("groupName", cp.groups.get(groupSeq));
        if (userId != null) device.put("userId", userId);
        devices.put(deviceId, device);
        json.put("result", "success").put("type", insert ? "insert" : "update").put("name", name);
        return insert ? json.put("token", device.getString("token")) : json;
    }
}
