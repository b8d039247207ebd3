// Stand-in for the product's management server, an XML-RPC licence server that always refuses (see the class comment).
package com.ixberio.stubs.management;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.StringSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the product's management server (an XML-RPC licence and settings service that
 * can't be had), on 127.0.0.1. As a licence server it always refuses goget.wayfinder_create,
 * wayfinder_ping, wayfinder_remove and wayfinder_push_register (result "failure", a message and
 * a code). goget.wayfinder_retrieve_keys, wayfinder_retrieve and unit_wayfinder_retrieve are
 * answered from the JSON data file the run names (stubs/servers/management-data.json is a sample):
 * accounts: {username: {password, units: {licensekey: roomname}}}, and
 * licences: {licensekey: {settings: [{android, datatype, value, encrypted}],
 * rooms: [{nodeid, licensekey, settings}]}} (the rooms go out as the answer's "units").
 * Values marked encrypted are sent AES encrypted with the app's key (the one MCrypt decrypts
 * with). Every request's md5 is checked, and the basic auth password against the account's.
 * All values go out as strings, as the app reads them.
 * Standalone: ManagementServer data.json [port]
 */
public class ManagementServer {

	private static final String KEY = "rf4-settings-key";
	private static final String IV = "rf4-settings-iv0";

	private final JSONObject _data;
	private final WebServer _server;
	private final List<String> _calls = Collections.synchronizedList(new ArrayList<String>());

	public ManagementServer(String dataFile, int port) throws Exception {
		_data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		_server = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		final XmlRpcServer rpc = _server.getXmlRpcServer();
		rpc.setHandlerMapping(name -> request -> {
			_calls.add(name);
			try {
				return answer(name, request);
			} catch (XmlRpcException e) {
				throw e;
			} catch (Exception e) {
				throw new XmlRpcException(500, String.valueOf(e));
			}
		});
		// strings in <string> tags, which the app's client requires
		rpc.setTypeFactory(new TypeFactoryImpl(rpc) {
			@Override
			public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
				return !(object instanceof String) ? super.getSerializer(config, object) : new StringSerializer() {
					@Override
					public void write(ContentHandler handler, Object value) throws SAXException {
						write(handler, STRING_TAG, value.toString());
					}
				};
			}
		});
		_server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + _server.getPort() + "/xmlrpc.php";
	}

	/**
	 * The method names called so far, in order.
	 */
	public List<String> getCalls() {
		return new ArrayList<>(_calls);
	}

	public void stop() {
		_server.shutdown();
	}

	private Object answer(String method, XmlRpcRequest request) throws Exception {
		Object[] params = new Object[request.getParameterCount()];
		for (int i = 0; i < params.length; i++) {
			params[i] = request.getParameter(i);
		}
		String key = String.valueOf(params[0]);
		switch (method) {
			case "goget.wayfinder_create":
				return refuse(params, "Licence key " + key + " can't be registered on this unit");
			case "goget.wayfinder_ping":
			case "goget.wayfinder_remove":
			case "goget.wayfinder_push_register":
				return refuse(params, "This unit is not registered with licence key " + key);
			case "goget.wayfinder_retrieve_keys": {
				checkHash(params, 2);
				JSONObject account = _data.getJSONObject("accounts").optJSONObject(key);
				String password = ((XmlRpcHttpRequestConfig) request.getConfig()).getBasicPassword();
				if (account == null || !account.getString("password").equals(password)) {
					throw new XmlRpcException(4, "Wrong username or password");
				}
				JSONObject units = account.getJSONObject("units");
				List<Object> keys = new ArrayList<>();
				for (String licenceKey : names(units)) {
					keys.add(map("licensekey", licenceKey, "roomname", units.getString(licenceKey)));
				}
				return keys.toArray();
			}
			case "goget.wayfinder_retrieve": {
				checkHash(params, 2);
				JSONObject licence = _data.getJSONObject("licences").optJSONObject(key);
				if (licence == null) {
					throw new XmlRpcException(1, "Unknown licence key " + key);
				}
				List<Object> rooms = new ArrayList<>();
				JSONArray roomList = licence.getJSONArray("rooms");
				for (int i = 0; i < roomList.length(); i++) {
					rooms.add(room(roomList.getJSONObject(i)));
				}
				return map("settings", settings(licence.getJSONArray("settings")), "units", rooms.toArray());
			}
			case "goget.unit_wayfinder_retrieve": {
				checkHash(params, 1);
				JSONObject room = findRoom(key);
				if (room == null) {
					throw new XmlRpcException(1, "Unknown licence key " + key);
				}
				return new Object[] {room(room)};
			}
			default:
				throw new XmlRpcException(404, "No such method " + method);
		}
	}

	/**
	 * Params[index] must be the md5 of the params before it, joined.
	 */
	private static boolean hashMatches(Object[] params, int index) throws Exception {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < index; i++) {
			joined.append(params[i]);
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
		return hex(digest).equals(params[index]);
	}

	private static void checkHash(Object[] params, int index) throws Exception {
		if (!hashMatches(params, index)) {
			throw new XmlRpcException(2, "Invalid request hash");
		}
	}

	/**
	 * The room whose own licence key this is, or null.
	 */
	private JSONObject findRoom(String key) throws Exception {
		JSONObject licences = _data.getJSONObject("licences");
		for (String licenceKey : names(licences)) {
			JSONArray rooms = licences.getJSONObject(licenceKey).getJSONArray("rooms");
			for (int i = 0; i < rooms.length(); i++) {
				if (rooms.getJSONObject(i).getString("licensekey").equals(key)) {
					return rooms.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/**
	 * The licence server's refusal: the message for a known key, else why the request fails.
	 */
	private Map<String, Object> refuse(Object[] params, String message) throws Exception {
		String key = String.valueOf(params[0]);
		if (!hashMatches(params, params.length - 1)) {
			return map("result", "failure", "code", "3", "message", "Invalid request hash");
		}
		boolean known = _data.getJSONObject("licences").has(key) || findRoom(key) != null;
		return map("result", "failure", "code", known ? "2" : "1", "message", known ? message : "Unknown licence key " + key);
	}

	private static Map<String, Object> room(JSONObject room) throws Exception {
		return map("nodeid", room.get("nodeid").toString(), "licensekey", room.getString("licensekey"),
				"settings", settings(room.getJSONArray("settings")));
	}

	private static Object[] settings(JSONArray list) throws Exception {
		Object[] settings = new Object[list.length()];
		for (int i = 0; i < settings.length; i++) {
			JSONObject setting = list.getJSONObject(i);
			boolean encrypted = setting.optBoolean("encrypted");
			String value = setting.get("value").toString();
			settings[i] = map("android", setting.getString("android"), "datatype", setting.getString("datatype"),
					"value", encrypted ? encrypt(value) : value, "encrypted", Boolean.toString(encrypted));
		}
		return settings;
	}

	private static String encrypt(String value) throws Exception {
		byte[] plain = value.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
		return hex(cipher.doFinal(Arrays.copyOf(plain, (plain.length / 16 + 1) * 16)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static List<String> names(JSONObject object) {
		List<String> names = new ArrayList<>();
		object.keys().forEachRemaining(names::add);
		return names;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	public static void main(String[] args) throws Exception {
		ManagementServer server = new ManagementServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("management server: " + server.getUrl());
		Thread.currentThread().join();
	}
}
