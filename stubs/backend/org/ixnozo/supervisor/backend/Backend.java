/*
 * Stand-in for the app's server, which can't be had: the JSON API (Api-Index-<name>.html on the placeholder hosts
 * api.service.example, supervisor.example, api.supervisor.example, api.example, portal.example, records.example,
 * supervisor-api.example, resource-api.example, uploads.example, images.example, audio-server.example), the pages the
 * app opens in WebViews (Mobile-* / mobile-*), the upload call (Api-Index-upload.html), the stored files
 * (Public/upload/<name>, Api-Index-showAudio-audio-<name>.html) and the app update (updates.example/app/dudao).
 *
 * How the app reaches it: the app's URLs are https. start() runs a com.sun.net.httpserver HTTPS server on 127.0.0.1
 * (ephemeral port) in the same JVM, with a key pair made by the JDK's keytool for the hosts in HOSTS, and in front of
 * it a proxy that answers CONNECT and relays the bytes to it; it sets the system properties https.proxyHost=127.0.0.1
 * and https.proxyPort=<the proxy's port> and makes HttpsURLConnection trust that key. HttpsURLConnection (used by
 * Volley, the GET jobs, the uploads, the image loader and the update download) then sends every request for the
 * app's URLs, left as written, to this server, which dispatches on the path only (the host is ignored).
 *
 * Calls: GET parameters are path segments (Api-Index-<name>-<param>-<value>....html); POST calls carry one form
 * field "key" holding JSON. Answers are {"code":1,"msg":...} plus the keys the app's response classes read; lists
 * page by page size and number and answer "pageSize":-1 on the last page. A missing or unknown token answers
 * {"code":-1,"msg":"用户未登录"}; other failures answer code 0 and their own msg.
 *
 * State lives in memory (Store), seeded from the class-path resource /backend-data.json; everything the app sends
 * is stored and shows up where the app looks next. Seed users (user name / password):
 *   zhangsan / zhang123  张三, ordinary supervisor (东城区), duty supervisor of schools 101 and 102, chat name dudao_1
 *   lisi     / li123456  李四, district admin (东城区, is_admin 1: sees every school), chat name dudao_2
 *   wangwu   / wang1234  王五, ordinary supervisor (西城区), duty supervisor of schools 201 and 101 (B), chat name dudao_3
 */
package org.ixnozo.supervisor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.ixnozo.supervisor.backend.Store.User;

public class Backend {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	static final String NOT_LOGGED_IN = "用户未登录";
	/** host of the links the answers carry (record and report pages) */
	static final String SITE = "https://supervisor.example/";
	/** separator of the content blocks in an addRecord body */
	static final String BLOCKS = "##$$##";

	/** the placeholder hosts of the app's URLs, which the server's certificate names */
	static final String[] HOSTS = {"api.service.example", "supervisor.example", "api.supervisor.example", "api.example",
			"portal.example", "records.example", "supervisor-api.example", "resource-api.example", "uploads.example",
			"images.example", "audio-server.example", "updates.example"};

	private static HttpsServer server;
	private static ServerSocket proxy;
	private static SSLContext tls;
	private static Store store;

	/**
	 * Starts the server once, seeding the state on the first start, and points the JVM's HTTPS proxy at it.
	 * @return the proxy's port
	 */
	public static synchronized int start() {
		if (server == null) {
			state();
			try {
				tls = keys();
				server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(tls));
				proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in cannot listen", e);
			}
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "backend");
					thread.setDaemon(true);
					return thread;
				}
			}));
			// started from a daemon thread, the server's own thread is a daemon too: it does not keep the JVM alive
			Thread starter = new Thread(new Runnable() {
				@Override
				public void run() {
					server.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Thread accepter = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							tunnel(proxy.accept());
						} catch (IOException e) {
							return;
						}
					}
				}
			}, "backend-proxy");
			accepter.setDaemon(true);
			accepter.start();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		return proxy.getLocalPort();
	}

	/** A key pair for HOSTS, made by keytool in a temporary key store; the context serves it and trusts it. */
	private static SSLContext keys() throws Exception {
		File file = File.createTempFile("backend", ".p12");
		file.delete();
		file.deleteOnExit();
		StringBuilder names = new StringBuilder("SAN=");
		for (String host : HOSTS) {
			names.append(names.length() > 4 ? ",dns:" : "dns:").append(host);
		}
		char[] password = "backend".toCharArray();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "backend",
				"-alias", "backend", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + HOSTS[0],
				"-ext", names.toString()).redirectErrorStream(true).start();
		readAll(keytool.getInputStream());
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** The proxy's side of one client: reads its CONNECT request, then relays bytes both ways to the server. */
	private static void tunnel(final Socket client) throws IOException {
		final Socket target = new Socket(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = client.getInputStream();
					int ends = 0;
					while (ends < 4) {
						int c = in.read();
						if (c < 0) {
							throw new IOException("no CONNECT request");
						}
						ends = c == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : (c == '\r' ? 1 : 0);
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN1));
					relay(target.getInputStream(), client);
					relay(in, target).join();
				} catch (Exception e) {
					// the client went away
				} finally {
					try {
						client.close();
						target.close();
					} catch (IOException e) {
						// closed already
					}
				}
			}
		}, "backend-tunnel");
		thread.setDaemon(true);
		thread.start();
	}

	/** Copies from one side to the other on its own thread until the input ends. */
	private static Thread relay(final InputStream from, final Socket to) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					OutputStream out = to.getOutputStream();
					for (int n; (n = from.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						out.flush();
					}
					to.shutdownOutput();
				} catch (IOException e) {
					// one side closed
				}
			}
		}, "backend-relay");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Reloads the seed state: forgets tokens and everything stored since. */
	public static synchronized void reset() {
		store = Store.load();
	}

	/** Forgets every issued token: the next call with one answers "用户未登录". */
	public static void expireTokens() {
		synchronized (Backend.class) {
			state().tokens.clear();
		}
	}

	/** The server's app version that login answers as "edition" (seed "1.0"). */
	public static void setEdition(String edition) {
		synchronized (Backend.class) {
			state().edition = edition;
		}
	}

	/** The next call of that name (Api-Index-<call>) answers this JSON instead, once. */
	public static void answerOnce(String call, String json) {
		synchronized (Backend.class) {
			state().once.put(call, json);
		}
	}

	/** A user's portrait file name, as the answers carry it. */
	public static void setPortrait(String userName, String portrait) {
		synchronized (Backend.class) {
			for (User u : state().users) {
				if (u.userName.equals(userName)) {
					u.portrait = portrait;
				}
			}
		}
	}

	/** Drops every discussion area: discussList then answers an empty list. */
	public static void clearAreas() {
		synchronized (Backend.class) {
			state().areas.clear();
		}
	}

	/** The corrections (纠错) received so far, oldest first, each as "(user name): (text)"; the app never reads them. */
	public static List<String> corrections() {
		List<String> texts = new ArrayList<String>();
		synchronized (Backend.class) {
			for (Store.Correction correction : state().corrections) {
				texts.add(state().user(correction.userId).userName + ": " + correction.content);
			}
		}
		return texts;
	}

	/** Adds count ordinary supervisors to a district: 督学(id), user name user(id), password pass1234, chat name dudao_(id). */
	public static void addUsers(String districtId, int count) {
		synchronized (Backend.class) {
			Store s = state();
			for (int i = 0; i < count; i++) {
				User user = new User();
				user.id = s.users.get(s.users.size() - 1).id + 1;
				user.userName = "user" + user.id;
				user.password = "pass1234";
				user.districtId = districtId;
				user.HXName = "dudao_" + user.id;
				user.realName = "督学" + user.id;
				user.portrait = "";
				s.users.add(user);
			}
		}
	}

	private static Store state() {
		if (store == null) {
			store = Store.load();
		}
		return store;
	}

	/** an answer: status, content type and body */
	static class Answer {
		int status;
		String type;
		byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (Backend.class) {
				answer = dispatch(state(), exchange.getRequestMethod(), exchange.getRequestURI(),
						exchange.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = new Answer(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF8));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", answer.type);
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			if (answer.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	static Answer dispatch(Store s, String method, URI uri, String contentType, byte[] body) throws Exception {
		String path = uri.getPath();
		if (path.startsWith("/Public/upload/")) {
			return file(s, path.substring("/Public/upload/".length()));
		}
		if (path.equals("/app/dudao")) {
			return new Answer(200, "application/octet-stream",
					("dudao " + s.edition + ": placeholder of the update, not an Android package\n").getBytes(UTF8));
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!name.endsWith(".html")) {
			return notFound();
		}
		name = name.substring(0, name.length() - ".html".length());
		if (name.startsWith("Api-Index-showAudio-audio-")) {
			return file(s, name.substring("Api-Index-showAudio-audio-".length()));
		}
		String[] parts = name.split("-", -1);
		if (parts.length < 3) {
			return notFound();
		}
		String route = parts[0] + "-" + parts[1] + "-" + parts[2];
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 3; i + 1 < parts.length; i += 2) {
			p.put(parts[i], parts[i + 1]);
		}
		boolean post = "POST".equals(method);
		if (route.startsWith("Api-Index-") && s.once.containsKey(parts[2])) {
			return new Answer(200, "application/json; charset=UTF-8", s.once.remove(parts[2]).getBytes(UTF8));
		}
		if (route.equals("Api-Index-upload")) {
			return json(upload(s, contentType, body));
		}
		if (route.equals("Mobile-Report-editor")) {
			return html(Pages.editor(post ? formContent(body) : ""));
		}
		JsonObject k = null;
		if (post) {
			String key = form(body).get("key");
			if (key != null) {
				JsonElement e = JsonParser.parseString(key);
				if (e.isJsonObject()) {
					k = e.getAsJsonObject();
				}
			}
			if (k == null) {
				return json(fail("参数错误"));
			}
		}
		Map<String, String> query = form(uri.getRawQuery() == null ? new byte[0] : uri.getRawQuery().getBytes(LATIN1));

		if (route.equals("Api-Index-login")) {
			return json(login(s, k));
		}
		if (route.equals("Api-Index-readLabel")) {
			return json(readLabel(s));
		}
		if (route.equals("Api-Index-portrait")) {
			return json(portrait(s, k));
		}
		if (route.equals("Mobile-Record-detail")) {
			return html(Pages.record(s, num(p.get("id"))));
		}
		if (route.equals("Mobile-Report-form")) {
			return html(Pages.reportForm(s, num(p.get("id")), num(query.get("recordId")), "1".equals(query.get("isedit"))));
		}
		if (route.equals("Mobile-Report-save")) {
			User u = s.userByToken(str(k, "token"));
			return json(u == null ? fail(NOT_LOGGED_IN) : saveReport(s, u, k));
		}

		// the rest needs a user: the token is in the path (GET) or in the key JSON (POST)
		User u = s.userByToken(post ? str(k, "token") : p.get("token"));
		if (route.equals("Mobile-Message-detail")) {
			return html(u == null ? Pages.notLoggedIn() : Pages.message(s, u, num(p.get("id"))));
		}
		if (route.equals("mobile-topic-readtopic")) {
			return html(u == null ? Pages.notLoggedIn() : Pages.topic(s, u, p));
		}
		if (route.equals("Mobile-Resource-ResourceAreaInfo")) {
			return html(u == null ? Pages.notLoggedIn() : Pages.resource(s, u, p));
		}
		if (!route.startsWith("Api-Index-")) {
			return notFound();
		}
		if (u == null) {
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("code", -1);
			answer.put("msg", NOT_LOGGED_IN);
			return json(answer);
		}
		String call = parts[2];
		if (call.equals("userInfo")) {
			return json(put(ok("获取成功"), "user", userJson(s, u)));
		} else if (call.equals("updatePassword")) {
			return json(updatePassword(u, k));
		} else if (call.equals("correction")) {
			return json(correction(s, u, k));
		} else if (call.equals("updateSpeciality")) {
			return json(updateSpeciality(u, k));
		} else if (call.equals("updatePortrait")) {
			return json(updatePortrait(s, u, k));
		} else if (call.equals("sign")) {
			return json(sign(s, u, k));
		} else if (call.equals("signList")) {
			return json(signList(s, p));
		} else if (call.equals("dutySchool")) {
			return json(dutySchool(s, u));
		} else if (call.equals("schoolInfo")) {
			return json(schoolInfo(s, u, p));
		} else if (call.equals("getLabel")) {
			return json(getLabel(s, u, p));
		} else if (call.equals("messageTypeList")) {
			return json(messageTypeList(s));
		} else if (call.equals("MessageList")) {
			return json(messageList(s, u, p));
		} else if (call.equals("readMessage")) {
			return json(readMessage(s, u, p));
		} else if (call.equals("delMessage")) {
			return json(delMessage(s, u, p));
		} else if (call.equals("addMessage")) {
			return json(addMessage(s, u, k));
		} else if (call.equals("transmit")) {
			return json(transmit(s, u, k));
		} else if (call.equals("message_tj")) {
			return json(statistics(s, u, k));
		} else if (call.equals("acceptList")) {
			return json(acceptList(s, u, p));
		} else if (call.equals("discussList")) {
			return json(discussList(s, u));
		} else if (call.equals("topicList")) {
			return json(topicList(s, p));
		} else if (call.equals("addTopic")) {
			return json(addTopic(s, u, k));
		} else if (call.equals("ResourceArea")) {
			return json(resourceList(s, u, num(p.get("type")), "", num(p.get("pagesize")), num(p.get("currentPage"))));
		} else if (call.equals("searchResourceArea")) {
			String keyword = str(k, "keyword").trim();
			if (keyword.length() == 0) {
				return json(fail("搜索内容不能为空"));
			}
			return json(resourceList(s, u, num(k, "type"), keyword, num(k, "pagesize"), num(k, "currentPage")));
		} else if (call.equals("replyResourceArea")) {
			return json(evaluate(s, u, k));
		} else if (call.equals("supervisorRecord")) {
			return json(logSheet(s, u, k));
		} else if (call.equals("supervisorRecordInfo")) {
			return json(recordInfo(s, u, p));
		} else if (call.equals("addRecord")) {
			return json(addRecord(s, u, k));
		} else if (call.equals("delRecord")) {
			return json(delRecord(s, u, p));
		} else if (call.equals("reportList")) {
			return json(reportList(s, u));
		}
		return notFound();
	}

	// ---- person ----

	private static Map<String, Object> login(Store s, JsonObject k) {
		String userName = str(k, "userName");
		String password = str(k, "password");
		for (User u : s.users) {
			if (u.userName.equals(userName) && u.password.equals(password)) {
				String token = UUID.randomUUID().toString().replace("-", "");
				s.tokens.put(token, Integer.valueOf(u.id));
				Map<String, Object> answer = ok("登录成功");
				answer.put("token", token);
				answer.put("user", userJson(s, u));
				answer.put("edition", s.edition);
				answer.put("url", "updates.example/app/dudao");
				answer.put("description", s.description);
				return answer;
			}
		}
		return fail("用户名或密码错误");
	}

	private static JsonObject userJson(Store s, User u) {
		JsonObject user = GSON.toJsonTree(u).getAsJsonObject();
		user.remove("password");
		user.remove("admin");
		user.remove("districtId");
		Store.District district = s.district(u.districtId);
		user.addProperty("district", district == null ? "" : district.name);
		return user;
	}

	private static Map<String, Object> updatePassword(User u, JsonObject k) {
		String newPassword = str(k, "new_password");
		if (!u.password.equals(str(k, "old_password"))) {
			return fail("原密码错误");
		}
		if (newPassword.length() < 4 || newPassword.length() > 18) {
			return fail("新密码长度应为4-18位");
		}
		if (!newPassword.equals(str(k, "new_password2"))) {
			return fail("两次输入的新密码不一致");
		}
		u.password = newPassword;
		return ok("修改成功");
	}

	private static Map<String, Object> correction(Store s, User u, JsonObject k) {
		String content = str(k, "content").trim();
		if (content.length() == 0) {
			return fail("纠错内容不能为空");
		}
		Store.Correction correction = new Store.Correction();
		correction.userId = u.id;
		correction.content = content;
		correction.time = now();
		s.corrections.add(correction);
		return ok("提交成功");
	}

	private static Map<String, Object> updateSpeciality(User u, JsonObject k) {
		String speciality = str(k, "speciality").trim();
		if (speciality.length() == 0) {
			return fail("请输入您的专长");
		}
		u.speciality = speciality;
		return ok("保存成功");
	}

	private static Map<String, Object> updatePortrait(Store s, User u, JsonObject k) {
		String portrait = fileName(str(k, "portrait"));
		if (!s.uploads.containsKey(portrait)) {
			return fail("头像文件不存在");
		}
		u.portrait = portrait;
		return ok("修改成功");
	}

	/** chat user name -> real name and portrait */
	private static Map<String, Object> portrait(Store s, JsonObject k) {
		String hxName = str(k, "username");
		for (User u : s.users) {
			if (hxName.equals(u.HXName)) {
				Map<String, Object> answer = ok("获取成功");
				answer.put("realName", u.realName);
				answer.put("portrait", u.portrait);
				return answer;
			}
		}
		return fail("用户不存在");
	}

	// ---- schools, sign-in ----

	private static Map<String, Object> sign(Store s, User u, JsonObject k) {
		Store.School school = s.school(str(k, "schoolId"));
		if (school == null) {
			return fail("学校不存在");
		}
		Store.Sign sign = new Store.Sign();
		sign.userId = u.id;
		sign.schoolId = school.id;
		sign.placeName = str(k, "placeName");
		sign.street = str(k, "street");
		sign.latitude = dbl(k, "latitude");
		sign.longitude = dbl(k, "longitude");
		sign.time = now();
		s.signs.add(sign);
		return ok("签到成功");
	}

	private static Map<String, Object> signList(Store s, Map<String, String> p) {
		Store.School school = s.school(String.valueOf(p.get("school_id")));
		if (school == null) {
			return fail("学校不存在");
		}
		List<Store.Sign> signs = new ArrayList<Store.Sign>();
		for (Store.Sign sign : s.signs) {
			if (sign.schoolId.equals(school.id)) {
				signs.add(0, sign);
			}
		}
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Sign sign : page(signs, num(p.get("pagesize")), num(p.get("current_page")), answer)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("userName", s.user(sign.userId).realName);
			item.put("time", format(sign.time, "yyyy-MM-dd HH:mm"));
			item.put("placeName", sign.placeName);
			item.put("street", sign.street);
			item.put("latitude", sign.latitude);
			item.put("longitude", sign.longitude);
			list.add(item);
		}
		answer.put("signList", list);
		return answer;
	}

	/** a supervisor gets one group with his schools; the admin every district with its schools */
	private static Map<String, Object> dutySchool(Store s, User u) {
		List<Object> groups = new ArrayList<Object>();
		if (u.admin == 0) {
			List<Object> schools = new ArrayList<Object>();
			for (Store.School school : s.schools) {
				if (s.supervises(u, school)) {
					schools.add(schoolJson(s, u, school));
				}
			}
			Store.District district = s.district(u.districtId);
			groups.add(group(u.districtId, district == null ? "" : district.name, "schoolList2", schools));
		} else {
			for (Store.District district : s.districts) {
				List<Object> schools = new ArrayList<Object>();
				for (Store.School school : s.schools) {
					if (school.districtId.equals(district.id)) {
						schools.add(schoolJson(s, u, school));
					}
				}
				groups.add(group(district.id, district.name, "schoolList2", schools));
			}
		}
		Map<String, Object> answer = ok("获取成功");
		answer.put("is_admin", u.admin == 0 ? 0 : 1);
		answer.put("school_list", groups);
		return answer;
	}

	private static Map<String, Object> schoolInfo(Store s, User u, Map<String, String> p) {
		Store.School school = s.school(String.valueOf(p.get("schoolId")));
		if (school == null) {
			return fail("学校不存在");
		}
		if (u.admin == 0 && !s.supervises(u, school)) {
			return fail("无权查看该学校");
		}
		return put(ok("获取成功"), "school", schoolJson(s, u, school));
	}

	private static Map<String, Object> schoolJson(Store s, User u, Store.School school) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		Store.District district = s.district(school.districtId);
		Store.User a = s.user(school.supervisorA);
		Store.User b = s.user(school.supervisorB);
		item.put("id", school.id);
		item.put("name", school.name);
		item.put("grade", school.grade);
		item.put("district", district == null ? "" : district.name);
		item.put("dutyName", district == null ? "" : district.name);
		item.put("principal", school.principal);
		item.put("tel", school.tel);
		item.put("officePhone", school.officePhone);
		item.put("secretary", school.secretary);
		item.put("secPhone", school.secPhone);
		item.put("secOfficePhone", school.secOfficePhone);
		item.put("code", school.code);
		item.put("fax", school.fax);
		item.put("address", school.address);
		item.put("intro", school.intro);
		item.put("supervisorA", a == null ? "" : a.realName);
		item.put("supervisorATel", a == null ? "" : a.phoneNumber);
		item.put("supervisorB", b == null ? "" : b.realName);
		item.put("supervisorBTel", b == null ? "" : b.phoneNumber);
		int[] counts = new int[5];
		for (Store.Record record : s.records) {
			if (String.valueOf(record.schoolId).equals(school.id) && s.canSee(u, record)) {
				counts[record.workType]++;
			}
		}
		item.put("recordNum", counts[1]);
		item.put("suggestionNum", counts[2]);
		item.put("eventNum", counts[3]);
		item.put("reportNum", counts[4]);
		return item;
	}

	// ---- labels and report templates ----

	/** city and district labels of records (type 1) or reports (type 2); without "add" each group starts with "全部" */
	private static Map<String, Object> getLabel(Store s, User u, Map<String, String> p) {
		int type = num(p.get("type"));
		Store.School school = s.school(String.valueOf(p.get("schoolId")));
		String districtId = school == null ? u.districtId : school.districtId;
		boolean all = !p.containsKey("add");
		Map<String, Object> answer = ok("获取成功");
		answer.put("city_show", labelGroup(s, "市级标签", type, "", all));
		answer.put("area_show", labelGroup(s, "区级标签", type, districtId, all));
		return answer;
	}

	private static Map<String, Object> labelGroup(Store s, String name, int type, String districtId, boolean all) {
		List<Object> items = new ArrayList<Object>();
		if (all) {
			items.add(item("0", "全部"));
		}
		for (Store.Label label : s.labels) {
			if (label.type == type && label.districtId.equals(districtId)) {
				items.add(item(label.id, label.name));
			}
		}
		return group(null, name, "typeList", items);
	}

	/** the old single-choice label list: every record label, with a number id */
	private static Map<String, Object> readLabel(Store s) {
		List<Object> labels = new ArrayList<Object>();
		for (Store.Label label : s.labels) {
			if (label.type == 1) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", Integer.parseInt(label.id));
				item.put("name", label.name);
				labels.add(item);
			}
		}
		return put(ok("获取成功"), "label", labels);
	}

	private static List<Object> labelInfo(Store s, List<String> ids) {
		List<Object> labels = new ArrayList<Object>();
		for (String id : ids) {
			Store.Label label = s.label(id);
			if (label != null) {
				labels.add(item(label.id, label.name));
			}
		}
		return labels;
	}

	private static List<String> knownLabels(Store s, List<String> ids) {
		List<String> known = new ArrayList<String>();
		for (String id : ids) {
			if (s.label(id) != null && !known.contains(id)) {
				known.add(id);
			}
		}
		return known;
	}

	private static Map<String, Object> reportList(Store s, User u) {
		Map<String, Object> answer = ok("获取成功");
		answer.put("show_city", reportGroup(s, "市级报告", ""));
		answer.put("show_area", reportGroup(s, "区级报告", u.districtId));
		return answer;
	}

	private static Map<String, Object> reportGroup(Store s, String name, String districtId) {
		List<Object> items = new ArrayList<Object>();
		for (Store.Template template : s.templates) {
			if (template.districtId.equals(districtId)) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", template.id);
				item.put("title", template.title);
				item.put("url", SITE + "Mobile-Report-form-id-" + template.id + ".html");
				items.add(item);
			}
		}
		return group(null, name, "reportList", items);
	}

	// ---- records ----

	private static Map<String, Object> logSheet(Store s, User u, JsonObject k) {
		int schoolId = num(k, "schoolId");
		int type = num(k, "type");
		List<String> labelIds = strs(k, "labelIds");
		List<Store.Record> records = new ArrayList<Store.Record>();
		for (Store.Record record : s.records) {
			if (record.schoolId == schoolId && record.workType == type && s.canSee(u, record)
					&& (labelIds.isEmpty() || !Collections.disjoint(labelIds, record.labelIds))) {
				records.add(record);
			}
		}
		Collections.sort(records, new Comparator<Store.Record>() {
			@Override
			public int compare(Store.Record a, Store.Record b) {
				return a.lastModifyTime != b.lastModifyTime ? (a.lastModifyTime > b.lastModifyTime ? -1 : 1) : b.id - a.id;
			}
		});
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Record record : page(records, num(k, "pageSize"), num(k, "currentPage"), answer)) {
			list.add(recordJson(s, u, record));
		}
		answer.put("recordList", list);
		return answer;
	}

	private static Map<String, Object> recordJson(Store s, User u, Store.Record record) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", record.id);
		item.put("schoolId", record.schoolId);
		item.put("workType", record.workType);
		item.put("status", record.status);
		item.put("judge", s.judge(u, record));
		item.put("title", record.title == null ? "" : record.title);
		item.put("url", record.workType == 4
				? SITE + "Mobile-Report-form-id-" + record.templateId + ".html?recordId=" + record.id
				: SITE + "Mobile-Record-detail-id-" + record.id + ".html");
		item.put("createTime", format(record.createTime, "yyyy-MM-dd HH:mm:ss"));
		item.put("lastModifyTime", record.lastModifyTime);
		item.put("labelInfo", labelInfo(s, record.labelIds));
		return item;
	}

	private static Map<String, Object> recordInfo(Store s, User u, Map<String, String> p) {
		Store.Record record = s.record(num(p.get("recordId")));
		if (record == null || !s.canSee(u, record)) {
			return fail("记录不存在");
		}
		Map<String, Object> info = recordJson(s, u, record);
		if (!record.labelIds.isEmpty()) {
			Store.Label first = s.label(record.labelIds.get(0));
			if (first != null) {
				info.put("labelName", first.name);
				info.put("labelId", Integer.parseInt(first.id));
			}
		}
		info.put("happenTime", record.happenTime);
		info.put("receptionist", record.receptionist);
		info.put("participant", record.participant);
		info.put("remark", record.remark);
		info.put("patrolCampus", record.patrolCampus);
		info.put("lookUpData", record.lookUpData);
		info.put("lessons", record.lessons);
		info.put("interview", record.interview);
		info.put("questionnaire", record.questionnaire);
		List<Object> blocks = new ArrayList<Object>();
		for (Store.Block block : record.blocks) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("content", block.content);
			item.put("contentHtml", block.contentHtml);
			if (block.audio != null && block.audio.length() > 0) {
				item.put("audio", block.audio);
			}
			item.put("audioDuration", block.audioDuration);
			List<Object> images = new ArrayList<Object>();
			for (String image : block.images) {
				Map<String, Object> file = new LinkedHashMap<String, Object>();
				file.put("originalId", image);
				file.put("thumbId", image);
				images.add(file);
			}
			item.put("images", images);
			blocks.add(item);
		}
		info.put("supervisor", blocks);
		return put(ok("获取成功"), "supervisorRecordInfo", info);
	}

	/** new record (id 0) or update of the author's record; send 0 keeps it a draft, 1 submits it */
	private static Map<String, Object> addRecord(Store s, User u, JsonObject k) {
		int id = num(k, "id");
		int workType = num(k, "workType");
		Store.Record record;
		if (id != 0) {
			record = s.record(id);
			if (record == null || record.userId != u.id || record.workType == 4) {
				return fail("记录不存在");
			}
		} else {
			if (workType < 1 || workType > 3) {
				return fail("记录类型错误");
			}
			if (!s.supervises(u, s.school(String.valueOf(num(k, "schoolId"))))) {
				return fail("您不是该学校的督学");
			}
			record = new Store.Record();
			record.id = s.nextRecordId();
			record.userId = u.id;
			record.schoolId = num(k, "schoolId");
			record.workType = workType;
			record.createTime = now();
			s.records.add(record);
		}
		record.labelIds = knownLabels(s, strs(k, "tabIdList"));
		record.happenTime = lng(k, "happenTime");
		record.receptionist = str(k, "receptionist");
		record.participant = str(k, "participant");
		record.remark = str(k, "remark");
		record.patrolCampus = num(k, "patrolCampus");
		record.lookUpData = num(k, "lookUpData");
		record.lessons = num(k, "lessons");
		record.interview = num(k, "interview");
		record.questionnaire = num(k, "questionnaire");
		String[] contents = str(k, "content").split(Pattern.quote(BLOCKS), -1);
		String[] htmls = str(k, "contentHtml").split(Pattern.quote(BLOCKS), -1);
		String[] images = str(k, "image").split(Pattern.quote(BLOCKS), -1);
		String[] audios = str(k, "audio").split(Pattern.quote(BLOCKS), -1);
		String[] durations = str(k, "audioDuration").split(Pattern.quote(BLOCKS), -1);
		record.blocks = new ArrayList<Store.Block>();
		for (int i = 0, n = record.workType == 2 ? 1 : 3; i < n; i++) {
			Store.Block block = new Store.Block();
			block.content = part(contents, i).trim();
			block.contentHtml = part(htmls, i).trim();
			for (String image : part(images, i).split(",")) {
				if (fileName(image).length() > 0) {
					block.images.add(fileName(image));
				}
			}
			block.audio = fileName(part(audios, i));
			block.audioDuration = num(part(durations, i));
			record.blocks.add(block);
		}
		if (k.has("imagegg")) {
			// the single-block form sends its pictures as a list and the clip's length as audioTime
			for (String image : strs(k, "imagegg")) {
				record.blocks.get(0).images.add(fileName(image));
			}
			record.blocks.get(0).audioDuration = num(k, "audioTime");
		}
		record.status = num(k, "send") == 1 ? 1 : 0;
		if (record.status == 1) {
			record.createTime = now();
		}
		record.lastModifyTime = now();
		return ok(record.status == 1 ? "提交成功" : "保存成功");
	}

	private static Map<String, Object> delRecord(Store s, User u, Map<String, String> p) {
		Store.Record record = s.record(num(p.get("recordId")));
		if (record == null || record.userId != u.id) {
			return fail("记录不存在");
		}
		if (record.status != 0) {
			return fail("已经提交的记录不能删除");
		}
		s.records.remove(record);
		return ok("删除成功");
	}

	/** report_save of the report form page: new report of a template, or update of the author's report */
	private static Map<String, Object> saveReport(Store s, User u, JsonObject k) {
		int type = num(k, "type");
		List<String> labels = knownLabels(s, strs(k, "label"));
		Store.Record record;
		if (num(k, "recordId") > 0) {
			record = s.record(num(k, "recordId"));
			if (record == null || record.userId != u.id || record.workType != 4) {
				return fail("报告不存在");
			}
		} else {
			Store.Template template = s.template(num(k, "templateId"));
			if (template == null) {
				return fail("报告模板不存在");
			}
			if (!s.supervises(u, s.school(String.valueOf(num(k, "schoolId"))))) {
				return fail("您不是该学校的督学");
			}
			record = new Store.Record();
			record.userId = u.id;
			record.schoolId = num(k, "schoolId");
			record.workType = 4;
			record.templateId = template.id;
			record.title = template.title;
		}
		if (type == 1 && labels.isEmpty()) {
			return fail("请选择标签");
		}
		if (record.id == 0) {
			record.id = s.nextRecordId();
			record.createTime = now();
			s.records.add(record);
		}
		record.labelIds = labels;
		record.fields = strs(k, "fields");
		record.status = type == 1 ? 1 : 0;
		if (record.status == 1) {
			record.createTime = now();
		}
		record.lastModifyTime = now();
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", 200);
		answer.put("msg", type == 1 ? "提交成功" : "保存成功");
		answer.put("recordId", record.id);
		return answer;
	}

	// ---- messages ----

	private static Map<String, Object> messageTypeList(Store s) {
		List<Object> read = new ArrayList<Object>();
		read.add(item("", "全部"));
		read.add(item("1", "已读"));
		read.add(item("0", "未读"));
		List<Object> areas = new ArrayList<Object>();
		areas.add(item("", "全部"));
		for (Store.District district : s.districts) {
			areas.add(item(district.id, district.name));
		}
		Map<String, Object> answer = ok("获取成功");
		answer.put("read", group(null, "阅读状态", "typeList", read));
		answer.put("area", group(null, "区县", "typeList", areas));
		return answer;
	}

	/** is_send 1: received (not deleted), with the sender; 2: sent, with the addressees; newest first */
	private static Map<String, Object> messageList(Store s, User u, Map<String, String> p) {
		boolean received = num(p.get("is_send")) == 1;
		List<Store.Message> messages = new ArrayList<Store.Message>();
		for (Store.Message message : s.messages) {
			Store.Delivery delivery = s.delivery(message, u.id);
			if (received ? delivery != null && !delivery.deleted : message.fromId == u.id && !message.senderDeleted) {
				messages.add(message);
			}
		}
		Collections.sort(messages, new Comparator<Store.Message>() {
			@Override
			public int compare(Store.Message a, Store.Message b) {
				return a.time != b.time ? (a.time > b.time ? -1 : 1) : b.id - a.id;
			}
		});
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Message message : page(messages, num(p.get("pagesize")), num(p.get("currentPage")), answer)) {
			List<String> names = new ArrayList<String>();
			List<String> ids = new ArrayList<String>();
			if (received) {
				names.add(s.user(message.fromId).realName);
				ids.add(String.valueOf(message.fromId));
			} else {
				for (Store.Delivery delivery : message.to) {
					names.add(s.user(delivery.userId).realName);
					ids.add(String.valueOf(delivery.userId));
				}
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", message.id);
			item.put("title", message.title);
			item.put("sendTime", format(message.time, "yyyy-MM-dd HH:mm"));
			item.put("isRead", received && !s.delivery(message, u.id).read ? 0 : 1);
			item.put("username", names);
			item.put("userId", ids);
			list.add(item);
		}
		if (!list.isEmpty()) {
			// an empty box carries no list: the app then clears its rows
			answer.put("messageList", list);
		}
		return answer;
	}

	private static Map<String, Object> readMessage(Store s, User u, Map<String, String> p) {
		Store.Message message = s.message(num(p.get("messageId")));
		Store.Delivery delivery = message == null ? null : s.delivery(message, u.id);
		if (delivery == null) {
			return fail("消息不存在");
		}
		delivery.read = true;
		return ok("已读");
	}

	private static Map<String, Object> delMessage(Store s, User u, Map<String, String> p) {
		Store.Message message = s.message(num(p.get("messageId")));
		if (message != null && num(p.get("is_send")) == 1) {
			Store.Delivery delivery = s.delivery(message, u.id);
			if (delivery != null && !delivery.deleted) {
				delivery.deleted = true;
				return ok("删除成功");
			}
		} else if (message != null && message.fromId == u.id && !message.senderDeleted) {
			message.senderDeleted = true;
			return ok("删除成功");
		}
		return fail("消息不存在");
	}

	private static Map<String, Object> addMessage(Store s, User u, JsonObject k) {
		JsonObject m = k.has("message") && k.get("message").isJsonObject() ? k.getAsJsonObject("message") : null;
		if (m == null) {
			return fail("消息内容为空");
		}
		List<Store.User> addressees = new ArrayList<Store.User>();
		String error = addressees(s, strs(m, "acceptId"), addressees);
		if (error != null) {
			return fail(error);
		}
		Store.Message message = new Store.Message();
		message.title = str(m, "title");
		message.content = str(m, "content");
		for (String image : strs(m, "image")) {
			message.images.add(fileName(image));
		}
		message.audio = fileName(str(m, "audio"));
		message.audioTime = num(m, "audioTime");
		send(s, u, message, addressees);
		return ok("发送成功");
	}

	/** forwarding sends the message anew, from the forwarder, to the chosen users */
	private static Map<String, Object> transmit(Store s, User u, JsonObject k) {
		Store.Message original = s.message(num(k, "id"));
		if (original == null || original.fromId != u.id && s.delivery(original, u.id) == null) {
			return fail("消息不存在");
		}
		List<Store.User> addressees = new ArrayList<Store.User>();
		String error = addressees(s, strs(k, "userId"), addressees);
		if (error != null) {
			return fail(error);
		}
		Store.Message message = new Store.Message();
		message.title = original.title;
		message.content = original.content;
		message.images.addAll(original.images);
		message.audio = original.audio;
		message.audioTime = original.audioTime;
		send(s, u, message, addressees);
		return ok("转发成功");
	}

	private static String addressees(Store s, List<String> ids, List<Store.User> addressees) {
		for (String id : ids) {
			Store.User user = s.user(num(id));
			if (user == null) {
				return "收件人不存在";
			}
			if (!addressees.contains(user)) {
				addressees.add(user);
			}
		}
		return addressees.isEmpty() ? "请选择收件人" : null;
	}

	private static void send(Store s, User u, Store.Message message, List<Store.User> addressees) {
		message.id = s.nextMessageId();
		message.fromId = u.id;
		message.time = now();
		for (Store.User user : addressees) {
			Store.Delivery delivery = new Store.Delivery();
			delivery.userId = user.id;
			message.to.add(delivery);
		}
		s.messages.add(message);
	}

	/** read state of each addressee of the sender's message, filtered by read state and district */
	private static Map<String, Object> statistics(Store s, User u, JsonObject k) {
		Store.Message message = s.message(num(k, "msgId"));
		if (message == null || message.fromId != u.id) {
			return fail("消息不存在");
		}
		String isRead = str(k, "isRead");
		List<String> districtIds = strs(k, "districtId");
		List<Store.Delivery> deliveries = new ArrayList<Store.Delivery>();
		for (Store.Delivery delivery : message.to) {
			if ((isRead.length() == 0 || isRead.equals(delivery.read ? "1" : "0"))
					&& (districtIds.isEmpty() || districtIds.contains(s.user(delivery.userId).districtId))) {
				deliveries.add(delivery);
			}
		}
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Delivery delivery : page(deliveries, num(k, "pageSize"), num(k, "currentPage"), answer)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("name", s.user(delivery.userId).realName);
			item.put("isRead", delivery.read ? 1 : 0);
			list.add(item);
		}
		if (!list.isEmpty()) {
			// an empty page carries no list, as an empty message box
			answer.put("statisticsList", list);
		}
		return answer;
	}

	/** the other users by district; for chat groups (is_discuss 1) only those with a chat name */
	private static Map<String, Object> acceptList(Store s, User u, Map<String, String> p) {
		boolean discuss = num(p.get("is_discuss")) == 1;
		List<Object> groups = new ArrayList<Object>();
		for (Store.District district : s.districts) {
			List<Object> users = new ArrayList<Object>();
			for (Store.User user : s.users) {
				if (user.id != u.id && district.id.equals(user.districtId)
						&& (!discuss || user.HXName != null && user.HXName.length() > 0)) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", String.valueOf(user.id));
					item.put("realName", user.realName);
					item.put("HXName", user.HXName);
					users.add(item);
				}
			}
			groups.add(group(district.id, district.name, "userList", users));
		}
		return put(ok("获取成功"), "acceptList", groups);
	}

	// ---- discussions ----

	/** the city areas and the areas of the user's district */
	private static Map<String, Object> discussList(Store s, User u) {
		List<Object> list = new ArrayList<Object>();
		for (Store.Area area : s.areas) {
			if (area.districtId.length() == 0 || area.districtId.equals(u.districtId)) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("type", area.type);
				item.put("id", area.id);
				item.put("name", area.name);
				list.add(item);
			}
		}
		return put(ok("获取成功"), "discussionList", list);
	}

	/** topics of an area, pinned first, then newest first */
	private static Map<String, Object> topicList(Store s, Map<String, String> p) {
		Store.Area area = s.area(num(p.get("areaId")));
		if (area == null) {
			return fail("讨论区不存在");
		}
		List<Store.Topic> topics = new ArrayList<Store.Topic>();
		for (Store.Topic topic : s.topics) {
			if (topic.areaId == area.id) {
				topics.add(topic);
			}
		}
		Collections.sort(topics, new Comparator<Store.Topic>() {
			@Override
			public int compare(Store.Topic a, Store.Topic b) {
				if (a.stick != b.stick) {
					return b.stick - a.stick;
				}
				return a.time != b.time ? (a.time > b.time ? -1 : 1) : b.id - a.id;
			}
		});
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Topic topic : page(topics, num(p.get("pagesize")), num(p.get("currentPage")), answer)) {
			Store.User author = s.user(topic.userId);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", topic.id);
			item.put("title", topic.title);
			item.put("content", topic.content);
			item.put("realName", author.realName);
			item.put("portrait", author.portrait);
			item.put("publishTime", String.valueOf(topic.time));
			item.put("stick", topic.stick);
			item.put("essence", topic.essence);
			item.put("replyNum", topic.replies.size());
			list.add(item);
		}
		answer.put("topicList", list);
		return answer;
	}

	/** isReply 1: new topic in areaId; 2: reply to topicId */
	private static Map<String, Object> addTopic(Store s, User u, JsonObject k) {
		JsonObject t = k.has("Topic") && k.get("Topic").isJsonObject() ? k.getAsJsonObject("Topic") : null;
		if (t == null) {
			return fail("内容为空");
		}
		List<String> images = new ArrayList<String>();
		for (String image : strs(t, "image")) {
			images.add(fileName(image));
		}
		if (num(t, "isReply") == 1) {
			Store.Area area = s.area(num(t, "areaId"));
			if (area == null) {
				return fail("讨论区不存在");
			}
			if (str(t, "title").trim().length() == 0) {
				return fail("请输入题目");
			}
			Store.Topic topic = new Store.Topic();
			topic.id = s.nextTopicId();
			topic.areaId = area.id;
			topic.userId = u.id;
			topic.title = str(t, "title").trim();
			topic.content = str(t, "content");
			topic.images = images;
			topic.audio = fileName(str(t, "audio"));
			topic.audioTime = num(t, "audioTime");
			topic.time = now();
			s.topics.add(topic);
			return ok("发布成功");
		}
		Store.Topic topic = s.topic(num(t, "topicId"));
		if (topic == null) {
			return fail("帖子不存在");
		}
		Store.Reply reply = new Store.Reply();
		reply.userId = u.id;
		reply.content = str(t, "content");
		reply.images = images;
		reply.audio = fileName(str(t, "audio"));
		reply.audioTime = num(t, "audioTime");
		reply.time = now();
		topic.replies.add(reply);
		return ok("回复成功");
	}

	// ---- resources ----

	/** resources of a type (1 policy, 2 training), newest first, those holding the keyword when one is given */
	private static Map<String, Object> resourceList(Store s, User u, int type, String keyword, int size, int current) {
		List<Store.Resource> resources = new ArrayList<Store.Resource>();
		for (Store.Resource resource : s.resources) {
			if (resource.type == type && (keyword.length() == 0 || resource.title.contains(keyword)
					|| resource.content.contains(keyword) || resource.body.contains(keyword))) {
				resources.add(resource);
			}
		}
		Collections.sort(resources, new Comparator<Store.Resource>() {
			@Override
			public int compare(Store.Resource a, Store.Resource b) {
				return a.time != b.time ? (a.time > b.time ? -1 : 1) : b.id - a.id;
			}
		});
		Map<String, Object> answer = ok("获取成功");
		List<Object> list = new ArrayList<Object>();
		for (Store.Resource resource : page(resources, size, current, answer)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", resource.id);
			item.put("title", resource.title);
			item.put("content", resource.content);
			item.put("creator", resource.creator);
			item.put("publishTime", resource.time);
			item.put("study", resource.study);
			item.put("isStudied", resource.studiedBy.contains(Integer.valueOf(u.id)) ? 1 : 0);
			item.put("haveEvaluate", evaluation(resource, u) != null ? 1 : 2);
			list.add(item);
		}
		answer.put("ResourceArea", list);
		return answer;
	}

	private static Store.Evaluation evaluation(Store.Resource resource, User u) {
		for (Store.Evaluation evaluation : resource.evaluations) {
			if (evaluation.userId == u.id) {
				return evaluation;
			}
		}
		return null;
	}

	/** a user's evaluation (stars and comment) of a resource; a new one replaces his earlier one */
	private static Map<String, Object> evaluate(Store s, User u, JsonObject k) {
		Store.Resource resource = s.resource(num(k, "id"));
		if (resource == null) {
			return fail("资源不存在");
		}
		double xingji = dbl(k, "xingji");
		if (xingji <= 0 || xingji > 5) {
			return fail("请评分");
		}
		Store.Evaluation evaluation = evaluation(resource, u);
		if (evaluation == null) {
			evaluation = new Store.Evaluation();
			evaluation.userId = u.id;
			resource.evaluations.add(evaluation);
		}
		evaluation.xingji = xingji;
		evaluation.content = str(k, "content").trim();
		evaluation.time = now();
		return ok("评价成功");
	}

	// ---- files ----

	/** one multipart/form-data part named "file": stored under a new name, answered with it */
	private static Map<String, Object> upload(Store s, String contentType, byte[] body) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return fail("没有上传文件");
		}
		String all = new String(body, LATIN1);
		String delimiter = "--" + boundary.group(1);
		int pos = all.indexOf(delimiter);
		while (pos >= 0 && !all.startsWith("--", pos + delimiter.length())) {
			int headerEnd = all.indexOf("\r\n\r\n", pos);
			int next = headerEnd < 0 ? -1 : all.indexOf("\r\n" + delimiter, headerEnd + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(all.substring(pos + delimiter.length(), headerEnd).getBytes(LATIN1), UTF8);
			if (Pattern.compile("(?i)[;\\s]name=\"file\"").matcher(headers).find()) {
				Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
				Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
				String original = fileName.find() ? fileName.group(1) : "";
				String extension = original.lastIndexOf('.') < 0 ? ""
						: original.substring(original.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
				String name = "u" + System.currentTimeMillis() + "_" + (++s.uploadCount)
						+ (extension.length() > 0 ? "." + extension : "");
				Store.Upload upload = new Store.Upload();
				upload.data = all.substring(headerEnd + 4, next).getBytes(LATIN1);
				upload.type = type.find() ? type.group(1).trim() : URLConnection.guessContentTypeFromName(name);
				if (upload.type == null) {
					upload.type = "application/octet-stream";
				}
				s.uploads.put(name, upload);
				return put(ok("上传成功"), "name", name);
			}
			pos = next + 2;
		}
		return fail("没有上传文件");
	}

	private static Answer file(Store s, String name) {
		Store.Upload upload = s.uploads.get(name);
		return upload == null ? notFound() : new Answer(200, upload.type, upload.data);
	}

	/** a stored file name as the app may send it back (bare, or inside a file URL) */
	static String fileName(String value) {
		String name = value == null ? "" : value.trim();
		if (name.contains("Public/upload/")) {
			name = name.substring(name.indexOf("Public/upload/") + "Public/upload/".length());
		} else if (name.contains("showAudio-audio-")) {
			name = name.substring(name.indexOf("showAudio-audio-") + "showAudio-audio-".length()).replaceAll("\\.html$", "");
		}
		return name;
	}

	// ---- helpers ----

	static Map<String, Object> ok(String msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", 1);
		answer.put("msg", msg);
		return answer;
	}

	static Map<String, Object> fail(String msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", 0);
		answer.put("msg", msg);
		return answer;
	}

	private static Map<String, Object> put(Map<String, Object> answer, String name, Object value) {
		answer.put(name, value);
		return answer;
	}

	private static Map<String, Object> item(String id, String name) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", id);
		item.put("name", name);
		return item;
	}

	private static Map<String, Object> group(String id, String name, String listName, List<Object> list) {
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		if (id != null) {
			group.put("id", id);
		}
		group.put("name", name);
		group.put(listName, list);
		return group;
	}

	/**
	 * Page currentPage (from 1; 0 counts as 1) of pageSize items (all when pageSize <= 0); puts "pageSize" into the
	 * answer: -1 when this is the last page.
	 */
	static <T> List<T> page(List<T> all, int pageSize, int currentPage, Map<String, Object> answer) {
		int size = pageSize > 0 ? pageSize : Math.max(all.size(), 1);
		int from = Math.min(all.size(), (Math.max(currentPage, 1) - 1) * size);
		int to = Math.min(all.size(), from + size);
		answer.put("pageSize", to >= all.size() ? -1 : size);
		return new ArrayList<T>(all.subList(from, to));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String format(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int num(JsonObject o, String name) {
		return num(str(o, name));
	}

	static int num(String text) {
		try {
			return (int) Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static long lng(JsonObject o, String name) {
		try {
			return (long) Double.parseDouble(str(o, name).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double dbl(JsonObject o, String name) {
		try {
			return Double.parseDouble(str(o, name).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static List<String> strs(JsonObject o, String name) {
		List<String> list = new ArrayList<String>();
		JsonElement e = o == null ? null : o.get(name);
		if (e != null && e.isJsonArray()) {
			for (JsonElement item : (JsonArray) e) {
				if (!item.isJsonNull()) {
					list.add(item.getAsString());
				}
			}
		}
		return list;
	}

	private static String part(String[] parts, int i) {
		return i < parts.length ? parts[i] : "";
	}

	private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, LATIN1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** the editor's body is the form field "content" holding the HTML */
	private static String formContent(byte[] body) throws UnsupportedEncodingException {
		String content = form(body).get("content");
		return content == null ? "" : content;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static Answer json(Map<String, Object> answer) {
		return new Answer(200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(UTF8));
	}

	private static Answer html(String page) {
		return new Answer(200, "text/html; charset=UTF-8", page.getBytes(UTF8));
	}

	private static Answer notFound() {
		return new Answer(404, "text/plain; charset=UTF-8", "not found".getBytes(UTF8));
	}
}
