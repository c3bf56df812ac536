package nz.co.solrovik.vod.player.manager;

/**
 * A manager built around one player. destroy() detaches it from the player before the player is
 * released.
 */
public interface IManager {

    void destroy();
}
