/*
 * Holds one waiting control session's parameters as plain strings, and moves them through a
 * Parcel. Several are paired with an encrypted counterpart: cpCode, userId and
 * controlWaitSystemId. writeToParcel writes all eleven strings in declaration order, and the
 * Parcel constructor reads them back in that same order, so the two must change together. The
 * getters and setters do no checking or conversion, so any field may be null.
 */
package com.lanravex.android.arc.core.global;

import android.os.Parcel;

/** The session parameters handed to the core or controller package, restored from a Parcel. */
public class ControlVdBean extends AbstractVdParameter {

    private static final long serialVersionUID = 1L;

    private String cpCode;
    private String cpCodeEncrypt;
    private String userId;
    private String userIdEncrypt;
    private String controlWaitSystemId;
    private String controlWaitSystemIdEncrypt;
    private String userName;
    private String acceptNum;
    private String requestName;
    private String requestTel;
    private String tag;

    public ControlVdBean() {
    }

    /**
     * Restores the eleven strings in the order writeToParcel wrote them, from cpCode first to tag
     * last. A field read out of order silently takes its neighbour's value.
     */
    public ControlVdBean(Parcel source) {
        cpCode = source.readString();
        cpCodeEncrypt = source.readString();
        userId = source.readString();
        userIdEncrypt = source.readString();
        controlWaitSystemId = source.readString();
        controlWaitSystemIdEncrypt = source.readString();
        userName = source.readString();
        acceptNum = source.readString();
        requestName = source.readString();
        requestTel = source.readString();
        tag = source.readString();
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field is written as a Parcel string even when null, so a field left unset comes back as
     * null, not as an empty string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cpCode);
        dest.writeString(cpCodeEncrypt);
        dest.writeString(userId);
        dest.writeString(userIdEncrypt);
        dest.writeString(controlWaitSystemId);
        dest.writeString(controlWaitSystemIdEncrypt);
        dest.writeString(userName);
        dest.writeString(acceptNum);
        dest.writeString(requestName);
        dest.writeString(requestTel);
        dest.writeString(tag);
    }

    public String getCpCode() { return cpCode; }

    public void setCpCode(String cpCode) { this.cpCode = cpCode; }

    public String getCpCodeEncrypt() { return cpCodeEncrypt; }

    public void setCpCodeEncrypt(String cpCodeEncrypt) { this.cpCodeEncrypt = cpCodeEncrypt; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUserIdEncrypt() { return userIdEncrypt; }

    public void setUserIdEncrypt(String userIdEncrypt) { this.userIdEncrypt = userIdEncrypt; }

    public String getControlWaitSystemId() { return controlWaitSystemId; }

    /**
     * Sets only the plain session id. The encrypted form is set separately, and the two are never
     * checked against each other.
     */
    public void setControlWaitSystemId(String id) { this.controlWaitSystemId = id; }

    public String getControlWaitSystemIdEncrypt() { return controlWaitSystemIdEncrypt; }

    public void setControlWaitSystemIdEncrypt(String id) { this.controlWaitSystemIdEncrypt = id; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getAcceptNum() { return acceptNum; }

    public void setAcceptNum(String acceptNum) { this.acceptNum = acceptNum; }

    public String getRequestName() { return requestName; }

    public void setRequestName(String requestName) { this.requestName = requestName; }

    public String getRequestTel() { return requestTel; }

    public void setRequestTel(String requestTel) { this.requestTel = requestTel; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }
}
