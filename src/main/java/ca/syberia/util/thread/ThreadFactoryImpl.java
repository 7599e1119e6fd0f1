package ca.syberia.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes with the provider's prefix and a number: 1, 2, ...
 */
public class ThreadFactoryImpl implements ThreadFactory {

	/**
	 * Gives the prefix of the names of the threads.
	 */
	public interface PrefixProvider {
		String getPrefix();
	}

	private final PrefixProvider m_prefixProvider;
	private final AtomicInteger m_threadNumber = new AtomicInteger();

	public ThreadFactoryImpl(PrefixProvider prefixProvider) {
		m_prefixProvider = prefixProvider;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// The prefix is asked for anew on each thread, so a change shows in later names. Numbers
		// start at 1 and are not reused.
		return new Thread(runnable, m_prefixProvider.getPrefix() + m_threadNumber.incrementAndGet());
	}
}
