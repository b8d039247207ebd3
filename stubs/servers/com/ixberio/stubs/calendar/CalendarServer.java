// Stand-in for Exchange Web Services, Microsoft Graph, Google Calendar and their sign-in (see the class comment).
package com.ixberio.stubs.calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the calendar services the app reads (they can't be had here), on 127.0.0.1, all
 * on one port so that every address setting points at http://127.0.0.1:PORT:
 * - Exchange Web Services: POST /EWS/Exchange.asmx, FindItem with a CalendarView on the
 *   calendar of a mailbox (basic auth "DOMAIN\\user:password"; unknown mailbox: an Error response
 *   message ErrorNonExistentMailbox; impersonation by an account not allowed to: a SOAP fault);
 * - Microsoft sign-in: POST /TENANT/oauth2/v2.0/token (grant_type=refresh_token);
 * - Microsoft Graph: GET /v1.0/users/ID/calendarView?startDateTime&endDateTime[&$top] and
 *   /v1.0/users/ID/calendar (unknown user 404, bad token 401, as Graph answers);
 * - Google sign-in: POST /token (grant_type=refresh_token);
 * - Google Calendar: GET /calendar/v3/calendars/ID/events?timeMin&timeMax&singleEvents&orderBy
 *   and /calendar/v3/calendars/ID (404, 401 as Google answers).
 * Access tokens are made up per sign-in and held in memory (a restarted stand-in refuses old ones
 * with 401, as an expired token is refused). Every answer holds the requested room's meetings
 * that overlap the requested range.
 *
 * The data file (see calendar-data.json beside this package):
 * {"ews": {"accounts": [{"user": "DOMAIN\\user", "password": "...", "impersonation": true}]},
 *  "o365": {"tenants": {"TENANT": "REFRESH-TOKEN"}},
 *  "google": {"tokens": ["REFRESH-TOKEN", ...]},
 *  "rooms": [{"ews": "mailbox", "o365": "user id or address", "google": "calendar id",
 *             "meetings": [{"subject", "organiser", "start", "end", "allDay"}]}]}
 * A room has any of the three names. start and end are either offsets from the minute the file
 * was read ("-30m", "+2h", "+1h30m", "+1d"), or local times "2026-08-01T10:00" (days
 * "2026-08-01" for all-day meetings). An all-day meeting takes whole local days, start to end
 * day included.
 * Standalone: CalendarServer data.json [port]
 */
public class CalendarServer {

	private static final Pattern OFFSET = Pattern.compile("([+-])((\\d+[dhm])+)");
	private static final Pattern PART = Pattern.compile("(\\d+)([dhm])");
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

	private final JSONObject _data;
	private final Map<String, List<Meeting>> _rooms = new HashMap<>();
	private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
	private final HttpServer _server;

	static class Meeting {
		String subject;
		String organiser;
		Instant start;
		Instant end;
		boolean allDay;
	}

	public CalendarServer(String dataFile, int port) throws Exception {
		_data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		Instant base = Instant.now().truncatedTo(ChronoUnit.MINUTES);
		JSONArray rooms = _data.getJSONArray("rooms");
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			List<Meeting> meetings = new ArrayList<>();
			JSONArray list = room.optJSONArray("meetings");
			for (int j = 0; list != null && j < list.length(); j++) {
				JSONObject m = list.getJSONObject(j);
				Meeting meeting = new Meeting();
				meeting.subject = m.optString("subject");
				meeting.organiser = m.optString("organiser");
				meeting.allDay = m.optBoolean("allDay");
				meeting.start = when(m.getString("start"), base, meeting.allDay, false);
				meeting.end = when(m.getString("end"), base, meeting.allDay, true);
				meetings.add(meeting);
			}
			meetings.sort((a, b) -> a.start.compareTo(b.start));
			for (String source : new String[]{"ews", "o365", "google"}) {
				if (room.has(source)) {
					_rooms.put(source + " " + room.getString(source).toLowerCase(), meetings);
				}
			}
		}
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CalendarServer server = new CalendarServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8095);
		System.out.println("calendar stand-in on http://127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/**
	 * An offset from base or a local time; an all-day meeting's end is the midnight after its day.
	 */
	static Instant when(String text, Instant base, boolean allDay, boolean end) {
		Instant time;
		Matcher offset = OFFSET.matcher(text.trim());
		if (offset.matches()) {
			long minutes = 0;
			for (Matcher part = PART.matcher(offset.group(2)); part.find(); ) {
				minutes += Long.parseLong(part.group(1)) * (part.group(2).equals("d") ? 1440 : part.group(2).equals("h") ? 60 : 1);
			}
			time = base.plus(offset.group(1).equals("-") ? -minutes : minutes, ChronoUnit.MINUTES);
		} else if (text.trim().length() == 10) {
			time = LocalDate.parse(text.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant();
		} else {
			time = LocalDateTime.parse(text.trim()).atZone(ZoneId.systemDefault()).toInstant();
		}
		if (!allDay) {
			return time;
		}
		LocalDate day = time.atZone(ZoneId.systemDefault()).toLocalDate();
		return (end ? day.plusDays(1) : day).atStartOfDay(ZoneId.systemDefault()).toInstant();
	}

	/**
	 * The meetings of a room overlapping [from, to); a null bound is open.
	 */
	private List<Meeting> meetings(List<Meeting> all, Instant from, Instant to) {
		List<Meeting> found = new ArrayList<>();
		for (Meeting m : all) {
			if ((to == null || m.start.isBefore(to)) && (from == null || m.end.isAfter(from))) {
				found.add(m);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			Matcher m;
			if (path.equals("/EWS/Exchange.asmx")) {
				ews(exchange);
			} else if ((m = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token").matcher(path)).matches()) {
				microsoftToken(exchange, decode(m.group(1)));
			} else if (path.equals("/token")) {
				googleToken(exchange);
			} else if ((m = Pattern.compile("/v1\\.0/users/([^/]+)/(calendarView|calendar)").matcher(path)).matches()) {
				graph(exchange, decode(m.group(1)), m.group(2).equals("calendarView"), query);
			} else if ((m = Pattern.compile("/calendar/v3/calendars/([^/]+)(/events)?").matcher(path)).matches()) {
				google(exchange, decode(m.group(1)), m.group(2) != null, query);
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	// Exchange Web Services

	private void ews(HttpExchange exchange) throws Exception {
		JSONObject account = null;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			JSONArray accounts = _data.getJSONObject("ews").getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				if (pair.length == 2 && a.getString("user").equalsIgnoreCase(pair[0]) && a.getString("password").equals(pair[1])) {
					account = a;
				}
			}
		}
		if (account == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
			send(exchange, 401, "text/plain", "401 Unauthorized");
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
		Element version = first(request, TYPES, "RequestServerVersion");
		Element view = first(request, MESSAGES, "CalendarView");
		Element mailbox = first(request, TYPES, "EmailAddress");
		if (first(request, MESSAGES, "FindItem") == null || view == null || mailbox == null) {
			fault(exchange, "ErrorSchemaValidation", "The request failed schema validation: FindItem with a CalendarView on a mailbox's calendar expected.");
			return;
		}
		if (version == null || !version.getAttribute("Version").matches("Exchange20(07_SP1|10|10_SP1|10_SP2|13)")) {
			fault(exchange, "ErrorInvalidServerVersion", "The specified server version is invalid.");
			return;
		}
		if (first(request, TYPES, "ExchangeImpersonation") != null && !account.optBoolean("impersonation")) {
			fault(exchange, "ErrorImpersonateUserDenied", "The account does not have permission to impersonate the requested user.");
			return;
		}
		List<Meeting> room = _rooms.get("ews " + mailbox.getTextContent().trim().toLowerCase());
		StringBuilder answer = new StringBuilder("<m:FindItemResponseMessage ResponseClass=\"");
		if (room == null) {
			answer.append("Error\"><m:MessageText>The SMTP address has no mailbox associated with it.</m:MessageText>"
					+ "<m:ResponseCode>ErrorNonExistentMailbox</m:ResponseCode></m:FindItemResponseMessage>");
		} else {
			List<Meeting> found = meetings(room, Instant.parse(view.getAttribute("StartDate")), Instant.parse(view.getAttribute("EndDate")));
			answer.append("Success\"><m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView=\"").append(found.size())
					.append("\" IncludesLastItemInRange=\"true\"><t:Items>");
			for (Meeting meeting : found) {
				answer.append("<t:CalendarItem><t:ItemId Id=\"").append(UUID.randomUUID()).append("\"/><t:Subject>").append(escape(meeting.subject))
						.append("</t:Subject><t:Start>").append(meeting.start).append("</t:Start><t:End>").append(meeting.end)
						.append("</t:End><t:IsAllDayEvent>").append(meeting.allDay).append("</t:IsAllDayEvent><t:Organizer><t:Mailbox><t:Name>")
						.append(escape(meeting.organiser)).append("</t:Name></t:Mailbox></t:Organizer></t:CalendarItem>");
			}
			answer.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
		}
		send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<m:FindItemResponse xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
				+ answer + "</m:ResponseMessages></m:FindItemResponse></s:Body></s:Envelope>");
	}

	private void fault(HttpExchange exchange, String code, String message) throws IOException {
		send(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
				+ "<faultcode xmlns:a=\"" + TYPES + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">" + message
				+ "</faultstring><detail><e:ResponseCode xmlns:e=\"" + TYPES + "\">" + code + "</e:ResponseCode></detail>"
				+ "</s:Fault></s:Body></s:Envelope>");
	}

	private static Element first(Document document, String namespace, String name) {
		NodeList list = document.getElementsByTagNameNS(namespace, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Sign-in services: a refresh token the data names buys an access token

	private void microsoftToken(HttpExchange exchange, String tenant) throws Exception {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject tenants = _data.getJSONObject("o365").getJSONObject("tenants");
		if (!tenants.has(tenant)) {
			send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_request")
					.put("error_description", "AADSTS90002: Tenant '" + tenant + "' not found.").toString());
		} else if (!"refresh_token".equals(form.get("grant_type")) || !tenants.getString(tenant).equals(form.get("refresh_token"))) {
			send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_grant")
					.put("error_description", "AADSTS70000: The provided grant is invalid or malformed.").toString());
		} else {
			send(exchange, 200, "application/json", new JSONObject().put("token_type", "Bearer").put("scope", form.get("scope"))
					.put("expires_in", 3599).put("access_token", issue("o365")).toString());
		}
	}

	private void googleToken(HttpExchange exchange) throws Exception {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray tokens = _data.getJSONObject("google").getJSONArray("tokens");
		boolean known = false;
		for (int i = 0; i < tokens.length(); i++) {
			known |= tokens.getString(i).equals(form.get("refresh_token"));
		}
		if (!"refresh_token".equals(form.get("grant_type")) || !known) {
			send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_grant").put("error_description", "Bad Request").toString());
		} else {
			send(exchange, 200, "application/json", new JSONObject().put("access_token", issue("google")).put("expires_in", 3599)
					.put("scope", "https://www.googleapis.com/auth/calendar.readonly").put("token_type", "Bearer").toString());
		}
	}

	private String issue(String service) {
		String token = UUID.randomUUID().toString();
		_tokens.add(service + " " + token);
		return token;
	}

	private boolean authorised(HttpExchange exchange, String service) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") && _tokens.contains(service + " " + auth.substring(7));
	}

	// Microsoft Graph

	private void graph(HttpExchange exchange, String user, boolean view, Map<String, String> query) throws Exception {
		List<Meeting> room = _rooms.get("o365 " + user.toLowerCase());
		if (!authorised(exchange, "o365")) {
			graphError(exchange, 401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience.");
		} else if (room == null) {
			graphError(exchange, 404, "ErrorInvalidUser", "The requested user '" + user + "' is invalid.");
		} else if (!view) {
			send(exchange, 200, "application/json", new JSONObject().put("id", "AAMk-" + user.hashCode()).put("name", "Calendar").toString());
		} else if (!query.containsKey("startDateTime") || !query.containsKey("endDateTime")) {
			graphError(exchange, 400, "ErrorInvalidParameter", "This request requires a time window specified by the query string parameters StartDateTime and EndDateTime.");
		} else {
			List<Meeting> found = meetings(room, OffsetDateTime.parse(query.get("startDateTime")).toInstant(), OffsetDateTime.parse(query.get("endDateTime")).toInstant());
			int top = Integer.parseInt(query.getOrDefault("$top", "10"));
			JSONArray value = new JSONArray();
			for (Meeting m : found.subList(0, Math.min(top, found.size()))) {
				value.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("subject", m.subject).put("isAllDay", m.allDay)
						.put("organizer", new JSONObject().put("emailAddress", new JSONObject().put("name", m.organiser)))
						.put("start", graphTime(m.start, m.allDay)).put("end", graphTime(m.end, m.allDay)));
			}
			send(exchange, 200, "application/json", new JSONObject().put("value", value).toString());
		}
	}

	/**
	 * UTC, as Graph gives times when no zone is asked for; all-day meetings at midnight of their days.
	 */
	private static JSONObject graphTime(Instant time, boolean allDay) throws Exception {
		LocalDateTime local = allDay ? time.atZone(ZoneId.systemDefault()).toLocalDateTime() : LocalDateTime.ofInstant(time, ZoneOffset.UTC);
		return new JSONObject().put("dateTime", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS"))).put("timeZone", "UTC");
	}

	private void graphError(HttpExchange exchange, int status, String code, String message) throws Exception {
		send(exchange, status, "application/json", new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
	}

	// Google Calendar

	private void google(HttpExchange exchange, String calendarId, boolean events, Map<String, String> query) throws Exception {
		List<Meeting> room = _rooms.get("google " + calendarId.toLowerCase());
		if (!authorised(exchange, "google")) {
			googleError(exchange, 401, "Request had invalid authentication credentials.");
		} else if (room == null) {
			googleError(exchange, 404, "Not Found");
		} else if (!events) {
			send(exchange, 200, "application/json", new JSONObject().put("kind", "calendar#calendar").put("id", calendarId)
					.put("summary", calendarId).put("timeZone", ZoneId.systemDefault().getId()).toString());
		} else if ("startTime".equals(query.get("orderBy")) && !"true".equals(query.get("singleEvents"))) {
			googleError(exchange, 400, "The requested ordering is not available for the particular query.");
		} else {
			List<Meeting> found = meetings(room, query.containsKey("timeMin") ? OffsetDateTime.parse(query.get("timeMin")).toInstant() : null,
					query.containsKey("timeMax") ? OffsetDateTime.parse(query.get("timeMax")).toInstant() : null);
			JSONArray items = new JSONArray();
			for (Meeting m : found) {
				items.put(new JSONObject().put("kind", "calendar#event").put("id", UUID.randomUUID().toString().replace("-", ""))
						.put("status", "confirmed").put("summary", m.subject).put("organizer", new JSONObject().put("displayName", m.organiser))
						.put("start", googleTime(m.start, m.allDay)).put("end", googleTime(m.end, m.allDay)));
			}
			send(exchange, 200, "application/json", new JSONObject().put("kind", "calendar#events").put("summary", calendarId).put("items", items).toString());
		}
	}

	private static JSONObject googleTime(Instant time, boolean allDay) throws Exception {
		return allDay ? new JSONObject().put("date", time.atZone(ZoneId.systemDefault()).toLocalDate().toString())
				: new JSONObject().put("dateTime", time.toString());
	}

	private void googleError(HttpExchange exchange, int status, String message) throws Exception {
		send(exchange, status, "application/json", new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)).toString());
	}

	// plumbing

	private static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return Collections.unmodifiableMap(values);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
