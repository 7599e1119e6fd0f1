package ca.syberia.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.web.HttpClient;
import ca.syberia.web.TestApplication;
import ca.syberia.web.WebResourceDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A controller's actions, views, layout, error page, messages, properties and uploads inside Jetty 5. */
public class AbstractControllerServletTest {

	/**
	 * Each method is reached as /app/ctl/<method> and by default shows /pages/ctl/<method>.jsp, as
	 * the expected strings in the tests show.
	 */
	public static class Controller extends AbstractControllerServlet {
		public void show() {
		}

		public void other() throws ControllerException {
			// Chooses the show view, so /app/ctl/other renders show.jsp.
			setView("show");
		}

		public void badView() throws ControllerException {
			// With the view "a/b", the test expects the error page for badView.
			setView("a/b");
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}

		public void away() {
			// The message survives the redirect and is shown once by the next view.
			setMessage("saved");
			setRedirect("/app/ctl/show");
		}

		public void twice() {
			setMessage("one");
			// Two messages set in one action are shown as "<p>one</p><p>two</p>".
			setMessage("two");
		}

		public void apply() throws ControllerException {
			Bean bean = new Bean();
			// Only parameters named !{bean.*} apply to the bean. The count "0x10" is read as 16,
			// and other.name and plain are ignored, giving "box16".
			applyProperties(bean, getParameters("bean"));
			getRequest().setAttribute("out", bean.getName() + bean.getCount());
		}

		public void upload() throws Exception {
			// The file part's raw bytes, plus the plain form field "note" taken from
			// getParameters(null).
			getRequest().setAttribute("out",
					Arrays.toString(getUploadedFileBytes()) + " " + getParameters((String) null).get("note")[0]);
		}
	}

	public static class Bean {
		private String m_name;
		private int m_count;

		public String getName() {
			return m_name;
		}

		public void setName(String name) {
			m_name = name;
		}

		public int getCount() {
			return m_count;
		}

		public void setCount(int count) {
			m_count = count;
		}
	}

	/** Writes what the application's JSPs would. */
	public static class Jsp extends HttpServlet {
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getServletPath();
			PrintWriter writer = response.getWriter();
			if (path.equals("/pages/layout.jsp")) {
				// The layout wraps the rendered view, taken from the layoutBody attribute, in
				// square brackets.
				writer.print("[" + request.getAttribute("layoutBody") + "]");
			} else if (path.equals("/pages/error.jsp")) {
				// The exception comes from the standard servlet error attribute.
				writer.print("error: " + ((Exception) request.getAttribute("javax.servlet.error.exception")).getMessage());
			} else {
				AbstractControllerServlet controller = (AbstractControllerServlet) request.getAttribute("controller");
				// getMessage() is null when no message is pending.
				writer.print(path + " " + request.getAttribute("out") + " " + controller.getMessage());
			}
			// Flushes so the text reaches the response before service returns.
			writer.flush();
		}
	}

	private TestApplication m_application;

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("ctl", "/app/*", Controller.class.getName()),
				new WebResourceDescription("jsp", "*.jsp", Jsp.class.getName()) });
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	private String page(String path) throws IOException {
		return m_application.get(path).getResponseBodyAsString();
	}

	@Test
	public void actionRunsThenItsViewInsideTheLayout() throws Exception {
		assertEquals("[/pages/ctl/show.jsp null null]", page("/app/ctl/show"));
		assertEquals("[/pages/ctl/show.jsp null null]", page("/app/ctl/other"));
	}

	@Test
	public void failingUnknownAndIllFormedRequestsShowTheErrorPage() throws Exception {
		assertEquals("error: Method 'fail' caused an error.", page("/app/ctl/fail"));
		assertEquals("error: No method 'none' found.", page("/app/ctl/none"));
		assertEquals("error: Method 'badView' caused an error.", page("/app/ctl/badView"));
		// The path has no action segment after the controller name.
		assertEquals("error: Request path not well-formed: /app/show", page("/app/show"));
	}

	@Test
	public void messageOutlivesARedirectUntilAViewShowsIt() throws Exception {
		HttpClient client = m_application.get("/app/ctl/away");
		// This client does not follow redirects, so the 302 and its Location header are seen
		// directly.
		assertEquals(302, client.getResponseCode());
		assertTrue(client.getResponseHeader("Location").endsWith("/app/ctl/show"));
		assertEquals("[/pages/ctl/show.jsp null saved]", page("/app/ctl/show"));
		// The message was used up by the previous view.
		assertEquals("[/pages/ctl/show.jsp null null]", page("/app/ctl/show"));
		assertEquals("[/pages/ctl/twice.jsp null <p>one</p><p>two</p>]", page("/app/ctl/twice"));
	}

	@Test
	public void applyPropertiesSetsTheBeansOwnParameters() throws Exception {
		// Decoded, the names read !{bean.name}, !{bean.count} and !{other.name}.
		assertEquals("[/pages/ctl/apply.jsp box16 null]",
				page("/app/ctl/apply?%21%7Bbean.name%7D=box&%21%7Bbean.count%7D=0x10&%21%7Bother.name%7D=x&plain=y"));
	}

	@Test
	public void textWrittenToTheWrapperWithoutAFlushIsCaptured() {
		// Every call on this response returns null, so the wrapper's writer must not depend on the
		// real response.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
		StringResponseWrapper wrapper = new StringResponseWrapper(response);
		// No flush is made, yet getString still returns the text, including the non-ASCII
		// character.
		wrapper.getWriter().print("caf\u00e9");
		assertEquals("caf\u00e9", wrapper.getString());
	}

	@Test
	public void multipartPostHandsTheUploadedBytesToTheAction() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A multipart body with boundary xyz, holding a "note" field and a file part.
		body.write(("--xyz\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
				+ "--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.bin\"\r\n\r\n").getBytes());
		// The file bytes include 0, -1 and a CR LF pair, so the upload must keep a line break that
		// sits inside the content.
		body.write(new byte[] { 0, -1, 13, 10 });
		body.write("\r\n--xyz--\r\n".getBytes());
		HttpClient client = new HttpClient(m_application.url("/app/ctl/upload"));
		client.setRequestHeader("Content-Type", "multipart/form-data; boundary=xyz");
		client.post(body.toByteArray(), 0, body.size());
		client.end();
		// The reply is read after end(), which the client still allows.
		assertEquals("[/pages/ctl/upload.jsp [0, -1, 13, 10] hi null]", client.getResponseBodyAsString());
	}
}
