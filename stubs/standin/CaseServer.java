// Stand-in for the app's case server (the "sct/m_native" PHP actions), which can't be had here.
// A small working replacement on the JDK's HTTP server: accounts come from accounts.txt, cases,
// messages and sessions live in memory while it runs, and uploaded files are kept in a temp folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes each request by the action name that follows the prefix: paths under files/ stream a
 * stored attachment, and every other action gets its query and multipart fields parsed, its user
 * looked up from the SID cookie, and a result map written back as JSON. Only login and logout run
 * without a session. Because handle is synchronized, requests run one at a time over the shared
 * lists and session map. Case, message and file numbers are 1-based list positions resolved
 * through at(). A message record comes from record(), collects attachments, and joins a case only
 * when send() binds it.
 */
public class CaseServer {

	private static final String PREFIX = "/sct/m_native/";
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

	static class User { int id; String user, pass, type, name, email; }

	static class Attachment { int id; String name, description; File file; }

	/** A message record: created empty, files attach to it, and it is sent into a case. */
	static class Msg {
		int no; User from; Case c; String type, text; Date at;
		List<Attachment> files = new ArrayList<>();
	}

	static class Case {
		int no; String status = "a", patient, hospital, sex, age, unit; User ref, spc; Date at;
		List<Msg> msgs = new ArrayList<>();
	}

	private final HttpServer server;
	private final File folder;
	private final List<User> users = new ArrayList<>();
	private final List<Case> cases = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<Attachment> files = new ArrayList<>();
	private final List<Msg> inbox = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final SimpleDateFormat inboxDay = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);

	private CaseServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.accounts",
				"stubs/standin/accounts.txt")), UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 5) continue;
			User u = new User();
			u.id = users.size() + 1; u.user = f[0]; u.pass = f[1]; u.type = f[2]; u.name = f[3]; u.email = f[4];
			users.add(u);
		}
		folder = Files.createTempDirectory("standin-files").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	public static CaseServer start(int port) {
		try {
			return new CaseServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return server.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

	public void stop() {
		server.stop(0);
		for (Attachment a : files) a.file.delete();
		folder.delete();
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String action = ex.getRequestURI().getPath().substring(PREFIX.length());
			if (action.startsWith("files/")) {
				serveFile(ex, action.substring(6).split("/", 2));
				return;
			}
			Map<String, String> form = new HashMap<>();
			byte[] upload = readForm(ex, form);
			String sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
			User u = sid == null ? null : sessions.get(sid);
			Map<String, Object> out;
			if (action.equals("m_login.php")) out = login(ex, form);
			// Logging out succeeds for a session that has already expired, too.
			else if (action.equals("m_logout.php")) { sessions.remove(sid); out = ok("message", "You have been logged out."); }
			else if (u == null) out = fail("Invalid session. Please log in again.");
			else switch (action) {
			case "m_create_referral.php":
				out = ok("msg_id", "" + record(u, null).no, "full_name", u.name, "email", u.email); break;
			case "m_attach_file.php": case "m_upload_form.php": out = attach(form, upload); break;
			case "m_store_referral_info.php": out = storeReferral(u, form); break;
			case "m_display_users_cases.php": out = listCases(u, form); break;
			case "m_display_case_msgs.php": out = caseMessages(u, form); break;
			case "m_display_one_msg.php": out = oneMessage(u, form); break;
			case "m_answer.php": out = answer(u, form); break;
			case "m_create_new_message.php": out = operatorMessage(u, form); break;
			case "m_fetch_sysop_msgs.php": out = sysopInbox(); break;
			case "m_spclist.php": out = specialists(); break;
			case "m_allocate.php": out = allocate(u, form); break;
			default: send(ex, 404, "application/json", json(fail("Unknown action " + action)).getBytes(UTF_8)); return;
			}
			send(ex, 200, "application/json; charset=utf-8", json(out).getBytes(UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "application/json", json(fail(String.valueOf(e))).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private Map<String, Object> login(HttpExchange ex, Map<String, String> form) {
		for (User u : users) {
			if (u.user.equals(form.get("user")) && u.pass.equals(form.get("pass"))) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, u);
				ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid);
				return ok("u_type", u.type);
			}
		}
		return fail("Username or password incorrect.");
	}

	private Map<String, Object> attach(Map<String, String> form, byte[] upload) {
		Msg m = at(msgs, form.get("rec_no"));
		if (m == null) return fail("No record id found.");
		if (upload == null) return fail("No file received.");
		Attachment a = new Attachment();
		a.id = files.size() + 1;
		a.name = form.get("upfile").replaceAll(".*[/\\\\]", "");
		a.description = form.getOrDefault("description", "");
		a.file = new File(folder, "" + a.id);
		try {
			Files.write(a.file.toPath(), upload);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.add(a);
		m.files.add(a);
		return ok("message", "File uploaded.");
	}

	private Map<String, Object> storeReferral(User u, Map<String, String> form) {
		Case c = new Case();
		c.no = cases.size() + 1;
		c.patient = form.get("patient");
		String country = form.getOrDefault("country", "");
		c.hospital = form.get("location") + (country.isEmpty() ? "" : ", " + country);
		c.sex = form.get("sex");
		c.age = form.get("age");
		c.unit = form.get("age_unit");
		c.ref = u;
		c.at = new Date();
		cases.add(c);
		send(c, record(u, form.get("lastrec")), "Referral", form.get("referral_msg"));
		return ok("message", "Referral submitted successfully.");
	}

	private Map<String, Object> listCases(User u, Map<String, String> form) {
		int from = number(form.get("from"), 0), count = number(form.get("to"), Integer.MAX_VALUE), seen = 0;
		List<Object> page = new ArrayList<>();
		String now = day.format(new Date());
		for (int i = cases.size() - 1; i >= 0; i--) {
			Case c = cases.get(i);
			if (!sees(u, c) || seen++ < from || page.size() >= count) continue;
			Map<String, Object> row = map("case_no", "" + c.no, "case_status", c.status, "patient_name", c.patient,
					"referrer", c.ref.name, "sex", c.sex, "age", c.age, "age_unit", c.unit,
					"received_at", day.format(c.at), "current_time", now);
			if (c.spc != null) row.put("specialist", c.spc.name);
			page.add(row);
		}
		return ok("total_cases", page.size(), "cases", page);
	}

	private Map<String, Object> caseMessages(User u, Map<String, String> form) {
		Case c = visibleCase(u, form.get("case_no"));
		if (c == null) return fail("No such case.");
		List<Object> list = new ArrayList<>();
		int queries = 0;
		for (int i = c.msgs.size() - 1; i >= 0; i--) {
			Msg m = c.msgs.get(i);
			if (m.type.equals("Query")) queries++;
			list.add(map("sender", m.from.name, "msg_type", m.type, "date", day.format(m.at),
					"no_of_attachment", "" + m.files.size(), "msg_no", "" + m.no));
		}
		Date last = c.msgs.get(c.msgs.size() - 1).at;
		return ok("case_info", map("patient_name", c.patient, "age", c.age + " " + c.unit, "hospital_name", c.hospital,
				"received_time", day.format(c.at), "no_of_msgs", "" + c.msgs.size(), "no_of_queries", "" + queries,
				"follow_up_data", c.msgs.size() > 1 ? day.format(last) : "None"), "messages", list);
	}

	private Map<String, Object> oneMessage(User u, Map<String, String> form) {
		Msg m = at(msgs, form.get("msg_no"));
		if (m == null || m.c == null || !sees(u, m.c)) return fail("No such message.");
		List<Object> list = new ArrayList<>();
		for (Attachment a : m.files) {
			list.add(map("file_location", fileUrl(a), "file_name", a.name, "file_description", a.description));
		}
		return ok("msg_detail", map("message", m.text), "attachments", list);
	}

	/** Without "submit" it opens a reply (a new record and the recipients); with it, sends the reply. */
	private Map<String, Object> answer(User u, Map<String, String> form) {
		boolean submit = form.containsKey("submit");
		Case c = visibleCase(u, form.get(submit ? "caseno" : "case_no"));
		if (c == null) return fail("No such case.");
		if (!submit) {
			List<Object> people = new ArrayList<>();
			for (User p : Arrays.asList(c.ref, c.spc)) {
				if (p != null && p != u) people.add(map("id", "" + p.id, "name", p.name));
			}
			return ok("last_no", "" + record(u, null).no, "user_email", u.email, "patient_name", c.patient,
					"reciepient_list", people, "ref_id", "" + c.ref.id, "ref_name", c.ref.name);
		}
		send(c, record(u, form.get("lastno")), u == c.ref ? "Query" : "Response", form.get("ans_msg"));
		if (u == c.spc) c.status = "c";
		String note = form.getOrDefault("opr_msg", "").trim();
		if (!note.isEmpty()) {
			Msg n = new Msg();
			n.from = u; n.c = c; n.text = note; n.at = new Date();
			inbox.add(n);
		}
		return ok("message", "Reply sent.");
	}

	private Map<String, Object> operatorMessage(User u, Map<String, String> form) {
		boolean submit = form.containsKey("submit");
		Case c = visibleCase(u, form.get(submit ? "caseno" : "case_no"));
		if (c == null) return fail("No such case.");
		if (submit) {
			send(c, record(u, form.get("lastno")), "Operator Message", form.get("message_text"));
			return ok("message", "Message sent.");
		}
		List<Object> people = new ArrayList<>();
		for (User p : Arrays.asList(c.ref, c.spc)) {
			if (p != null) people.add(map("" + p.id, p.name));
		}
		return ok("last_no", "" + record(u, null).no, "total_participant", people.size(), "list_of_participants", people);
	}

	private Map<String, Object> sysopInbox() {
		List<Object> list = new ArrayList<>();
		for (int i = inbox.size() - 1; i >= 0; i--) {
			Msg n = inbox.get(i);
			list.add(map("msg_from", n.from.name, "comment", n.text, "dateTime", inboxDay.format(n.at),
					"case_no", "" + n.c.no, "case_status", n.c.status));
		}
		return ok("total_cases", list.size(), "cases", list);
	}

	private Map<String, Object> specialists() {
		List<Object> list = new ArrayList<>();
		for (User p : users) {
			if (p.type.equals("specialist")) list.add(map("spc_name", p.name, "user_id", "" + p.id));
		}
		return ok("count", list.size(), "list", list);
	}

	private Map<String, Object> allocate(User u, Map<String, String> form) {
		Case c = visibleCase(u, form.get("recno"));
		User s = at(users, form.get("specialist"));
		if (c == null || s == null || !s.type.equals("specialist")) return fail("No such case or specialist.");
		c.spc = s;
		c.status = "b";
		return ok("message", "Case successfully allocated!");
	}

	/** Returns the unsent record numbered no, or a new one for the user when there is none. */
	private Msg record(User u, String no) {
		Msg m = at(msgs, no);
		if (m == null || m.c != null) {
			m = new Msg();
			m.no = msgs.size() + 1;
			m.from = u;
			msgs.add(m);
		}
		return m;
	}

	private void send(Case c, Msg m, String type, String text) {
		m.c = c; m.type = type; m.text = text == null ? "" : text; m.at = new Date();
		c.msgs.add(m);
	}

	private boolean sees(User u, Case c) {
		return u.type.equals("sysop") || c.ref == u || c.spc == u;
	}

	private Case visibleCase(User u, String no) {
		Case c = at(cases, no);
		return c != null && sees(u, c) ? c : null;
	}

	private String fileUrl(Attachment a) {
		try {
			return baseUrl() + new URI(null, null, "files/" + a.id + "/" + a.name, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void serveFile(HttpExchange ex, String[] idAndName) throws IOException {
		Attachment a = at(files, idAndName[0]);
		if (a == null || idAndName.length < 2 || !a.name.equals(idAndName[1])) {
			send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(a.name);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(200, a.file.length());
		try (OutputStream os = ex.getResponseBody()) {
			Files.copy(a.file.toPath(), os);
		}
	}

	/** Puts the query and the multipart fields into form; returns the uploaded file's bytes, if any. */
	private static byte[] readForm(HttpExchange ex, Map<String, String> form) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) return null;
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] upload = null;
		// ISO-8859-1 maps each byte to one char, so binary file parts survive the string split.
		String text = new String(body, ISO_8859_1);
		// As a strict server reads it: a body ends with its close delimiter, and each part is named.
		if (!text.isEmpty() && !text.contains("--" + boundary + "--")) throw new IllegalArgumentException("Multipart body without its close delimiter");
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher m = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
			if (!m.find()) {
				// Only the text before the first delimiter and after the close delimiter has no name.
				if (part.isEmpty() || part.startsWith("--")) continue;
				throw new IllegalArgumentException("Multipart part without a name");
			}
			String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (m.group(2) != null) {
				form.put(m.group(1), m.group(2));
				upload = value.getBytes(ISO_8859_1);
			} else {
				form.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
			}
		}
		return upload;
	}

	private static String sessionId(String cookie) {
		if (cookie == null) return null;
		for (String c : cookie.split(";")) {
			if (c.trim().startsWith("SID=")) return c.trim().substring(4);
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The item numbered no (counted from 1), or null when no is not such a number. */
	private static <T> T at(List<T> list, String no) {
		int i = number(no, 0);
		return i >= 1 && i <= list.size() ? list.get(i - 1) : null;
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object... keysAndValues) {
		Map<String, Object> m = map("status", "success");
		m.putAll(map(keysAndValues));
		return m;
	}

	private static Map<String, Object> fail(String message) {
		return map("status", "failure", "message", message);
	}

	/** Writes a Map, Collection, String, Number or Boolean as JSON text. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object item : (Collection<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		sb.append('"');
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
