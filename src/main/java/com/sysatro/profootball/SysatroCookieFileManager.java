/*
 * Stores cookies as lines of cookies.txt in the app's files directory, each URL-encoded so that a
 * value holding a line break still takes one line. Every public call reads the whole file, edits
 * the array in memory and rewrites the file, and nothing is kept between calls. A cookie's name is
 * the text before the first "=" in the part before the first ";". Read and write errors are
 * swallowed, so a missing file reads as no cookies.
 */
package com.sysatro.profootball;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

class SysatroCookieFileManager {
	private String m_cache_dir = null;

	public SysatroCookieFileManager(Activity app) {
		m_cache_dir = app.getFileStreamPath("").getPath() + "/"; // set the cache path
	}

	public void delete() {
		File file_to_check = new File(m_cache_dir + "cookies.txt");
		file_to_check.delete();
	}

	/**
	 * Cuts everything from ";path" onward, removes any entry with the same name and appends the
	 * new one; "id=5;path=/" is stored as "id=5" in place of an older "id=3". The result is always
	 * false.
	 */
	public boolean setCookie(String cookie) {
		String[] entries = get_all_cookies();
		int end_index = cookie.indexOf(";path");

		if (entries == null) {
			entries = new String[0];
		}

		if (end_index != -1) {
			cookie = cookie.substring(0, end_index);
		}

		entries = eliminate_cookie_from_array(getNameAndValue(cookie)[0], entries);

		int len = entries.length;
		String[] new_arr = new String[len + 1];

		for (int i = 0; i < len; i++) {
			new_arr[i] = entries[i];
		}

		entries = new_arr;
		entries[len++] = cookie;

		write_array_to_file(entries);

		return false;
	}

	/**
	 * Entries are joined with ";" and no spaces, so ["a=1","b=2"] gives "a=1;b=2"; with no cookies
	 * the result is ";" rather than an empty string.
	 */
	public String getCookie() {
		String res = "";

		String[] cookies = get_all_cookies();
		int len = cookies.length;

		if (len != 0) {// if there are some cookies
			for (int i = 0; i < len; i++) {
				res += cookies[i];

				if (i < len - 1) {
					res += ";";
				}
			}

			return res;
		} else {
			return ";";
		}
	}

	public boolean deleteCookie(String name) {
		String[] cookies = get_all_cookies();

		cookies = eliminate_cookie_from_array(name, cookies);

		write_array_to_file(cookies);

		return true;
	}

	/**
	 * For "id=5; Max-Age=10" this gives ["id","5"]; a cookie with no "=" keeps its whole text as
	 * the name.
	 */
	private String[] getNameAndValue(String cookie) {
		return cookie.split(";")[0].split("=");
	}

	private void write_array_to_file(String[] cookies) {
		int len = cookies.length;

		try {
			// The false flag truncates the file, so the array fully replaces the stored cookies.
			FileWriter fstream = new FileWriter(m_cache_dir + "cookies.txt", false);

			BufferedWriter out = new BufferedWriter(fstream);

			for (int i = 0; i < len; i++) {
				String encoded_cookie = URLEncoder.encode(cookies[i], "UTF-8");

				out.write(encoded_cookie + "\r\n");
			}

			out.close();
		} catch (Exception e) {
		}
	}

	private String[] eliminate_cookie_from_array(String name, String[] cookies) {
		int len = cookies.length;
		Vector<String> cleaned_cookies = new Vector<String>();

		for (int i = 0; i < len; i++) {
			String item_name = getNameAndValue(cookies[i])[0];

			if (!name.equals(item_name)) {
				cleaned_cookies.add(cookies[i]);
			}
		}

		String[] res = string_vector_to_array(cleaned_cookies);

		return res;
	}

	private String[] string_vector_to_array(Vector<String> v) {
		int len = v.size();
		String[] res = new String[len];

		for (int i = 0; i < len; i++) {
			res[i] = v.get(i);
		}

		return res;
	}

	private String[] get_all_cookies() {
		Vector<String> lines = new Vector<String>();

		// On any exception, the lines decoded before it are still returned.
		try {
			FileInputStream fstream = new FileInputStream(m_cache_dir + "cookies.txt");

			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine;

			while ((strLine = br.readLine()) != null) {
				lines.add(URLDecoder.decode(strLine, "UTF-8"));
			}

			in.close();
		} catch (Exception e) {
		}

		String[] res = string_vector_to_array(lines);
		return res;
	}
}
