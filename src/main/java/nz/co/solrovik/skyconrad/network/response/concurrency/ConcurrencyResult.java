/*
 * Pairs an unlocked stream URL with its concurrency token. Both are set only in the constructor
 * and have no setters, so a result cannot change after it is built.
 */
package nz.co.solrovik.skyconrad.network.response.concurrency;

public class ConcurrencyResult {
    private String unlockedStreamUrl;
    private String concurrencyToken;

    public ConcurrencyResult(String unlockedStreamUrl,String concurrencyToken){
        this.unlockedStreamUrl=unlockedStreamUrl;
        this.concurrencyToken=concurrencyToken;
    }

    public String getUnlockedStreamUrl() {
        return unlockedStreamUrl;
    }

    public String getConcurrencyToken(){
        return concurrencyToken;
    }
}
