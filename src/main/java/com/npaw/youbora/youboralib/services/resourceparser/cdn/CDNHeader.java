/*
 * Plain mutable holder naming one response header, a regular expression string and a HeaderType
 * tag. It applies no pattern itself.
 */
package com.npaw.youbora.youboralib.services.resourceparser.cdn;

public class CDNHeader {

    /**
     * The tags carry no behavior here; code that reads a CDNHeader decides what each means.
     */
    public enum HeaderType {
        kHeaderHost,
        kHeaderType,
        kHeaderHostAndType,
        kHeaderTypeAndHost,
        kHeaderNone;
    }

    private HeaderType type;
    private String name;
    private String regexPattern;

    public CDNHeader(HeaderType type, String name, String regexPattern) {
        this.setType(type);
        this.setName(name);
        this.setRegexPattern(regexPattern);
    }

    public HeaderType getType() {
        return type;
    }

    public void setType(HeaderType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

}
