// Stand-in for the Youbora library 6 options (com.npaw.youbora.lib6.plugin.Options): the account and the content that
// each event reports.
package com.npaw.youbora.lib6.plugin;

import android.os.Bundle;

public class Options {

    private boolean autoDetectBackground = true;
    private String accountCode;
    private boolean parseHls;
    private boolean httpSecure;
    private String username;
    private boolean offline;
    private String contentTitle;
    private String contentResource;
    private Boolean contentIsLive;
    private Bundle contentMetadata;
    private String contentCustomDimension1;
    private String contentCustomDimension2;
    private String contentCustomDimension4;
    private String contentCustomDimension5;

    public boolean isAutoDetectBackground() {
        return autoDetectBackground;
    }

    public void setAutoDetectBackground(boolean autoDetectBackground) {
        this.autoDetectBackground = autoDetectBackground;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public boolean isParseHls() {
        return parseHls;
    }

    public void setParseHls(boolean parseHls) {
        this.parseHls = parseHls;
    }

    public boolean isHttpSecure() {
        return httpSecure;
    }

    public void setHttpSecure(boolean httpSecure) {
        this.httpSecure = httpSecure;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Offline, events are kept until Plugin.fireOfflineEvents. */
    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentResource() {
        return contentResource;
    }

    public void setContentResource(String contentResource) {
        this.contentResource = contentResource;
    }

    public Boolean getContentIsLive() {
        return contentIsLive;
    }

    public void setContentIsLive(Boolean contentIsLive) {
        this.contentIsLive = contentIsLive;
    }

    public Bundle getContentMetadata() {
        return contentMetadata;
    }

    public void setContentMetadata(Bundle contentMetadata) {
        this.contentMetadata = contentMetadata;
    }

    public String getContentCustomDimension1() {
        return contentCustomDimension1;
    }

    public void setContentCustomDimension1(String contentCustomDimension1) {
        this.contentCustomDimension1 = contentCustomDimension1;
    }

    public String getContentCustomDimension2() {
        return contentCustomDimension2;
    }

    public void setContentCustomDimension2(String contentCustomDimension2) {
        this.contentCustomDimension2 = contentCustomDimension2;
    }

    public String getContentCustomDimension4() {
        return contentCustomDimension4;
    }

    public void setContentCustomDimension4(String contentCustomDimension4) {
        this.contentCustomDimension4 = contentCustomDimension4;
    }

    public String getContentCustomDimension5() {
        return contentCustomDimension5;
    }

    public void setContentCustomDimension5(String contentCustomDimension5) {
        this.contentCustomDimension5 = contentCustomDimension5;
    }
}
