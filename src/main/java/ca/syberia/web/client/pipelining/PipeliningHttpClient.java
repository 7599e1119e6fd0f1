package ca.syberia.web.client.pipelining;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.thread.ThreadFactoryImpl;
import ca.syberia.web.client.AbstractHttpClient;
import ca.syberia.web.client.DataBufferHttpResponseBuilder;
import ca.syberia.web.client.HttpRequest;
import ca.syberia.web.client.HttpResponseHandler;
import ca.syberia.web.client.HttpResponseStatus;
import ca.syberia.web.socket.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclass of the HttpClient that supports HTTP Pipelining. This class uses a separate thread to handle the reading of the http response, allowing the next
 * request to be sent over the wire.
 * <P>
 * If there is an I/O failure, it is up to the calling client to create a new
 * client to recover.
 */
public class PipeliningHttpClient extends AbstractHttpClient<DataBuffer> {
   /**
    * Connections idle this long let the single reader thread exit; the pool starts it again on the
    * next submit.
    */
   private static final long THREAD_KEEP_ALIVE_SECONDS = 60;
   private static final int MAX_NUM_THREADS = 2;
   
   private final String m_name;
   private final ExecutorService m_executor;
   
   public PipeliningHttpClient(final String url) throws MalformedURLException {
      this(url, DEFAULT_LOG_VERBOSITY);
   }
   
   public PipeliningHttpClient(final String url, final int logVerbosity) throws MalformedURLException {
      this(url, null, logVerbosity);
   }
   
   public PipeliningHttpClient(final URL url) {
      this(url, DEFAULT_LOG_VERBOSITY);
   }
   
   public PipeliningHttpClient(final URL url, final int logVerbosity) {
      this(url, null, logVerbosity);
   }

   public PipeliningHttpClient(final String url, final SocketFactory socketFactory, final int logVerbosity) throws MalformedURLException {
      this(new URL(url), socketFactory, logVerbosity);
   }
   
   public PipeliningHttpClient(final URL url, final SocketFactory socketFactory, final int logVerbosity) {
      super(new PipeliningDataBufferHttpResponseBuilder(logVerbosity), url, true, socketFactory, logVerbosity);
      
      m_name = "pipeline";
      
      // With an unbounded queue, the pool grows past its core of zero only when no worker is
      // running. Responses are therefore normally read one at a time, in submission order, which
      // is the order the server answers pipelined requests.
      m_executor = new ThreadPoolExecutor(0, //core pool size
            MAX_NUM_THREADS, //max threads
            THREAD_KEEP_ALIVE_SECONDS, //keep alive
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            createThreadFactory(getName()),
            new ThreadPoolExecutor.CallerRunsPolicy() {
         // Rejection happens only once the executor is shut down, because the queue never fills.
         // Unlike the stock CallerRunsPolicy, which discards tasks after shutdown, this runs the
         // reader on the caller anyway.
         @Override
         public void rejectedExecution(final Runnable r, final ThreadPoolExecutor e) {
            Log.warning(PipeliningHttpClient.this, 63, getName() + ": Reading HTTP Response on caller thread");
            r.run();
         }
      }
         );
   }
   
   public String getName() {
      return m_name;
   }

   private static ThreadFactoryImpl createThreadFactory(final String name) {
      return new ThreadFactoryImpl(
            new ThreadFactoryImpl.PrefixProvider() {
               public String getPrefix() {
                  return StringHelper.getThreadName("http", name) + '-';
               }
         });
   }
   
   /**
    * Execute the request. The request is sent on the calling thread and the response is read
    * on a separate thread and passed to the handler.
    * <p>
    * A request body, if any, must have a known content length.
    * @param request The request to use
    * @param handler The handler to handle the response
    */
   public void execute(final HttpRequest request , final HttpResponseHandler<DataBuffer> handler) throws IOException {
      // Only the host is compared, case-sensitively; port and scheme are not checked.
      if (!request.getUrl().getHost().equals(getUrl().getHost())) {
         throw new IllegalArgumentException("Cannot change host for the same client (was: " + getUrl().getHost() + ", but want to use " + request.getUrl().getHost());
      }
      
      // A length of -1 means the body size is unknown, and such requests are refused.
      if (request.getBody() != null && request.getBody().getContentLength() == -1) {
         throw new IllegalArgumentException("Request body must have a content length to use pipelining");
      }
      
      // The request goes out on the calling thread before its reader is queued, so reader order
      // follows send order.
      final InputStream inputStream = sendRequest(request);
      
      final ResponseBuilder builder = new ResponseBuilder(inputStream, handler);
      
      m_executor.submit(builder);
   }
   
   @Override
   public void end() {
      // This interrupts a reader in progress and drops queued readers without calling their
      // handlers.
      m_executor.shutdownNow();
      
      // Waiting on a separate thread keeps end() from blocking. It also avoids a reader that calls
      // end() after ABORT waiting 30 seconds on its own executor. The connection closes only after
      // the readers stop or the wait times out.
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               m_executor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
               // The interrupt flag is cleared, and the connection is closed regardless.
               Thread.interrupted();
            }
            
            try {
               PipeliningHttpClient.super.end();
               Log.info(PipeliningHttpClient.this, 400, getName() + " closed http client");
            } catch (final IOException e) {
               Log.warning(this, 132, getName() + " failed to end properly", e);
            }
         }
         
      }, "Shutdown-" + getName()).start();
   }

   /**
    * Buider specifically for the pipelining client. For HTTP pipelining, we require the a content-length
    * to be set.
    */
   private static final class PipeliningDataBufferHttpResponseBuilder extends DataBufferHttpResponseBuilder {

      PipeliningDataBufferHttpResponseBuilder(final int logVerbosity) {
         super(logVerbosity);
      }
      
      /**
       * Overridden to throw an exception if the content length was not set
       */
      @Override
      protected DataBuffer readBody(
            final HttpResponseStatus status, 
            final InputStream inputStream,         
            final String url, 
            final int contentLength) throws IOException {
         // All pipelined responses share one stream. Without a content length, the end of this
         // response cannot be found, so later responses could not be located.
         if (contentLength < 0) {
            throw new IOException("Cannot parse pipelined response without content length (" + status + ')');
         }
         return super.readBody(status, inputStream, url, contentLength);
      }
   }
   
   class ResponseBuilder implements Callable<Void> {
      private final InputStream m_inputStream;
      private final HttpResponseHandler<DataBuffer> m_handler;
      
      public ResponseBuilder(final InputStream inputStream, final HttpResponseHandler<DataBuffer> handler) {
         m_inputStream = inputStream;
         m_handler = handler;
      }
      
      @Override
      public Void call() {
         try {
            final HttpResponseHandler.State state = processResponse(new ProgressMonitor("Read response", Log.UNKNOWN), m_inputStream, m_handler);
            // ABORT ends the whole client, so readers still queued for later requests are dropped
            // too.
            if (state == HttpResponseHandler.State.ABORT) {
               Log.debug(this, 164, "Aborting current connection - will reconnect on next call");
               end();
            }
         } catch (final Exception e) {
            // Every failure, including a missing content length, goes to the handler only. The
            // client is not ended here.
            m_handler.onFailure(e);
         }
         
         return null;
      }
   }
   
}
