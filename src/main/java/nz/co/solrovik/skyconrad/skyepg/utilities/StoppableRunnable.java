/*
 * Runs doWork exactly once per call to run: run clears the stop flag, so a stop() issued
 * beforehand has no effect, and the loop then stops itself after its first pass.
 */
package nz.co.solrovik.skyconrad.skyepg.utilities;

public abstract class StoppableRunnable implements Runnable {

    private volatile boolean stopped = false;

    @Override
    public void run() {
        setStopped(false);
        while(!stopped) {
            doWork();
            stop();
        }
    }

    protected abstract void doWork();

    private void setStopped(boolean stop) {
        if(stopped != stop) {
            stopped = stop;
        }
    }

    public void stop() {
        setStopped(true);
    }

}
