/*
 * Holds the build's version details as one constant JSON object string, with no parsing or
 * accessors of its own.
 */
package com.briridor;

public final class VersionInfo {
    /**
     * One JSON object split across concatenated literals. Major, Minor, Patch and
     * CommitsSinceVersionSource are JSON numbers. Every other field is a string, and the
     * pre-release and build metadata fields are empty strings.
     */
    public static final String VERSION_DATA = "{  \"Major\":3,  " +
            "\"Minor\":14,  \"Patch\":16,  \"PreReleaseTag\":\"\",  \"PreReleaseTagWithDash\":\"\",  " +
            "\"PreReleaseLabel\":\"\",  \"PreReleaseNumber\":\"\",  \"BuildMetaData\":\"\",  " +
            "\"BuildMetaDataPadded\":\"\",  \"FullBuildMetaData\":\"Branch.master.Sha.baede99629b975a74742705c5d142c1" +
            "8f9efab88\",  \"MajorMinorPatch\":\"3.14.16\",  \"SemVer\":\"3.14.16\",  \"LegacySemVe" +
            "r\":\"3.14.16\",  \"LegacySemVerPadded\":\"3.14.16\",  \"AssemblySemVer\":\"3.14.16.0\"" +
            ",  \"FullSemVer\":\"3.14.16\",  \"InformationalVersion\":\"3.14.16+Branch.master.Sha.baede99629b9" +
            "75a74742705c5d142c18f9efab88\",  \"BranchName\":\"master\",  \"Sha\":\"baede99629b975a74742705c5d142c18f" +
            "9efab88\",  \"NuGetVersionV2\":\"3.14.16\",  \"NuGetVersion\":\"3.14.16\",  \"CommitsSinceVersio" +
            "nSource\":0,  \"CommitsSinceVersionSourcePadded\":\"0000\",  \"CommitDate\":\"2018-12-17\"}";
}
