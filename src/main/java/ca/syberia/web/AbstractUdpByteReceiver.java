/*
 * Receives UDP datagrams on a supplied socket and hands each payload, with the sender's address
 * and port, to the subclass's processData. Each body() call makes at most one receive attempt
 * through a reused packet sized by getUdpBufferSize(), counts the datagram, and wraps the filled
 * region of the buffer in a ByteArray. Timeouts are ignored and a port-unreachable error is warned
 * about once. One specific Linux receive message is only tallied, and any other IOException
 * rebuilds the socket on the same local port. The datagram count is shared by reportStatus and
 * resetCounters.
 */
package ca.syberia.web;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractUdpByteReceiver extends LoopRunner {
  /**
   * Applied only when the socket arrives with an infinite timeout, so receive() gives up after at
   * most 250 ms instead of blocking indefinitely.
   */
  private static final int DEFAULT_SO_TIMEOUT = 250; // msec
  /**
   * Matched against the whole exception message in body(); such IOExceptions are counted rather
   * than treated as a socket failure.
   */
  private static final String LINUX_IO_PROBLEM = "Resource temporarily unavailable";

  /**
   * Replaced by resetSocket(), which is synchronized; the rest of the class reads it through
   * getSocket().
   */
  private DatagramSocket m_socket;
  /**
   * Reused across receives and rebuilt only when the buffer size reported by the subclass changes.
   */
  private DatagramPacket m_packet;
  private int m_datagramsReceived;

  /**
   * Set after the first PortUnreachableException and never cleared, so that warning is logged at
   * most once per instance.
   */
  private boolean m_reportedPortUnreachable = false;
  private final Counter m_numLinuxIoProblems = new Counter();

  public AbstractUdpByteReceiver(String name, DatagramSocket datagramSocket)
      throws SocketException {
    super(name);

    m_socket = datagramSocket;
    // Zero means wait forever; a nonzero timeout set by the caller is kept as is.
    if (m_socket.getSoTimeout() == 0) {
      m_socket.setSoTimeout(DEFAULT_SO_TIMEOUT);
    }

    resetCounters();
  }

  public abstract int getUdpBufferSize();

  public abstract void processData(ByteArray data, String sourceAddress, int sourcePort)
      throws Exception;

  public void resetCounters() {
    m_datagramsReceived = 0;
  }

  protected void close() {
    Log.report(this, 2, 2, "Closing thread.");
    m_socket.close();
  }

  public void open() {
    Log.report(this, 1, 2, "Starting ...");
  }

  /**
   * Makes one receive attempt. Exceptions from processData are logged per datagram and do not stop
   * the receiver. Anything escaping the inner handlers, such as a SocketException from
   * resetSocket(), reaches the outer handler and is logged with an empty message.
   */
  protected void body() {
    try {
      if (stayAlive) {
        try {
          DatagramPacket datagram = tryReceive();
          if (datagram != null) {
            incrementDatagramsReceived();
            byte[] rawData = datagram.getData();
            // The counter is bumped before this check, so a datagram is counted even when its
            // payload is not processed.
            if (rawData != null && rawData.length > 0) {
              try {
                // Only the bytes from offset to offset+length belong to this datagram. For
                // example, a 40-byte datagram received into a 1500-byte buffer yields a 40-byte
                // view.
                ByteArray data =
                    new ByteArray(rawData, datagram.getOffset(), datagram.getLength());
                processData(
                    data, datagram.getAddress().getHostAddress(), datagram.getPort());
              } catch (Exception e) {
                Log.error(
                    this,
                    5,
                    "Error processing datagram from "
                        + datagram.getAddress().getHostAddress()
                        + ':'
                        + datagram.getPort(),
                    e);
              }
            }
          }
        } catch (SocketTimeoutException e) {
          // this is normal when nothing arrives within the socket timeout
        } catch (PortUnreachableException e) {
          if (!m_reportedPortUnreachable) {
            Log.warning(
                this,
                7,
                "Could not receive from "
                    + getSocket().getInetAddress().getHostAddress()
                    + ':'
                    + getSocket().getPort()
                    + " (will not report this warning again)",
                e);
            // If the other side is not listening, we still need to continue trying to receive
            // in case it starts again.  We just won't report the problem.  We'll continue trying
            // to receive.
            m_reportedPortUnreachable = true;
          }
        } catch (IOException e) {
          // The message must match exactly; any other wording falls through to the socket reset.
          if (LINUX_IO_PROBLEM.equals(e.getMessage())) {
            logLinuxIoReceiveProblem();
          } else {
            Log.warning(
                this,
                6,
                "Error receiving UDP from "
                    + (getSocket().getInetAddress() == null
                        ? "any address"
                        : getSocket().getInetAddress().getHostAddress())
                    + ':'
                    + getSocket().getPort()
                    + ". Resetting socket.",
                e);
            // re-instantiate the socket on the same local port
            resetSocket();
          }
        }
      }
    } catch (Exception any) {
      Log.warning(this, 1, "", any);
    }
  }

  /**
   * Counts only while verbose logging is on. When the count reaches 100 it logs one summary and
   * restarts the count, so occurrences 1 to 99 are silent and the 100th emits the message.
   */
  private void logLinuxIoReceiveProblem() {
    if (Log.isVerbose()) {
      m_numLinuxIoProblems.increment();
      if (m_numLinuxIoProblems.peek() >= 100) {
        Log.verbose(
            this,
            20,
            "Encountered "
                + m_numLinuxIoProblems.get()
                + " Linux UDP Receive problems");
        m_numLinuxIoProblems.reset();
      }
    }
  }

  /**
   * Swaps in a new socket bound to the same local port. It keeps the old read timeout, or uses
   * DEFAULT_SO_TIMEOUT if the old socket was already closed. The new socket is assigned only after
   * its timeout is set.
   */
  private synchronized void resetSocket() throws SocketException {
    // read the port before closing; a closed socket reports -1
    int localPort = m_socket.getLocalPort();
    int soTimeout = m_socket.isClosed() ? DEFAULT_SO_TIMEOUT : m_socket.getSoTimeout();
    if (!m_socket.isClosed()) {
      m_socket.close();
    }
    // Throws SocketException if the port cannot be rebound, leaving m_socket pointing at the
    // closed socket.
    DatagramSocket socket = new DatagramSocket(localPort);
    socket.setSoTimeout(soTimeout);
    m_socket = socket;
  }

  /**
   * @throws SocketTimeoutException if the socket is set to timeout and there is nothing received
   *     @throws PortUnreachableException if the other endpoint is not listening
   * @throws IOException
   */
  private DatagramPacket tryReceive()
      throws SocketTimeoutException, PortUnreachableException, IOException {
    DatagramPacket packet = getDatagramPacket();
    getSocket().receive(packet);
    return packet;
  }

  /**
   * Example: with a 1500-byte packet and getUdpBufferSize() now returning 8192, a new 8192-byte
   * buffer and packet replace the old ones; with an unchanged size the same packet is returned.
   */
  private DatagramPacket getDatagramPacket() {
    if (null == m_packet
        || m_packet.getData() != null
            && (getUdpBufferSize() != m_packet.getData().length)) {
      byte[] buffer = new byte[getUdpBufferSize()];
      m_packet = new DatagramPacket(buffer, buffer.length);
    }
    return m_packet;
  }

  public DatagramSocket getSocket() {
    return m_socket;
  }

  public int getDatagramsReceived() {
    return m_datagramsReceived;
  }

  private void incrementDatagramsReceived() {
    m_datagramsReceived++;
  }

  /**
   * Logs the datagram count and, when reset is true, zeroes it afterwards so the next report
   * covers only the following period.
   */
  public void reportStatus(boolean reset) {
    Log.info(
        this,
        3,
        "Datagrams received: " + getDatagramsReceived());
    if (reset) {
      resetCounters();
    }
  }
}
