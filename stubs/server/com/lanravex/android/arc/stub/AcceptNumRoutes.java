/*
 * Web stand-in routes for joining a waiting session: getUserInfoByAcceptNum.do (look a session up
 * by the accept number an agent gave), getUserInfoList.do (the sessions waiting for a company code)
 * and preProcRemoteStart.do (claim a session: its relay address and app-lock settings). Answers come
 * from this class's own table of waiting sessions; licence answers refuse unless a test sets
 * WebStandIn.licenseValid.
 */
package com.lanravex.android.arc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public class AcceptNumRoutes {

    /** One session an agent opened and is waiting on. */
    public static class WaitingSession {
        public String acceptNum;
        public String cpCode;
        public String userId;
        public String userName;
        public String controlSystemId;
        /** False once the agent stopped waiting. */
        public boolean waiting = true;
        /** True once a device claimed it through the preProc start. */
        public boolean started;
        public boolean lockApplication;
        public final List<String> lockAppOtherwiseList = new ArrayList<>();
        public boolean satisfaction;

        JSONObject toJson(boolean licenseValid) throws Exception {
            return new JSONObject()
                    .put("cpCode", cpCode).put("cpCodeEncrypt", encrypt(cpCode))
                    .put("userId", userId).put("userIdEncrypt", encrypt(userId))
                    .put("controlSystemId", controlSystemId).put("controlWaitSystemIdEncrypt", encrypt(controlSystemId))
                    .put("userName", userName).put("acceptNum", acceptNum)
                    .put("mobileEnable", licenseValid);
        }
    }

    private final WebStandIn web;
    public final List<WaitingSession> sessions = java.util.Collections.synchronizedList(new ArrayList<>());

    public volatile String agreementString = "I agree that the agent may view and control this device.";
    public volatile boolean requiredRequestInfo;
    public volatile boolean directConsult;
    public volatile boolean holiday;
    /** Working hours, minutes of the day; outside them the server answers workTime false. */
    public volatile int workStartMinute = 0;
    public volatile int workEndMinute = 24 * 60;
    /** Relay the claimed session runs on. */
    public volatile String relayHost = "127.0.0.1";
    public volatile int relayPort;

    AcceptNumRoutes(WebStandIn web) {
        this.web = web;
        web.route("/external/getUserInfoByAcceptNum.do", request -> {
            WaitingSession s = find(request.param("acceptNum"), null);
            JSONObject json = licence(new JSONObject());
            json.put("data", s == null ? JSONObject.NULL : s.toJson(web.licenseValid));
            json.put("isDirectConsult", directConsult);
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            json.put("workTimeStatus", new JSONObject().put("holiday", holiday)
                    .put("workTime", minute >= workStartMinute && minute < workEndMinute)
                    .put("startHour", workStartMinute / 60).put("startMinute", workStartMinute % 60)
                    .put("endHour", workEndMinute / 60).put("endMinute", workEndMinute % 60));
            json.put("agreementString", agreementString);
            json.put("isRequiredRequestInfo", requiredRequestInfo);
            return WebStandIn.Reply.json(json);
        });
        web.route("/external/getUserInfoList.do", request -> {
            JSONArray list = new JSONArray();
            synchronized (sessions) {
                for (WaitingSession s : sessions) {
                    if (s.waiting && !s.started && s.cpCode.equals(request.param("cpCode"))) {
                        list.put(s.toJson(web.licenseValid));
                    }
                }
            }
            return WebStandIn.Reply.json(licence(new JSONObject()).put("clist", list).put("agreementString", agreementString));
        });
        web.route("/external/preProcRemoteStart.do", request -> {
            JSONObject json = licence(new JSONObject());
            WaitingSession s = find(null, request.param("controlWaitSystemId"));
            boolean wait = s != null && s.waiting && !s.started && web.licenseValid;
            json.put("isControlWait", wait);
            json.put("duplicateControlWaitSystemId", s != null && s.started);
            json.put("isLockApplication", s != null && s.lockApplication);
            json.put("isSatisfaction", s != null && s.satisfaction);
            if (wait) {
                s.started = true;
                json.put("controlWaitSystemId", "{" + s.controlSystemId + "}");
                json.put("lockAppOtherwiseList", new JSONArray(s.lockAppOtherwiseList));
                json.put("relayServerHost", relayHost);
                json.put("relayServerPort", relayPort);
            }
            return WebStandIn.Reply.json(json);
        });
    }

    /** Adds a waiting session. */
    public WaitingSession add(String acceptNum, String cpCode, String userName, String controlSystemId) {
        WaitingSession s = new WaitingSession();
        s.acceptNum = acceptNum;
        s.cpCode = cpCode;
        s.userId = userName.toLowerCase();
        s.userName = userName;
        s.controlSystemId = controlSystemId;
        sessions.add(s);
        return s;
    }

    private WaitingSession find(String acceptNum, String controlSystemId) {
        synchronized (sessions) {
            for (WaitingSession s : sessions) {
                if (s.waiting && (s.acceptNum.equals(acceptNum) || s.controlSystemId.equals(controlSystemId))) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The licence answers: refused (code 1, expired) unless the test set the licence valid. */
    private JSONObject licence(JSONObject json) throws Exception {
        json.put("invalidAspSolutionLicense", web.licenseValid ? 0 : 1);
        if (!web.licenseValid) {
            json.put("isLicenseExpire", true);
        }
        return json;
    }

    static String encrypt(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
