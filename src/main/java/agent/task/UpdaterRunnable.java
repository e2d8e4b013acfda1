package agent.task;

/**
 * Work posted for a PlayServicesUpdater; kind 1 checks the update's status.
 */
public final class UpdaterRunnable implements Runnable {
    public final PlayServicesUpdater updater;
    public final int kind;

    public UpdaterRunnable(PlayServicesUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }

    @Override
    public final void run() {
        updater.checkStatus();
    }
}
