/*
 * Copies one parsed HLS media entry's attributes and its resolved URI into final fields served by
 * the IHlsMediaInfo getters. getManifestType turns the TYPE string into a numeric kind, and
 * getSubFolder derives a folder name from the name and attribute values.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.MediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;

import java.net.URI;

/*
 * HLS Adapter for a media entry of a playlist
 * @hide 
 * 
 */
public class HlsMediaInfo implements IHlsMediaInfo {

	private final URI uri;
	private final String type;
	private final String groupId;
	private final String name;
	private final String autoselect;
	private final String defaultValue;
	private final String language;
	private final String uriTagLine;
	
	/**
	 * mediaInfo must be non-null, since every attribute is read from it once here.
	 */
	public HlsMediaInfo(URI uri, MediaInfo mediaInfo) {
		this.uri = uri;
		this.type = mediaInfo.getType();
		this.groupId = mediaInfo.getGroupID();
		this.name = mediaInfo.getName();
		this.autoselect = mediaInfo.getAutoselect();
		this.defaultValue = mediaInfo.getDefault();
		this.language = mediaInfo.getLanguage();
		this.uriTagLine = mediaInfo.getLineWithUriTag();
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getGroupID() {
		return groupId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAutoselect() {
		return autoselect;
	}

	@Override
	public String getDefault() {
		return defaultValue;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public int getManifestType() {
		// Matching ignores case, so SUBTITLES also gives 4, the value HLSManifestParser checks for
		// subtitles; a null or unmatched type falls through to 2.
		if("subtitles".equalsIgnoreCase(type)) {
			return 4;
		} else if("closed-captions".equalsIgnoreCase(type)) {
			return 5;
		} else if("audio".equalsIgnoreCase(type)) {
			return 3;
		} else {
			return 2;
		}
	}

	@Override
	public String getLineWithUriTag() {
		return uriTagLine;
	}

	@Override
	public String getSubFolder() {
		// name must be non-null. Slashes and spaces are stripped, then each attribute follows its
		// marker, and an empty or null one leaves the bare marker: name "Eng Sub", groupId "subs",
		// language "en", autoselect "YES" and default null give EngSub-GIDsubs-LANGen-AYES-D.
		String subFolder = name;
		subFolder = subFolder.replace("/", "");
		subFolder = subFolder.replace(" ", "");
		subFolder = subFolder + "-GID" + (TextUtils.isEmpty(groupId) ? "" : groupId);
		subFolder = subFolder + "-LANG" + (TextUtils.isEmpty(language) ? "" : language);
		subFolder = subFolder + "-A" + (TextUtils.isEmpty(autoselect) ? "" : autoselect);
		subFolder = subFolder + "-D" + (TextUtils.isEmpty(defaultValue) ? "" : defaultValue);
		return subFolder;
	}
	

}
