// Stand-in for the Virtuoso download SDK's VirtuosoFileBase: the fields every stored asset has
// (ids, URL, metadata, sizes, status, windows and expiry), their Parcel form, and the Parcelable
// creator of the asset classes.
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.UUID;

public abstract class VirtuosoFileBase implements IEngVAsset {

    int id = -1;
    int type;
    int subContentType;
    String uuid;
    String assetId;
    String metadata;
    String assetUrl;
    String customHeaders;
    String clientAuthority;
    String feedUuid;
    int retries;
    double expectedSize;
    double contentLength = -1;
    final CommonUtil.AtomicDouble currentSize = new CommonUtil.AtomicDouble();
    int downloadStatus;
    boolean pending;
    long completionTime;
    int contentState;
    long errorCount;
    long startWindow;
    long endWindow = Long.MAX_VALUE;
    long eap = -1;
    long ead = -1;
    long firstPlayTime;
    boolean autoCreated;
    boolean subscribed;
    int statusCode;
    int downloadPermissionCode = -1;
    IAssetPermission downloadPermissionResponse;
    int assetDownloadLimit = -1;

    VirtuosoFileBase() {
    }

    VirtuosoFileBase(int type, int subContentType) {
        this.type = type;
        this.subContentType = subContentType;
        this.uuid = UUID.randomUUID().toString();
    }

    public static final Parcelable.Creator<VirtuosoFileBase> CREATOR = new Parcelable.Creator<VirtuosoFileBase>() {
        @Override
        public VirtuosoFileBase createFromParcel(Parcel source) {
            return new VirtuosoSegmentedFile(source);
        }

        @Override
        public VirtuosoFileBase[] newArray(int size) {
            return new VirtuosoFileBase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(type);
        out.writeInt(subContentType);
        writeStringProperty(out, uuid);
        writeStringProperty(out, assetId);
        writeStringProperty(out, metadata);
        writeStringProperty(out, assetUrl);
        writeStringProperty(out, customHeaders);
        writeStringProperty(out, clientAuthority);
        writeStringProperty(out, feedUuid);
        out.writeInt(retries);
        out.writeDouble(expectedSize);
        out.writeDouble(contentLength);
        out.writeDouble(currentSize.get());
        out.writeInt(downloadStatus);
        out.writeInt(pending ? 1 : 0);
        out.writeLong(completionTime);
        out.writeInt(contentState);
        out.writeLong(errorCount);
        out.writeLong(startWindow);
        out.writeLong(endWindow);
        out.writeLong(eap);
        out.writeLong(ead);
        out.writeLong(firstPlayTime);
        out.writeInt(autoCreated ? 1 : 0);
        out.writeInt(subscribed ? 1 : 0);
        out.writeInt(statusCode);
        out.writeInt(downloadPermissionCode);
        out.writeInt(assetDownloadLimit);
    }

    protected void readFromParcel(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        subContentType = in.readInt();
        uuid = readStringProperty(in);
        assetId = readStringProperty(in);
        metadata = readStringProperty(in);
        assetUrl = readStringProperty(in);
        customHeaders = readStringProperty(in);
        clientAuthority = readStringProperty(in);
        feedUuid = readStringProperty(in);
        retries = in.readInt();
        expectedSize = in.readDouble();
        contentLength = in.readDouble();
        currentSize.set(in.readDouble());
        downloadStatus = in.readInt();
        pending = in.readInt() == 1;
        completionTime = in.readLong();
        contentState = in.readInt();
        errorCount = in.readLong();
        startWindow = in.readLong();
        endWindow = in.readLong();
        eap = in.readLong();
        ead = in.readLong();
        firstPlayTime = in.readLong();
        autoCreated = in.readInt() == 1;
        subscribed = in.readInt() == 1;
        statusCode = in.readInt();
        downloadPermissionCode = in.readInt();
        assetDownloadLimit = in.readInt();
    }

    protected static void writeStringProperty(Parcel out, String value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeString(value);
        }
    }

    protected static String readStringProperty(Parcel in) {
        return in.readInt() == 1 ? in.readString() : null;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    @Override
    public String getAssetURL() {
        return assetUrl;
    }

    public void setAssetURL(String url) {
        assetUrl = url;
    }

    @Override
    public String getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public int getDownloadStatus() {
        return downloadStatus;
    }

    @Override
    public void setDownloadStatus(int status) {
        downloadStatus = status;
    }

    @Override
    public double getExpectedSize() {
        return expectedSize;
    }

    @Override
    public void setExpectedSize(double size) {
        expectedSize = size;
    }

    @Override
    public double getCurrentSize() {
        return currentSize.get();
    }

    @Override
    public void setCurrentSize(double size) {
        currentSize.set(size);
    }

    @Override
    public double getContentLength() {
        return contentLength;
    }

    @Override
    public void setContentLength(double length) {
        contentLength = length;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public void setErrorCount(long count) {
        errorCount = count;
    }

    @Override
    public long getEad() {
        return ead;
    }

    @Override
    public void setEad(long ead) {
        this.ead = ead;
    }

    @Override
    public long getEap() {
        return eap;
    }

    @Override
    public void setEap(long eap) {
        this.eap = eap;
    }

    @Override
    public long getStartWindow() {
        return startWindow;
    }

    @Override
    public void setStartWindow(long startWindow) {
        this.startWindow = startWindow;
    }

    @Override
    public long getEndWindow() {
        return endWindow;
    }

    @Override
    public void setEndWindow(long endWindow) {
        this.endWindow = endWindow;
    }

    @Override
    public long getCompletionTime() {
        return completionTime;
    }

    @Override
    public void setCompletionTime(long time) {
        completionTime = time;
    }

    @Override
    public long getFirstPlayTime() {
        return firstPlayTime;
    }

    @Override
    public void setFirstPlayTime(long time) {
        firstPlayTime = time;
    }

    @Override
    public Bundle getCustomHeaders() {
        return CommonUtil.jsonStringToBundle(customHeaders, "headers");
    }

    public void setCustomHeaders(Bundle headers) {
        customHeaders = CommonUtil.bundleToJsonString(headers, "headers");
    }

    public String customHeaderString() {
        return customHeaders;
    }

    @Override
    public int getDownloadPermissionCode() {
        return downloadPermissionCode;
    }

    @Override
    public void setDownloadPermissionCode(int code) {
        downloadPermissionCode = code;
    }

    @Override
    public int getAssetDownloadLimit() {
        return assetDownloadLimit;
    }

    @Override
    public void setPermissionResponse(IAssetPermission permission) {
        downloadPermissionResponse = permission;
    }

    @Override
    public IAssetPermission getPermissionResponse() {
        return downloadPermissionResponse;
    }

    @Override
    public int getLastStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int code) {
        statusCode = code;
    }

    @Override
    public int retryCount() {
        return retries;
    }

    @Override
    public void setRetryCount(int count) {
        retries = count;
    }

    @Override
    public String clientProviderAuth() {
        return clientAuthority;
    }

    public void setClientProviderAuth(String authority) {
        clientAuthority = authority;
    }

    @Override
    public int getContentState() {
        return contentState;
    }

    @Override
    public void setContentState(int state) {
        contentState = state;
    }

    public String feedUuid() {
        return feedUuid;
    }

    public void setFeedUuid(String feedUuid) {
        this.feedUuid = feedUuid;
    }

    public boolean autoCreated() {
        return autoCreated;
    }

    public void setAutoCreated(boolean autoCreated) {
        this.autoCreated = autoCreated;
    }

    public boolean subscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
