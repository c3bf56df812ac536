// Stand-in for the Virtuoso download SDK's smooth streaming model Protection: a ProtectionHeader.
package com.briridor.virtuososdk.hssmanifest.impl;

public class Protection extends Node {
    String header;

    void write(StringBuilder sb) {
        sb.append("<Protection>");
        open(sb, "ProtectionHeader");
        sb.append('>').append(header == null ? "" : header).append("</ProtectionHeader></Protection>\n");
    }

    @Override
    public Protection clone() throws CloneNotSupportedException {
        return (Protection) super.clone();
    }
}
