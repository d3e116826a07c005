/*
 * Runs one HTTP GET or POST at a time on its own pausable thread, with a periodic ticker alongside
 * it. A caller starts a request with startRequest or startPostRequest, which store the parameters,
 * mark the loader busy (state 30) and unpause it. step() then runs doRequest(), which sends the
 * queued headers and any body, reads the response into responseData or into
 * ScriptObject.scriptData, and retries failures. When it finishes it returns to idle (state 1),
 * clears the queued headers, may queue a script event for the request id, and pauses. Callers poll
 * checkState and getResponseCode, and can end a request early with cancel or through checkTimeout.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpLoader extends PausableThread {
	/**
	 * When set, every request carries an "Encrypted: true" header.
	 */
	public static boolean encrypted = false;
	public static String magicKey = "C0DEFEEDDEADBEEF";

	private int retryCount;

	/**
	 * Body sent when startPostRequest is given postOffset 0; any other offset reads the body from
	 * ScriptObject.scriptData instead.
	 */
	public byte[] postData;
	/**
	 * Holds the body when destOffset is 0; otherwise the body is copied into
	 * ScriptObject.scriptData and this field keeps its previous value.
	 */
	public byte[] responseData;
	public int status;
	/**
	 * Running count of body bytes, updated inside the read loop so getBytesRead can report
	 * progress; after the read it also becomes contentLength.
	 */
	public int bytesRead;
	/**
	 * Starts as the length the connection reports (-1 when unknown) and is replaced by bytesRead
	 * once the body is read.
	 */
	public int contentLength;

	/**
	 * Response headers flattened into two parallel arrays, one entry per value, filled by
	 * doRequest and searched by getHeader.
	 */
	private String[] headerNames;
	private String[] headerValues;

	private String url;
	private int postOffset;
	private int postLength;
	private int destOffset;
	private int destLength;
	
	/**
	 * Milliseconds after the start of the current attempt at which checkTimeout resets the loader.
	 */
	public int timeout = 20000;

	/**
	 * -1 means no response was obtained; doRequest retries while it stays -1.
	 */
	int responseCode = -1;
	public boolean aborted = false;

	/**
	 * -1 means no request owns the loader, and checkState then treats it as matching any id.
	 */
	public int requestId = -1;

	/**
	 * Headers queued by addHeader; they are kept across retries and cleared when a request
	 * finishes or by cancel.
	 */
	private Vector requestKeys = new Vector();
	private Vector requestValues = new Vector();

	/**
	 * Start time of the current attempt in milliseconds, or 0 when idle, which checkTimeout reads
	 * as nothing to time.
	 */
	private long lastActivity = 0;
	HttpRequestBase request = null;
	// 1 = idle, 30 = reading
	private int state = 1;

	private int retryDelay = 10;

	private HttpURLConnection connection = null;

	/**
	 * Set by cancel; it stops retries and makes checkState report 20 or -10 until the next start
	 * clears it.
	 */
	private boolean cancelling = false;

	private PeriodicTicker worker = new PeriodicTicker(this);

	/**
	 * Starts the ticker first, then this loader's own thread.
	 */
	public HttpLoader() {
		super(true);
		worker.start();
		start();
	}

	/**
	 * Returns -20 while another id owns the loader or a request is reading, and 30 once idle,
	 * releasing the id at that point. So after request 5 finishes, checkState(5) gives 30 and a
	 * later checkState(7) also gives 30. While cancelling it gives 20 if idle and -10 if not.
	 */
	public int checkState(int id) {
		int state = -20;
		if (requestId == id || requestId == -1) {
			if (cancelling) {
				return this.state == 1 ? 20 : -10;
			}
			switch (this.state) {
			case 1:
				state = 30;
				requestId = -1;
				break;
			case 30:
				state = -20;
				break;
			default:
				state = 10;
				requestId = -1;
				break;
			}
		} else {
			state = -20;
		}
		return state;
	}

	/**
	 * Returns 0 and changes nothing when busy, else 1. A postLength of -1 makes doRequest send a
	 * GET, and state 30 is set before unpause so isBusy is already true when the call returns.
	 */
	public int startRequest(int requestId, String url, int destOffset, int destLenght) {
		if (isBusy())
			return 0;
		this.cancelling = false;
		this.requestId = requestId;
		this.url = url;
		this.postOffset = -1;
		this.postLength = -1;
		this.destOffset = destOffset;
		this.destLength = destLenght;
		this.state = 30;
		unpause();
		return 1;
	}

	/**
	 * Same as startRequest but with a body: postLength must be above 0 for a POST to be sent, and
	 * postOffset 0 selects postData.
	 */
	public int startPostRequest(int requestId, String url, int postOffset, int postLength,
			int destOffset, int destLenght) {
		if (isBusy())
			return 0;
		this.cancelling = false;
		this.url = url;
		this.requestId = requestId;
		this.postOffset = postOffset;
		this.postLength = postLength;
		this.destOffset = destOffset;
		this.destLength = destLenght;
		this.state = 30;
		unpause();
		return 1;
	}

	@Override
	public void step() {
		// Each new request starts its retry count at zero; no error from doRequest goes further
		// than this.
		retryCount = 0;
		try {
			doRequest();
		} catch (Throwable t) {
		}
	}

	public void log(String msg) {
		// dont log
	}

	/**
	 * Queues a header only when checkState does not report -20, so nothing can be added while a
	 * request is reading; the call also releases an idle loader's request id.
	 */
	public void addHeader(String header, String headerValue) {
		if (this.checkState(this.requestId) > -20) {
			requestKeys.addElement(header);
			requestValues.addElement(headerValue);
		}
	}

	/**
	 * Case-insensitive lookup that returns the first value for the name. It gives null before any
	 * response or when the name is absent, and a null key in the arrays never matches.
	 */
	public String getHeader(String header) {
		for (int n = 0; headerNames != null && n < headerNames.length; n++) {
			if (header.equalsIgnoreCase(headerNames[n])) {
				return headerValues[n];
			}
		}
		return null;
	}

	@Override
	protected void onExit() {
		if (worker != null) {
			worker.requestStop();
			worker = null;
		}
	}

	/**
	 * Abandons the current request: disconnecting makes the blocked read fail, and because aborted
	 * is already set, doRequest does not retry it.
	 */
	void reset() {
		this.requestId = -1;
		// Set before the disconnect, so that the failing read sees it and does not retry.
		aborted = true;
		try {
			if (this.connection != null)
				connection.disconnect();
		} catch (Throwable e) {
		}
		retryDelay = 10;
		connection = null;
		requestId = -1;
		CLevel.loadingBackgroundShown = false;
		state = 1;
		pause();
		lastActivity = 0;
	}

	/**
	 * Returns true while cancelling or when the timeout fired, and false when idle (lastActivity
	 * 0) or still within the limit. For example, with timeout 20000, an attempt started 20001 ms
	 * ago triggers reset.
	 */
	boolean checkTimeout() {
		if (!cancelling) {
			long elapsed = System.currentTimeMillis() - lastActivity;
			if (lastActivity == 0)
				return false;
			if (elapsed > timeout) {
				reset();
			} else
				return false;
			return true;
		}
		return true;
	}

	public void doRequest() {

		// Kept locally because reset can clear the field before the finishing event is queued.
		int requestId = this.requestId;
		status = -1;

		// Spaces become '+'; header values get the same treatment below.
		url = url.replace(' ', '+');
		aborted = false;
		connection = null;
		lastActivity = System.currentTimeMillis();

		responseCode = -1;
		try {
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			String userAgent = CrimeFiles3.getUserAgent();
			if (userAgent != null) {
				connection.addRequestProperty("User-Agent", userAgent);
			}
			connection.addRequestProperty("Connection", "Close");

			for (int n = 0; n < requestKeys.size(); n++) {
				String key = (String) requestKeys.elementAt(n);
				String value = (String) requestValues.elementAt(n);
				value = value.replace(' ', '+');
				if (key != "User-Agent" && value.length() != 0) {
					connection.addRequestProperty(key, value);
				}
			}

			if (encrypted) {
				connection.addRequestProperty("Encrypted", "true");
			}

			// A read that stalls for 10 s or a connect that takes over 15 s throws, and the catch
			// below turns that into a retry.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);

			if (postLength > 0) {
				byte[] bytes;

				// A non-zero offset takes postLength bytes from scriptData; for example, offset
				// 100 with length 20 sends bytes 100 to 119.
				if (postOffset != 0) {
					bytes = new byte[postLength];
					for (int n = 0; n < postLength; n++) {
						bytes[n] = ScriptObject.scriptData[postOffset + n];
					}
				} else {
					bytes = postData;
				}

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				OutputStream os = connection.getOutputStream();
				os.write(bytes);
				os.flush();
				os.close();
			} else {
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
			}

			// An error status (4xx, 5xx) has no input stream: its code is kept, with no body.
			InputStream inp = connection.getResponseCode() >= 400 ? new ByteArrayInputStream(new byte[0]) : connection.getInputStream();
			int thisReadSize;
			byte[] data;

			bytesRead = 0;
			contentLength = connection.getContentLength();
			try {
				// Each value of a repeated header gets its own entry, so a key with two values
				// appears twice.
				Map<String, List<String>> headers = connection.getHeaderFields();
				Object[] keyObjects = headers.keySet().toArray();
				String[] keys = new String[keyObjects.length];
				for (int n = 0; n < keyObjects.length; n++)
					keys[n] = (String) keyObjects[n];

				int n = 0;
				int totalHeaders = 0;
				for (n = 0; n < keys.length; n++) {
					totalHeaders += headers.get(keys[n]).size();
				}

				headerNames = new String[totalHeaders];
				headerValues = new String[totalHeaders];
				int valuePtr = 0;
				for (n = 0; n < keys.length; n++) {
					List<String> vals = headers.get(keys[n]);
					for (int index = 0; index < vals.size(); index++) {
						headerNames[valuePtr] = keys[n];
						headerValues[valuePtr] = vals.get(index);
						if ("content-length".equalsIgnoreCase(keys[n])) {
							try {
								Integer.parseInt(headerValues[valuePtr]);
							} catch (Exception e) {
							}
						}
						valuePtr++;
					}
				}
			} catch (Exception e) {
			}

			// read the body when its length is known; the buffer grows with
			// the bytes actually received
			if (contentLength > 0) {
				// The buffer starts at the smaller of the length and 16 KB: a length of 500 gives
				// 500, and 100000 gives 16384.
				try {
					byte[] nextBuffer = new byte[16 * 1024];
					ByteArrayOutputStream outbuf = new ByteArrayOutputStream(Math.min(contentLength, nextBuffer.length));
					try {
						while ((thisReadSize = inp.read(nextBuffer, 0, nextBuffer.length)) >= 0) {
							outbuf.write(nextBuffer, 0, thisReadSize);
							bytesRead += thisReadSize;
						}

						data = outbuf.toByteArray();
					} finally {
						outbuf.close();
					}
				} catch (Throwable e) {
					throw e;
				} finally {
					// Whether reading ended normally or by an exception, the stream is closed and
					// the response code taken before disconnecting.
					try {
						inp.close();
						contentLength = bytesRead;
						responseCode = connection.getResponseCode();
						connection.disconnect();
						connection = null;
					} catch (Throwable t) {
						throw t;
					}
				}
			} else { // length unknown, read it 16k at a time.

				byte[] nextBuffer = new byte[16 * 1024];
				// Here contentLength is 0 or below, so the buffer always starts at 4048 bytes.
				ByteArrayOutputStream outbuf = new ByteArrayOutputStream((contentLength > 0 ? contentLength : 4048));
				while ((thisReadSize = inp.read(nextBuffer, 0, nextBuffer.length)) >= 0) {
					outbuf.write(nextBuffer, 0, thisReadSize);
					bytesRead += thisReadSize;
				}
				inp.close();
				responseCode = connection.getResponseCode();
				connection.disconnect();
				connection = null;

				try {
					data = outbuf.toByteArray();
					contentLength = bytesRead;
				} finally {
					outbuf.close();
				}

			}

			// store the response in the script data or keep it as a buffer
			if (destOffset != 0) {
				// Rejects a negative offset, a body that would run past the end of scriptData, or
				// one larger than a positive destLength. With a 1000-byte array and offset 900, a
				// 150-byte body fails, and the IOException leads to the catch below and a retry.
				if (destOffset < 0 || bytesRead > ScriptObject.scriptData.length - destOffset
						|| (destLength > 0 && bytesRead > destLength)) {
					throw new IOException("response larger than destination");
				}
				System.arraycopy(data, 0, ScriptObject.scriptData, destOffset, bytesRead);
			} else {
				responseData = data;
			}
			retryDelay = 10;

		} catch (Throwable e) {
			// Any failure, including the destination check, leaves responseCode at -1.
			if (connection != null)
				try {
					connection.disconnect();
				} catch (Exception e2) {
				}
			responseCode = -1;
			retryDelay = 10;
			e.printStackTrace();
		}
		// if the response code is -1, lets retry the load, unless a timeout (reset) or a cancel
		// ended it.
		if (responseCode == -1 && retryCount < 3 && !aborted && !cancelling) {

			// retryCount is 0, 1 or 2 before each retry, so one request makes at most four
			// attempts, each retry being a recursive call.
			retryCount++;
			doRequest();

		}

		else {

			// Queued headers are dropped only here, so they apply to every attempt of one request.
			requestKeys.removeAllElements();
			requestValues.removeAllElements();

			retryCount = 0;
			state = 1;
			lastActivity = 0;
			// The event carries the id the request started with.
			if (CLevel.cameraRelative)
				if (IntHeap.data != null && !this.isStopped()) {
					ScriptEngine.queueCreateEvent(requestId);
				}
			this.request = null;
			this.pause();
		}
	}

	public void cancel() {
		// Queued headers are cleared unless a request is reading; in that case doRequest clears
		// them when it ends.
		if (checkState(requestId) > -20) {
			requestKeys.removeAllElements();
			requestValues.removeAllElements();
		}
		if (!isBusy()) {
			return;
		}
		try {
			// The flag is set before disconnecting, so the failing read sees cancelling and does
			// not retry.
			cancelling = true;
			if (request != null) {
				request.abort();
			}
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Gives the code only when idle, not cancelling and the id matches; otherwise it returns -1,
	 * the same value a failed request leaves.
	 */
	public int getResponseCode() {
		if (isBusy())
			return -1;
		if (checkState(requestId) < 30)
			return -1;
		try {
			return responseCode;
		} catch (Exception e) {
		}
		return -1;
	}

	public int getBytesRead() {
		return bytesRead;
	}

	public boolean isBusy() {
		return (this.state != 1);
	}

}
