/*
 * Base class for calendar workers that talk to a server over HTTP. fetchEvents wraps the
 * subclass's load. A stopped worker returns an empty list without sending a request. A success
 * clears the error flag, while a failure sets it, is logged, is optionally shown as a toast on the
 * main thread, and is rethrown. Static helpers handle the HTTP request, URL encoding, and
 * conversion between Date and ISO time text, and the times sent are always UTC.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the calendar workers that ask a server share: the ready signal, the error state after each
 * fetch, the optional toast, the stop, and plain HTTP with the date forms the services use.
 */
abstract class ServerCalendarWorker implements ICalendarWorker {

	/**
	 * Group 1 is the date with hours and minutes, group 2 the optional seconds, group 3 a fraction
	 * that is ignored, and group 4 a zone written as Z, ±hh:mm or ±hhmm.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d)(:\\d\\d)?(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)?");

	protected final GoGetActivity _main;
	protected final Context _context;
	protected final SharedPreferences _prefs;
	private final GenericObservable _fetcherObservable;
	/**
	 * Bound to the main looper, so the ready signal and the toasts run on the UI thread whichever
	 * thread posts them.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final String _tag;
	/**
	 * volatile because these flags are written on fetch and check threads and read on other
	 * threads.
	 */
	private volatile boolean _hasErrors;
	private volatile boolean _muteToast;
	/**
	 * Protected so that TokenCalendarWorker's tick check can skip its work once the worker is
	 * stopped.
	 */
	protected volatile boolean _stopped;

	ServerCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String tag) {
		_main = main;
		_context = context;
		_prefs = prefs;
		_fetcherObservable = fetcherObservable;
		_tag = tag;
	}

	/**
	 * The room's meetings in the range, straight from the server.
	 */
	protected abstract ArrayList<CalendarEvent> load(Date from, Date to) throws Exception;

	@Override
	public void muteToast(boolean mute) {
		_muteToast = mute;
	}

	/**
	 * Nothing to prepare before the first fetch (a sign-in happens on it), so the room is told at
	 * once that the worker is ready.
	 */
	@Override
	public void doStartupLoad() {
		// Clears any earlier stop, so a stopped worker can be started again.
		_stopped = false;
		// Posted rather than called directly, so observers always run on the main thread and only
		// after doStartupLoad has returned.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_fetcherObservable.triggerChanged();
			}
		});
	}

	@Override
	public void stopLoad() {
		_stopped = true;
	}

	@Override
	public boolean hasErrors() {
		return _hasErrors;
	}

	@Override
	public ArrayList<CalendarEvent> fetchEvents(Date from, Date to) throws Exception {
		// Returns without touching the error flag, so a stopped worker keeps its last error state.
		if (_stopped) {
			return new ArrayList<>();
		}
		try {
			ArrayList<CalendarEvent> events = load(from, to);
			// Cleared only after a complete load. An answer that fails partway through parsing
			// counts as a failure.
			_hasErrors = false;
			return events;
		} catch (Exception e) {
			failed("fetchEvents", e);
			// Rethrown unchanged, so the caller also sees the failure.
			throw e;
		}
	}

	/**
	 * The tick check uses this to clear the flag after a successful check.
	 */
	protected void setErrors(boolean hasErrors) {
		_hasErrors = hasErrors;
	}

	/**
	 * Marks the worker faulty, logs the cause and, unless muted, shows it.
	 */
	protected void failed(String method, final Exception e) {
		_hasErrors = true;
		InformationHandler.logException(_main, _tag, method, e);
		// Muting skips only the toast. The flag is set and the exception is logged either way.
		if (!_muteToast) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_context, _tag + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * A unit setting naming a service's address, with the real service when unset.
	 */
	protected String address(int resId, String defValue) {
		// Read under the bare resource name, so this is a unit-wide setting rather than a per-room
		// one.
		String value = PreferenceWrapper.getString(_prefs, _context.getString(resId), "");
		value = value.isEmpty() ? defValue : value;
		return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
	}

	/**
	 * An answer other than 2xx; the status tells a refused sign-in (401) from the rest.
	 */
	static class HttpError extends IOException {
		/**
		 * Kept so callers can test the status without parsing the message. get uses it to retry
		 * after a 401.
		 */
		final int status;

		HttpError(int status, String body) {
			super("HTTP " + status + ": " + body);
			this.status = status;
		}
	}

	/**
	 * One request; the body (or null) is sent with the given content type, headers come as
	 * name/value pairs. Returns the answer's body.
	 */
	static String request(String method, String url, String contentType, String body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod(method);
			// Stops at the last complete pair, so an odd trailing name is ignored.
			for (int i = 0; i + 1 < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			// A null body sends nothing and sets no content type, which is how the GETs work.
			// setDoOutput is what allows a body to be written.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Sends the request and waits for the status. Timeouts of 10 s for connecting and 20 s
			// for reading surface here or while reading, as IOExceptions.
			int status = connection.getResponseCode();
			// For 4xx and 5xx statuses, getInputStream would throw, so the server's explanation is
			// read from the error stream instead.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = read(in);
			// A 204 passes, since 204/100 is 2. A 302 that was not followed, or a 401, becomes an
			// HttpError that carries the status and the body.
			if (status / 100 != 2) {
				throw new HttpError(status, answer);
			}
			return answer;
		} finally {
			// The connection is always released, including when the request fails.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream can be null when the server sent no body.
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declared.
			return bytes.toString("UTF-8");
		}
	}

	static String encode(String value) {
		try {
			// URLEncoder does form encoding and turns spaces into "+", but in a path or query a
			// space must be "%20". A literal plus is already "%2B", so only spaces are changed: "a
			// b" becomes "a%20b".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			// UTF-8 is always supported, so this is never reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The form the services take: 2026-08-01T10:00:00Z.
	 */
	static String utc(Date date) {
		// A new format is made on each call, because SimpleDateFormat is not thread-safe and this
		// runs on several threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * An ISO time as the services give it, seconds, fraction and zone optional; without a zone
	 * it is UTC.
	 */
	static Date parseTime(String text) throws ParseException {
		// lookingAt anchors the match at the start but allows trailing text, and only the matched
		// part is used.
		Matcher m = TIME.matcher(text.trim());
		if (!m.lookingAt()) {
			throw new ParseException("Not a time: " + text, 0);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds default to ":00" and any fraction is dropped. So "T10:30Z" and "T10:30:00.5"
		// both read as 10:30:00 UTC.
		long time = format.parse(m.group(1) + (m.group(2) == null ? ":00" : m.group(2))).getTime();
		String zone = m.group(4);
		if (zone != null && !zone.equals("Z")) {
			String digits = zone.replace(":", "");
			int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
			// Turns the local time into UTC by subtracting the offset. For example, T10:00+02:00
			// gives 08:00 UTC, and T10:00-05:30 gives 15:30 UTC.
			time -= (zone.startsWith("-") ? -minutes : minutes) * 60000L;
		}
		return new Date(time);
	}

	/**
	 * The local midnight of a day (2026-08-01...), which is where an all-day meeting begins and ends.
	 */
	static Date parseDay(String text) throws ParseException {
		// Only the first ten characters are used, so a full dateTime also yields its date. The
		// device's default time zone decides which instant that midnight is. Text shorter than ten
		// characters throws StringIndexOutOfBoundsException rather than ParseException.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.substring(0, 10));
	}
}
