/*
 * Runs a receiver on a free loopback port with a 64-byte buffer, whose processData turns each
 * datagram into text@address:port on a queue, or throws when the text is boom. Tests send through
 * a second loopback socket and poll the queue for up to 2 seconds, so a datagram that never
 * arrives fails as null rather than hanging. Tear-down stops the receiver, waits at most 2000 ms
 * for its thread, then closes the sender.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;

import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An AbstractUdpByteReceiver on a loopback socket, fed by a second socket. */
public class AbstractUdpByteReceiverTest {

	/**
	 * Blocking, because processData fills it on the receiver's thread while the test thread polls.
	 */
	private final BlockingQueue<String> m_received = new LinkedBlockingQueue<String>();
	private AbstractUdpByteReceiver m_receiver;
	private DatagramSocket m_sender;

	@Before
	public void setUp() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_sender = new DatagramSocket(0, loopback);
		m_receiver = new AbstractUdpByteReceiver("udp-test", new DatagramSocket(0, loopback)) {
			public int getUdpBufferSize() {
				return 64;
			}

			public void processData(ByteArray data, String sourceAddress, int sourcePort) throws Exception {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				data.write(out);
				String text = out.toString(StandardCharsets.UTF_8);
				if (text.equals("boom")) {
					throw new Exception(text);
				}
				m_received.add(text + "@" + sourceAddress + ":" + sourcePort);
			}
		};
		m_receiver.start();
	}

	@After
	public void tearDown() throws Exception {
		m_receiver.stopRunning();
		m_receiver.join(2000);
		m_sender.close();
	}

	@Test
	public void aDatagramReachesProcessData() throws Exception {
		send("hello");
		assertEquals("hello@127.0.0.1:" + m_sender.getLocalPort(), m_received.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void eachDatagramIsItsOwnBytesAndAFailureDoesNotStopTheReceiver() throws Exception {
		send("boom");
		send("three");
		send("two");
		// "two" follows the longer "three", so reading past a datagram's own length would give
		// "twoee" and fail; "boom" first proves a thrown exception did not end the loop.
		assertEquals("three@127.0.0.1:" + m_sender.getLocalPort(), m_received.poll(2, TimeUnit.SECONDS));
		assertEquals("two@127.0.0.1:" + m_sender.getLocalPort(), m_received.poll(2, TimeUnit.SECONDS));
	}

	private void send(String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Port 0 means the receiver's port is known only from its socket.
		m_sender.send(new DatagramPacket(bytes, bytes.length, m_receiver.getSocket().getLocalSocketAddress()));
	}
}
