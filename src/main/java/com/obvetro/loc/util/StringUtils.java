/*
 * Static, stateless helpers for phone-number text, pinyin, key/value strings, JSON reads and URLs.
 * Phone input is reduced to bare digits by extractDigits, normalizePhone or extractPhoneDigits,
 * then formatPhone inserts dashes and mapCursorPosition keeps the caret on the same digit after
 * reformatting. highlightMatch marks a digit query inside formatted text with font tags.
 * getFirstLetter relies on toPinyin for non-Latin characters, and extractValueByKey checks its
 * input through matchesRegex.
 */
package com.obvetro.loc.util;

import android.text.TextUtils;
import android.widget.EditText;

import com.obvetro.loc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

public final class StringUtils {
	/**
	 * 从字符串中提取数字
	 * 
	 */
	public static String extractDigits(String text) {
		// Keeps only ASCII '0' to '9' in order, so "+86 138-1" gives "861381"; null or empty input
		// returns an empty string.
		if (TextUtils.isEmpty(text)) {
			return "";
		}

		String number = "";
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
				number += text.charAt(i);
			}
		}

		return number;
	}

	/**
	 * 映射光标位置
	 * 
	 */
	public static int mapCursorPosition(String newPhone, EditText etPhone) {
		// Returns the caret index in newPhone that sits after the same digit as the current caret
		// in etPhone; a negative selection start is treated as 0.
		int start = etPhone.getSelectionStart();
		if (start < 0) {
			start = 0;
		}

		int length = newPhone.length();

		String oldPhone = etPhone.getText().toString();
		// If the digits themselves changed (a digit typed or deleted), the caret just goes to the
		// end of the new text.
		if (!extractDigits(oldPhone).equals(extractDigits(newPhone))) {
			return length;
		}

		int position = start;

		// Turns the caret into a count of digits before it by subtracting each '-' or ' ' to its
		// left in the old text.
		for (int i = 0; i < start; i++) {
			if (oldPhone.charAt(i) == '-' || oldPhone.charAt(i) == ' ') {
				position--;
			}
		}

		List<Integer> offsets = new ArrayList<Integer>();
		int newPosition = position;
		// Moves the caret right once for each separator whose digit offset (its index minus
		// separators already seen) is not past that count. Example: old "1381" with caret 4 and
		// new "138-1": the '-' at 3 has offset 3, which is not past 4, so the caret becomes 5.
		for (int i = 0; i < newPhone.length(); i++) {
			if (newPhone.charAt(i) == '-' || newPhone.charAt(i) == ' ') {
				int offset = i - offsets.size();
				if (offset > position) {
					break;
				}

				newPosition++;
				offsets.add(offset);
			}
		}

		if (newPosition < 0) {
			newPosition = 0;
		}

		if (newPosition > length) {
			newPosition = length;
		}

		return newPosition;
	}

	/**
	 * 将电话号码格式化成 xxx-xxxx-xxxx 的格式
	 * 
	 */
	public static String formatPhone(String phone, String countryCode) {
		StringBuilder builder = new StringBuilder("");

		// Only the digits of the country code are compared, so "+86" also counts. For 86 the
		// number becomes 3-4-rest: "13812345678" gives "138-1234-5678", seven digits give
		// "138-1234-", three give "138-", and fewer than three come back unchanged.
		if (extractDigits(countryCode).equals("86")) {
			if (phone.length() >= 8) {
				phone = phone.substring(0, 3) + "-" + phone.substring(3, 7)
						+ "-" + phone.substring(7);
			} else if (phone.length() >= 7) {
				phone = phone.substring(0, 3) + "-" + phone.substring(3, 7)
						+ "-";
			} else if (phone.length() >= 4) {
				phone = phone.substring(0, 3) + "-" + phone.substring(3);
			} else if (phone.length() >= 3) {
				phone = phone.substring(0, 3) + "-";
			}
		} else {
			// Other codes get a dash after every full group of three, so "12345" gives "123-45"
			// and "123456" gives "123-456-".
			for (int i = 0; i < phone.length() / 3; i++) {
				builder.append(phone.substring(i * 3, i * 3 + 3) + "-");
			}

			if (phone.length() % 3 != 0) {
				builder.append(phone
						.substring((phone.length() / 3) * 3));
			}

			phone = builder.toString();
		}

		return phone;
	}

	/**
	 * 规范化电话号码
	 * 
	 */
	public static String normalizePhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return "";
		}

		// A "+86" or "0086" prefix is dropped before cleaning, and the two checks run one after
		// the other.
		if (phone.startsWith("+86")) {
			phone = phone.substring(3, phone.length());
		}
		if (phone.startsWith("0086")) {
			phone = phone.substring(4, phone.length());
		}

		// Each non-digit is swapped for a space at every occurrence; one character replaces one,
		// so the length and the loop index stay aligned. The spaces are removed at the end: "+86
		// 138-1234" gives "1381234".
		for (int i = 0; i < phone.length(); i++) {
			String s = phone.substring(i, i + 1);
			if (!s.matches("^[0-9]*")) {
				phone = phone.replace(s, " ");
			}
		}

		return phone.replace(" ", "");
	}

	/**
	 * Gives the same result as normalizePhone.
	 */
	public static String formatNumber(String phone) { return normalizePhone(phone); }

	/**
	 * 获取字符串的首字母
	 * 
	 */
	public static String getFirstLetter(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}

		String letter = "";
		String firstChar = text.substring(0, 1);
		// An ASCII letter is returned upper-cased; otherwise the first pinyin reading of the first
		// character supplies the letter, and a character with no reading yields "#".
		if (matchesRegex("^[a-zA-Z]*", firstChar)) {
			letter = firstChar.toUpperCase(Locale.ENGLISH);
		} else {
			String py = toPinyin(text.charAt(0));
			if (TextUtils.isEmpty(py)) {
				letter = "#";
			} else {
				letter = py.substring(0, 1).toUpperCase(Locale.ENGLISH);
			}
		}

		return letter;
	}

	/**
	 * 高亮显示匹配的字符串
	 * 
	 */
	public static String highlightMatch(String text, String match) {
		// The colour int is written into the markup as a plain decimal number.
		int color = UiUtils.getColorRes(R.color.theme);
		// The query is reduced to its digits the same way normalizePhone does it.
		for (int i = 0; i < match.length(); i++) {
			String s = match.substring(i, i + 1);
			if (!s.matches("^[0-9]*")) {
				match = match.replace(s, " ");
			}
		}
		match = match.replace(" ", "");

		String result = "";

		List<Integer> indexs = new ArrayList<Integer>();
		List<Integer> highlights = new ArrayList<Integer>();
		// digitText collects the text's digits, and indexs maps each of them to its position in
		// text, so a match found among the digits can be placed in the formatted text.
		String digitText = text;
		for (int i = 0; i < digitText.length(); i++) {
			String s = digitText.substring(i, i + 1);
			if (!s.matches("^[0-9]*")) {
				digitText = digitText.replace(s, " ");
			} else {
				indexs.add(i);
			}
		}
		digitText = digitText.replace(" ", "");

		int position;
		// An empty query, or one that is not found, marks nothing, and the text is rebuilt without
		// any tags.
		if (digitText.contains(match) && !TextUtils.isEmpty(match)) {
			position = digitText.indexOf(match);
			highlights.add(indexs.get(position));

			int offset = 0;
			int length = match.length();
			// Starting after the first matched digit, steps through text and skips separators (i--
			// keeps the count) until match.length() digits are marked. Example: text "138-1234"
			// and match "81" give digitText "1381234" and position 2, so index 2 is marked, the
			// '-' at 3 is skipped and index 4 is marked.
			for (int i = 1; i < length; i++) {
				int p = indexs.get(position) + 1 + offset;
				String s = text.substring(p, p + 1);
				offset++;
				if (s.matches("^[0-9]*")) {
					highlights.add(p);
				} else {
					i--;
				}
			}
		}

		// Each marked character gets its own font tag, so a match broken by separators becomes
		// several tagged pieces.
		for (int i = 0; i < text.length(); i++) {
			if (!highlights.contains(i)) {
				result += text.substring(i, i + 1);
			} else {
				result += "<font color=" + color + ">"
						+ text.substring(i, i + 1) + "</font>";
			}
		}

		return result;
	}

	/**
	 * 提取电话号码中的数字
	 * 
	 */
	public static String extractPhoneDigits(String phoneNum) {
		if (TextUtils.isEmpty(phoneNum)) {
			return "";
		}

		String number = "";
		char c;
		int index = 0;
		String s;
		boolean hasStartNumber = false;
		// Keeps digits plus one '+', which counts only before the first digit: "Tel: +86 (10) 12"
		// gives "+861012" and "1+2" gives "12".
		while (index < phoneNum.length()) {
			c = phoneNum.charAt(index);
			s = phoneNum.substring(index, index + 1);
			if (c >= '0' && c <= '9') {
				if (!hasStartNumber) {
					hasStartNumber = true;
				}
				number += c;
			} else {
				if (s.equals("+") && !hasStartNumber) {
					hasStartNumber = true;
					number += c;
				}
			}
			index++;
		}

		return number;
	}

	/**
	 * 获取中文的拼音，指定分隔符
	 * 
	 */
	public static String toPinyinWithSeparator(String s, String separator) {
		// Readings come without tone marks, with ü written as v.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		char[] input = s.toCharArray();
		StringBuilder output = new StringBuilder();

		for (char curchar : input) {
			// Characters up to 255 are copied as they are, each followed by the separator when one
			// is given.
			if (curchar <= 255) {
				output.append(curchar);
				if (output.length() > 0 && !TextUtils.isEmpty(separator)) {
					output.append(separator);
				}
				continue;
			}

			String[] temp = null;
			try {
				temp = PinyinHelper.toHanyuPinyinStringArray(curchar, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			} catch (java.lang.NullPointerException e) {
			}

			// A character with a reading becomes its first reading, the separator and the
			// character itself, so "中" with "|" gives "zhong|中". A character above 255 with no
			// reading is dropped.
			if (temp != null) {
				if (output.length() > 0 && !TextUtils.isEmpty(separator)) {
					output.append(separator);
				}
				output.append(temp[0] + separator + curchar);
			}
		}
		return output.toString();
	}

	/**
	 * 获取中文的拼音
	 * 
	 */
	public static String toPinyin(char c) {
		// Returns the first toneless reading, with ü left at the library's default spelling, or
		// null when the character has none.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String[] temp = null;
		try {
			temp = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}

		if (temp == null) {
			return null;
		}

		return temp[0];
	}

	/**
	 * 提取键值对字符串中指定 key 的 value
	 * 
	 */
	public static String extractValueByKey(String key, String text) {
		// The text must be key:value segments joined by '/'. The first segment that starts with
		// key gives everything after its first colon; this is a prefix test, so "a" also hits
		// "age:3". Key "age" in "name:Tom/age:3" returns "3", and an empty value or any miss
		// returns "".
		if (!TextUtils.isEmpty(text)
				&& matchesRegex("([\\s\\S]+:[\\s\\S]+/)+", text + "/")) {
			String[] parts = text.split("/");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] != null && parts[i].startsWith(key)) {
					int length = parts[i].indexOf(":") + 1;
					if (length < parts[i].length()) {
						return parts[i].substring(length);
					} else {
						break;
					}
				}
			}
		}
		return "";
	}

	/**
	 * 从 json 中读取键值，避免出现 "null" 字符串
	 * 
	 */
	public static String getJsonString(JSONObject json, String key) {
		// isNull is true for a missing key and for JSON null, so neither comes back as the text
		// "null"; any other value comes back as a string through optString.
		if (json.isNull(key)) {
			return "";
		}
		return json.optString(key);
	}

	/**
	 * 整数前面补 0
	 * 
	 */
	public static String padTwoDigits(int i) {
		// Values below 10 get a leading zero: 7 gives "07", while 12 stays "12".
		if (i < 10) {
			return "0" + i;
		} else {
			return String.valueOf(i);
		}
	}

	/**
	 * 提取 url 中的域名
	 * 
	 */
	public static String extractHost(String url) {
		if (url == null) {
			return "";
		}

		try {
			// Matches only at the start: an optional http or https scheme, dot-ended labels of up
			// to 63 characters, a final label of 1 to 6 characters, an optional port, then '/' or
			// the end of the text.
			Pattern p = Pattern
					.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/|$)");
			Matcher m = p.matcher(url);
			if (!m.find()) {
				return "";
			}
			url = m.group();
			url = url.replaceAll("((http://)|(https://))?", "");
			url = url.replaceAll(":\\d+", "");
			url = url.replaceAll("/", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 移除字符串中的网址
	 * 
	 */
	public static String removeUrls(String sentense) {
		// Each find takes the leading text plus one URL-shaped token that runs up to the next
		// space.
		Pattern p = Pattern
				.compile(".*?(((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*)");
		Matcher m = p.matcher(sentense);

		int lastIndex;
		while (m.find()) {
			String s = m.group();
			// Only the part after the last space in the match (or the whole match when it starts
			// the sentence) is tested, and the first suffix that forms a URL is removed from the
			// sentence.
			lastIndex = s.lastIndexOf(" ");
			if (lastIndex >= 0 || m.start() == 0) {
				for (int i = lastIndex + 1; i < s.length(); i++) {
					String url = s.substring(i);
					Pattern p1 = Pattern
							.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*");
					Matcher m1 = p1.matcher(url);
					if (m1.find()) {
						sentense = sentense.replace(m1.group(), "");
						break;
					}
				}
			}
		}

		return sentense;
	}

	/**
	 * The whole text must match, not just part of it; null never matches, and the pattern is
	 * compiled again on each call.
	 */
	public static boolean matchesRegex(String regex, String text) {
		if (text == null) {
			return false;
		}
		return Pattern.compile(regex).matcher(text).matches();
	}
}
