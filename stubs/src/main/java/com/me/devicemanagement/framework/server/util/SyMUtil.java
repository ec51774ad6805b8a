// Stand-in for the host's SyM utility: request wrapper, persistence handle and a plain HTTP client.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

import javax.servlet.http.HttpServletRequest;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class SyMUtil {
	private static final SyMUtil INSTANCE = new SyMUtil();

	public static SyMUtil getInstance() {
		return INSTANCE;
	}

	public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
		return DmFactoryProvider.getSingletonInstance(DmjUtil.class).getSecurityRequestWrapper(request);
	}

	public static Persistence getPersistenceLite() {
		return DmjUtil.getPersistenceLite();
	}

	public static boolean isStringEmpty(String str) {
		return DmjUtil.isStringEmpty(str);
	}

	/**
	 * Sends the request: the method, headers, and the parameters as the query string of a GET or else
	 * a form body; data, when set, is the body instead. Any status gives a response; an I/O failure
	 * throws UncheckedIOException.
	 */
	public static DMHttpResponse executeDMHttpRequest(DMHttpRequest request) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> parameter : request.parameters.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			}
			String method = request.method.toUpperCase();
			boolean get = method.equals("GET");
			String url = get && form.length() > 0 ? request.url + (request.url.contains("?") ? "&" : "?") + form : request.url;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			for (Map.Entry<String, String> header : request.headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			byte[] body = request.data != null ? request.data : get || form.length() == 0 ? null : form.toString().getBytes(StandardCharsets.UTF_8);
			if (body != null) {
				if (request.data == null && connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			DMHttpResponse response = new DMHttpResponse();
			response.status = connection.getResponseCode();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					response.responseHeaders.put(header.getKey(), String.join(",", header.getValue()));
				}
			}
			InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try (InputStream stream = in) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = stream.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
					response.responseBodyAsString = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
			}
			return response;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
