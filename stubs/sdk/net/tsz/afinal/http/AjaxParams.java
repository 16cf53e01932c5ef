// Replacement for afinal's AjaxParams (outside library): form fields of a FinalHttp request.
package net.tsz.afinal.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	/** The fields form-encoded (UTF-8), as the request body. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
