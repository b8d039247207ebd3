/*
 * Fetches a room's meetings from an Exchange server. It posts a SOAP FindItem request with a
 * CalendarView over the requested range and turns the XML answer into CalendarEvents. The
 * constructor fixes the URL, the basic authentication header, the schema version and the optional
 * impersonation once, and every load builds its request from these and the range. The worker never
 * reports push, so it is fetched on every tick. ServerCalendarWorker.fetchEvents wraps load, which
 * handles stopping and keeps the error flag.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A room's Exchange calendar through Exchange Web Services: a FindItem with a CalendarView on the
 * room's mailbox calendar, signed in with the domain's service account (basic authentication),
 * optionally impersonating a user. It polls: the room fetches on every tick.
 */
public class EWSCalendarWorker extends ServerCalendarWorker {

	private static final String TAG = "EWSCalendarWorker";
	/**
	 * These are the namespaces of the item fields and of the response wrappers. Every element
	 * lookup names one of them, because the parser is namespace-aware.
	 */
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

	private final String _url;
	private final String _authorization;
	private final String _resourceEmail;
	private final boolean _use2007;
	private final String _impersonatedUser;

	/**
	 * The URL's scheme follows useHttp; the impersonated user counts only when impersonate is on.
	 * The action would be told of changes by notifications, which a polling worker doesn't use.
	 */
	public EWSCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String domain, String url, String username, String password, String resourceEmail, boolean useHttp, boolean use2007, boolean impersonate, String impersonatedUser, ICalendarAction action) {
		super(main, context, prefs, fetcherObservable, TAG);
		_url = (useHttp ? "http://" : "https://") + url.trim().replaceFirst("^[a-zA-Z]+://", "");
		String account = (domain == null || domain.isEmpty() ? "" : domain + "\\") + username + ":" + password;
		_authorization = "Basic " + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		_resourceEmail = resourceEmail;
		_use2007 = use2007;
		// Null means no impersonation header is sent. A blank user counts as off even when
		// impersonate is true.
		_impersonatedUser = impersonate && impersonatedUser != null && !impersonatedUser.isEmpty() ? impersonatedUser : null;
	}

	@Override
	public boolean isPush() {
		return false;
	}

	/**
	 * The room asks for no change notifications (false): the worker polls, which is all it does.
	 */
	public void setShouldWatch(boolean watch) {
	}

	@Override
	protected ArrayList<CalendarEvent> load(Date from, Date to) throws Exception {
		// request throws HttpError for any status outside 2xx, so only a successful body reaches
		// the parser.
		String answer = request("POST", _url, "text/xml; charset=utf-8", findItem(from, to), "Authorization", _authorization);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This is required for getElementsByTagNameNS. Without it, every lookup below would find
		// nothing.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));

		Element message = first(document.getDocumentElement(), MESSAGES, "FindItemResponseMessage");
		// A missing response message, as with a SOAP fault, fails the load, and so does a
		// ResponseClass of Warning or Error. The exception carries the server's MessageText, or
		// the whole answer when there is none. fetchEvents then logs it and marks the worker
		// faulty.
		if (message == null || !"Success".equals(message.getAttribute("ResponseClass"))) {
			Element text = message == null ? null : first(message, MESSAGES, "MessageText");
			throw new Exception("EWS FindItem: " + (text == null ? answer : text.getTextContent()));
		}
		ArrayList<CalendarEvent> events = new ArrayList<>();
		// Calendar items are found at any depth under the message, in document order.
		NodeList items = message.getElementsByTagNameNS(TYPES, "CalendarItem");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// The organizer's Name sits below Organizer/Mailbox. Because text searches all
			// descendants, that nesting does not have to be walked.
			Element organizer = first(item, TYPES, "Organizer");
			// A missing IsAllDayEvent reads as "" and so as false. A missing Start or End reads as
			// "", which parseTime rejects, and that fails the whole load.
			events.add(new CalendarEvent(text(item, "Subject"),
					organizer == null ? "" : text(organizer, "Name"),
					parseTime(text(item, "Start")), parseTime(text(item, "End")),
					Boolean.parseBoolean(text(item, "IsAllDayEvent"))));
		}
		return events;
	}

	private static Element first(Element parent, String namespace, String name) {
		NodeList list = parent.getElementsByTagNameNS(namespace, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * Looks only in the types namespace. An absent element gives "", and the text is trimmed.
	 */
	private static String text(Element parent, String name) {
		Element element = first(parent, TYPES, name);
		return element == null ? "" : element.getTextContent().trim();
	}

	/**
	 * The IdOnly shape plus the listed properties limits the answer to the fields load reads. The
	 * version header selects the 2007 SP1 or the 2010 SP2 schema. The calendar folder with a
	 * Mailbox element targets the room's mailbox rather than the signed-in account's own mailbox.
	 */
	private String findItem(Date from, Date to) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"" + TYPES + "\" xmlns:m=\"" + MESSAGES + "\">"
				+ "<soap:Header><t:RequestServerVersion Version=\"" + (_use2007 ? "Exchange2007_SP1" : "Exchange2010_SP2") + "\"/>"
				+ (_impersonatedUser == null ? "" : "<t:ExchangeImpersonation><t:ConnectingSID><t:PrimarySmtpAddress>"
						+ escape(_impersonatedUser) + "</t:PrimarySmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>")
				+ "</soap:Header><soap:Body><m:FindItem Traversal=\"Shallow\">"
				+ "<m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:AdditionalProperties>"
				+ "<t:FieldURI FieldURI=\"item:Subject\"/><t:FieldURI FieldURI=\"calendar:Start\"/><t:FieldURI FieldURI=\"calendar:End\"/>"
				+ "<t:FieldURI FieldURI=\"calendar:IsAllDayEvent\"/><t:FieldURI FieldURI=\"calendar:Organizer\"/>"
				+ "</t:AdditionalProperties></m:ItemShape>"
				+ "<m:CalendarView StartDate=\"" + utc(from) + "\" EndDate=\"" + utc(to) + "\"/>"
				+ "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"calendar\"><t:Mailbox><t:EmailAddress>" + escape(_resourceEmail)
				+ "</t:EmailAddress></t:Mailbox></t:DistinguishedFolderId></m:ParentFolderIds>"
				+ "</m:FindItem></soap:Body></soap:Envelope>";
	}

	/**
	 * Escapes the characters that would break element text or a double-quoted attribute. "&" is
	 * replaced first so the entities added afterwards are not escaped again.
	 */
	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
