package com.quaralia.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class StringUtils {

  public static final String NL = System.getProperty("line.separator");
  public static final String FS = System.getProperty("file.separator");
  
  /**
   * Validate a positive integer.
   */
  public static boolean validatePositiveInteger(String val) {
    // Only ASCII digits pass, so signs fail; the empty string fails.
    if (val == null || val.equals("")) {
      return false;
    }
    String alphabet = "0123456789";
    for (int i=0; i<val.length(); i++) {
      if (alphabet.indexOf(val.charAt(i)) < 0) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * If the provided value is a single character, prefix it with a zero.
   */
  public static String getTwoDigit(int i) {
    return getTwoDigit(String.valueOf(i));
  }
  
  /**
   * If the provided string is a single character, prefix it with a zero.
   */
  public static String getTwoDigit(String s) {
    // Only length exactly 1 is padded: -5 stays "-5".
    if (s.length() == 1) {
      return "0" + s;
    }
    return s;
  }
  
  /**
   * Replace every occurrence of find in original, without regular expressions.
   */
  public static String replace(String original, String find, String replace) {
    if (original == null) return "";
    if (find == null || replace == null || find.equals(replace)) return original;
    StringBuffer sb = new StringBuffer();
    int i = -1;
    // find must not be empty: indexOf("") is always 0 and the remainder never shrinks. Searching
    // resumes after each match, so inserted text is never rescanned: replace("aa", "a", "aa")
    // gives "aaaa".
    while ((i = original.indexOf(find)) >= 0) {
      sb.append(original.substring(0, i));
      sb.append(replace);
      original = original.substring(i + find.length());
    }
    sb.append(original);
    return sb.toString();
  }
  
  /**
   * Format a name field
   */
  public static String formatName(String name) {
    String formatted = "";
    // All-caps input is lowercased first; otherwise only first letters change, so "mcDonald" gives
    // "McDonald". Runs of spaces collapse to one.
    if (name.equals(name.toUpperCase())) name = name.toLowerCase();
    StringTokenizer st = new StringTokenizer(name, " ");
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      if (!t.equals("")) {
        formatted += t.substring(0, 1).toUpperCase() + t.substring(1) + " ";
      }
    }
    return formatted.trim();
  }
  
  /**
   * Format a dollar amount so to include thousand separators and cents.
   */
  public static String formatDollar(String amount) {
    if (amount.equals("")) {
      return "";
    }
    // Commas are stripped so formatted input is regrouped. Extra decimals are cut, not rounded:
    // "12.345" gives "12.34".
    amount = amount.replaceAll(",", "");
    if (amount.indexOf(".") == 0) {
      amount = "0" + amount;
    }
    if (amount.indexOf(".") < 0) {
      amount += ".00";
    } else if (amount.indexOf(".") == amount.length() - 2) {
      amount += "0";
    } else if (amount.indexOf(".") == amount.length() - 1) {
      amount += "00";
    } else if (amount.indexOf(".") < amount.length() - 3) {
      amount = amount.substring(0, amount.indexOf(".") + 3);
    }
    String dollar = amount.substring(0, amount.indexOf("."));
    String cent = amount.substring(amount.indexOf("."), amount.length());
    return formatNumber(dollar) + cent;
  }
  
  /**
   * Insert thousands separator to a whole number.
   */
  public static String formatNumber(String number) {
    // Comma count: 7 digits give 2, 6 digits give 1; a minus sign is no digit. Each cut moves left
    // by the i-1 commas already inserted: "1234567" becomes "1234,567", then "1,234,567".
    int digits = number.startsWith("-") ? number.length() - 1 : number.length();
    int c = digits / 3;
    if (digits % 3 == 0) c--;
    for (int i=1; i<=c; i++) {
      number = number.substring(0, number.length()-(i*3)-i+1) + "," + number.substring(number.length()-(i*3)-i+1, number.length());
    }
    return number;
  }
  
  /**
   * Convert a character to its appropriate ASCII decimal ordinal.
   */
  public static int charToOrdinal(String c) {
    return c.charAt(0);
  }
  
  /**
   * Convert a decimal ordinal to its appropriate ASCII character.
   */
  public static String ordinalToChar(int i) {
    return String.valueOf((char)i);
  }

  /**
   * Get the size in Kb by default.
   */
  public static String getFormattedSize(long size) {
    // Divisions truncate: 1,048,575 bytes gives "1023 KB", under 1024 bytes gives "0 KB".
    int kb = (int) (size / 1024);
    int mb = kb / 1024;
    int gb = mb / 1024;
    if (gb >= 1) {
      return gb + " GB";
    } else if (mb >= 1) {
      return mb + " MB";
    } else {
      return kb + " KB";
    }
  }
  
  /**
   * Fix path separations.
   */
  public static String fixFS(String s) {
    s = replace(s, "\\", FS);
    s = replace(s, "/", FS);
    boolean isNetworkPath = false;
    // A leading double separator marks a network path; the collapse loop reduces it to one, so one
    // separator is added back.
    if (s.startsWith(FS+FS)) {
      isNetworkPath = true;
    }
    // Each replace pass only halves a run of separators, so it repeats until no pair is left.
    while (true) {
      if (s.indexOf(FS+FS) < 0) {
        if (isNetworkPath) {
          s = FS + s;
        }
        return s;
      } else {
        s = replace(s, FS+FS, FS);
      }
    }
  }
  
  /**
   * Resolve a String of parameters using AMP (&), and the EQ (=) character and return a map
   * of the parameters in their proper pairs.
   */
  public static LinkedHashMap<String,String> resolveParameters(String p) {
    // Insertion order is kept; a repeated key keeps its first position but its last value. Empty
    // tokens are skipped, so "=x" yields key "x", and "k=a=b" stores "a".
    LinkedHashMap<String,String> r = new LinkedHashMap<String,String>();
    StringTokenizer st = new StringTokenizer(p, "&");
    while (st.hasMoreTokens()) {
      String pp = st.nextToken();
      StringTokenizer sst = new StringTokenizer(pp, "=");
      String key = null;
      String value = "";
      if (sst.hasMoreTokens()) {
        key = sst.nextToken();
      }
      if (sst.hasMoreTokens()) {
        value = sst.nextToken();
      }
      if (key != null) {
        r.put(key, value);
      }
    }
    return r;
  }
  
  /**
   * Take a String and convert it into an HTML-friendly source code.
   */
  public static String formatSourceForHTML(String code) {
    // & goes first, otherwise the entities added below would be escaped again. \r\n goes before
    // lone \n and \r so a CRLF yields one <br>.
    code = replace(code, "&", "&amp;");
    code = replace(code, " ", "&nbsp;");
    code = replace(code, "\t", "&nbsp;&nbsp;");
    code = replace(code, "<", "&lt;");
    code = replace(code, ">", "&gt;");
    code = replace(code, "\r\n", "<br>");
    code = replace(code, "\n", "<br>");
    code = replace(code, "\r", "<br>");
    return code;
  }
  
  /**
   * Mask a credit card number.
   */
  public static String safeCCNumber(String ccn) {
    if (ccn.equals("")) return "";
    int length = ccn.length();
    String secure = "";
    // All but the last four characters become X; four or fewer are returned unchanged.
    for (int i=0; i<length-4; i++) {
      secure += "X";
    }
    int start = length-4;
    if (start < 0) start = 0;
    secure += ccn.substring(start, length);
    return secure;
  }
  
  /**
   * Encode a String to appear safe for a string or insertion in an SQL statement.
   */
  public static String encodeSQL(String s) {
    // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
    s = replace(s, "\\", "\\\\");
    s = replace(s, "'", "\\'");
    s = replace(s, "\"", "\\\"");
    return s;
  }
  
  public static String encodeSQLRegExp(String s) {
    s = replace(s, "\\", "");
    s = replace(s, "'", "\\'");
    s = replace(s, "\"", "\\\"");
    s = replace(s, "?", "");
    s = replace(s, "*", "");
    s = replace(s, "|", "");
    s = replace(s, "[", "");
    s = replace(s, "]", "");
    return s;
  }
  
  /**
   * Encode a String of text to appear safe for display within an input tag.
   */
  public static String encodeInputText(String s) {
    // Only an ampersand with a space on each side is encoded.
    s = replace(s, " & ", " &amp; ");
    s = replace(s, "\"", "&quot;");
    s = replace(s, "<", "&lt;");
    s = replace(s, ">", "&gt;");
    s = replace(s, "\r\n", "\n");
    s = replace(s, "\r", "\n");
    s = replace(s, "\n", "<br>");
    return s;
  }
  
  /**
   * Encode a String of HTML to appear safe has conforming line break tags.
   */
  public static String encodeHTMLLB(String s) {
    // Text already holding <br>, <p> or <p  tags, in any case, is returned unchanged.
    if (s.toLowerCase().indexOf("<br>") >= 0 || s.toLowerCase().indexOf("<p>") >= 0 || s.toLowerCase().indexOf("<p ") >= 0) return s;
    s = replace(s, "\r\n", "\n");
    s = replace(s, "\r", "\n");
    s = replace(s, "\n", "<br>");
    return s;
  }
  
  /**
   * Encode a String of text to appear safe for Property file.
   */
  public static String encodeProperty(String s) {
    s = replace(s, "\r\n", "\n");
    s = replace(s, "\r", "\n");
    s = replace(s, "\n", "<br>");
    return s;
  }
  
  public static String encodeEmail(String s) {
    String ss = "";
    for (int i=0; i<s.length(); i++) {
      ss += "&#" + (int)s.charAt(i) + ";";
    }
    return ss;
  }
  
  /**
   * One salt per day of year, indexed by Calendar.DAY_OF_YEAR; fill in the deployed values.
   */
  private static final int[] doySalt = new int[367];

  /**
   * Encode an email parameter using simple silly security. 
   */
  public static String encodeEmailParam(String s) {
    Calendar gc = GregorianCalendar.getInstance();
    int doy = gc.get(Calendar.DAY_OF_YEAR);
    int salt = doySalt[doy];
    String ss = "";
    for (int i=0; i<s.length(); i++) {
      String sss = String.valueOf((s.charAt(i)*2) + salt);
      if (sss.length() == 3) {
        sss = "0" + sss;
      } else if (sss.length() == 2) {
        sss = "00" + sss;
      } else if (sss.length() == 1) {
        sss = "000" + sss;
      }
      ss += sss;
    }
    return ss;
  }
  
  /**
   * Decode an email parameter using simple silly security.
   */
  public static String decodeEmailParam(String c) {
    if (c == null) return null;
    c = c.trim();
    // Input is read in fixed four-digit groups, so any other length returns null; non-digit groups
    // throw NumberFormatException.
    if (c.length() < 4 || c.length() % 4 != 0) return null;
    Calendar gc = GregorianCalendar.getInstance();
    int doy = gc.get(Calendar.DAY_OF_YEAR);
    int salt = doySalt[doy];
    String e = "";
    for (int i=0; i<c.length(); i+=4) {
      e += (char)((Integer.parseInt(c.substring(i, i+4))-salt)/2);
    }
    return e;
  }
  
  /**
   * Encode a String of text to appear safe for a textarea tag.
   */
  public static String encodeTextArea(String s) {
    s = replace(s, " & ", " &amp; ");
    s = replace(s, "<", "&lt;");
    s = replace(s, ">", "&gt;");
    s = replace(s, "\"", "&quot;");
    return s;
  }
  
  /**
   * Replace a String of text to allow proper insertion into XML files.
   */
  public static String encodeXML(String s) {
    s = replace(s, "&", "&amp;");
    s = replace(s, "<", "&lt;");
    s = replace(s, ">", "&gt;");
    s = replace(s, "\"", "&quot;");
    s = replace(s, "'", "&apos;");
    return s;
  }
  
  /**
   * Encode an HTML String to minimize HTML problems within Javascripts.
   */
  public static String encodeRTE(String s) {
    // After encodeLineBreaks, newlines are the two characters \n; without HTML tags they become
    // <br> instead.
    s = replace(s, "\\", "\\\\");
    s = replace(s, "\"", "\\\"");
    s = encodeLineBreaks(s);
    if (s.toLowerCase().indexOf("<br>") < 0 && s.toLowerCase().indexOf("<p>") < 0 && s.toLowerCase().indexOf("<p ") < 0) {
      s = replace(s, "\\n", "<br>");
    }
    return s;
  }
  
  /**
   * Encode a line break properly.
   */
  public static String encodeLineBreaks(String s) {
    s = replace(s, "\r\n", "\n");
    s = replace(s, "\r", "\n");
    s = replace(s, "\n", "\\n");
    return s;
  }
  
  /**
   * Replace a String of text to allow the String to be used within a javascript function.
   */
  public static String encodeJSParam(String s) {
    s = replace(s, "\\", "\\\\");
    s = replace(s, "\"", "\\\"");
    s = s.replaceAll("(?i)</script", "[[/script");
    s = encodeLineBreaks(s);
    return s;
  }
  
  /**
   * Encode this for iCalendar.
   */
  public static String encodeICalText(String s) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      int ord = s.charAt(i);
      // Characters with code 127 or above are dropped. Replacement strings for replaceAll double
      // their backslashes because backslash is special there.
      if (ord < 127) buf.append(s.charAt(i));
    }
    s = buf.toString();
    s = s.replaceAll("\\\\", "\\\\\\\\");
    s = s.replaceAll(";", "\\\\;");
    s = s.replaceAll(",", "\\\\,");
    s = encodeLineBreaks(s);
    return s;
  }
  
  public static String escape(String s) {
    StringBuffer buf = new StringBuffer();
    int ord;
    for (int i=0; i<s.length(); i++) {
      ord = s.charAt(i);
      // Kept as is: '+', '-' through '9', A-Z and a-z. Hex has two digits: '\n' gives "%0a", a
      // space "%20"; a character above 0xFF gives "%u" and four digits.
      if (ord == 43 || (ord >= 45 && ord <= 57) || (ord >= 65 && ord <= 90) || (ord >= 97 && ord <= 122)) {
        buf.append(s.charAt(i));
      } else if (ord > 0xFF) {
        buf.append("%u" + Integer.toHexString(0x10000 | ord).substring(1));
      } else {
        buf.append("%" + Integer.toHexString(0x100 | ord).substring(1));
      }
    }
    return buf.toString();
  }
  
  public static String unescape(String s) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      if (s.charAt(i) != '%') {
        buf.append(s.charAt(i));
        continue;
      }
      String hex = "";
      i++;
      // A '%' with fewer than two characters after it is dropped. Invalid hex keeps the '%' and
      // steps back so those characters are copied as text.
      if (i >= s.length()) continue;
      // "%u" and four hex digits, as escape() writes them, give a character above 0xFF.
      if (s.charAt(i) == 'u' && i + 4 < s.length()) {
        try {
          buf.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
          i += 4;
          continue;
        } catch (Exception e) { }
      }
      hex += s.charAt(i);
      i++;
      if (i >= s.length()) continue;
      hex += s.charAt(i);
      try {
        buf.append((char)Integer.parseInt(hex, 16));
      } catch (Exception e) { buf.append("%"); i-=2; }
    }
    return buf.toString();
  }

  /**
   * Validate the extension of a file.
   */
  public static String fixExtension(String filename, String ext) {
    if (filename.endsWith(ext)) return filename;
    int li = filename.lastIndexOf(".");
    // li > 0 means a leading dot, as in ".profile", is not taken as an extension. ext should
    // include the dot: ("a.txt", ".csv") gives "a.csv".
    if (li > 0) {
      filename = filename.substring(0, li);
    }
    return filename + ext;
  }

  /**
   * Return the extension of a filename String.
   */
  public static String getExtension(String filename) {
    int li = filename.lastIndexOf(".");
    if (li > 0) {
      return filename.substring(li+1, filename.length()).toLowerCase();
    }
    return "";
  }

  public static boolean isTextFile(String filename) {
    String n = getExtension(filename.toLowerCase());
    if (n.equals("jsp") || n.equals("htm") || n.equals("html") || n.equals("css") || n.equals("js") ||
        n.equals("txt") || n.equals("properties") || n.equals("exclude") || n.equals("asp") || n.equals("pl") ||
        n.equals("tpl") || n.equals("cfm") || n.equals("aspx") || n.equals("java") || n.equals("c") ||
        n.equals("cc") || n.equals("jsf") || n.equals("xml") || n.equals("cleanup")) {
      return true;
    }
    return false;
  }
  
  public static boolean isSuspicious(String... args) {
    for (String a : args) {
      if (a == null) continue;
      a = a.toLowerCase();
      // Lowercasing and removing whitespace first lets "< SCRIPT" or spaced-out hrefs still match.
      a = replace(a, " ", "");
      a = replace(a, "\t", "");
      a = replace(a, "\n", "");
      a = replace(a, "\r", "");
      if (a.indexOf("<script") >= 0 || a.indexOf("href=\"http://") >= 0 || a.indexOf("href=http://") >= 0 ||
          a.indexOf("src=\"http://") >= 0 || a.indexOf("src=http://") >= 0 || a.indexOf("[url=") >= 0) return true;
    }
    return false;
  }
  
  public static String replaceInvalidChars(String text, String alphabet, String replaceWith) {
    // replaceWith should use only alphabet characters; otherwise its characters count as invalid
    // at later positions and are replaced again.
    for (int j=0; j<text.length(); j++) {
      if (alphabet.indexOf(text.charAt(j)) < 0) {
        text =  replace(text, String.valueOf(text.charAt(j)), replaceWith);
        // The next character to check now stands right after the replacement.
        j += replaceWith.length() - 1;
      }
    }
    return text;
  }
  
  public static void main(String[] args) throws Exception {
  }
  
}
