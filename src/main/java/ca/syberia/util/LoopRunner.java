package ca.syberia.util;

/**
 * A thread that calls {@link #open()}, then {@link #body()} while {@link #stayAlive} is true,
 * then {@link #close()}.
 */
public abstract class LoopRunner extends Thread {

	/**
	 * The field is volatile so that a stopRunning call from another thread is seen by the loop.
	 */
	protected volatile boolean stayAlive = true;

	public LoopRunner(String name) {
		super(name);
	}

	@Override
	public void run() {
		// open is outside the try, so if it throws, close is not called.
		open();
		try {
			while (stayAlive) {
				body();
			}
		} finally {
			// close runs even when body throws.
			close();
		}
	}

	/**
	 * Asks the loop to end after the current call to {@link #body()}.
	 */
	public void stopRunning() {
		stayAlive = false;
	}

	protected void open() {
	}

	protected abstract void body();

	protected void close() {
	}
}
