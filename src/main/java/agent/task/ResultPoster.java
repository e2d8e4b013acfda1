/*
 * Delivers one WorkAccountResult to the owning ResultCallback's client when run. The constructor
 * chosen sets a different mode, but both modes call handleWorkAccountResult with the same stored
 * result.
 */
package agent.task;

public final class ResultPoster implements Runnable {
	public final int mode;
	public final ResultCallback owner;
	public final WorkAccountResult result;

	public ResultPoster(ResultCallback owner, WorkAccountResult result) {
		this.mode = 0;
		this.owner = owner;
		this.result = result;
	}

	public ResultPoster(ResultCallback owner, WorkAccountResult result, Throwable error) {
		this.mode = 1;
		this.owner = owner;
		this.result = result;
	}

	public final void run() {
		switch (this.mode) {
			case 0:
				this.owner.client.handleWorkAccountResult(this.result);
				return;
			default:
				this.owner.client.handleWorkAccountResult(this.result);
				return;
		}
	}
}
