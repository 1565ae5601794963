/*
 * Checks a license key against two sets of character rules, one for server editions and one for
 * personal editions, and picks which sets are allowed from the operating system name.
 */
package com.quaralia.restored;

import com.quaralia.license.LicenseCore;

public class LicenseValidator extends LicenseCore {
  public static boolean validate(String key) {
    String lcOSName = System.getProperty("os.name").toLowerCase();
    // An OS name containing "server", or equal to exactly "windows nt", accepts only server keys;
    // any other OS name accepts either kind.
    if (lcOSName.contains("server") || lcOSName.equals("windows nt")) {
      // server OS
      if (validateServer(key))
        return true;
      else
        return false;
    } else {
      // personal OS
      if (validateServer(key) || validatePersonal(key))
        return true;
      else return false;
    }
  }

  public static boolean validatePersonal(String key) {
    // Case and the separators -, space and _ are ignored, so five blocks of five characters joined
    // by dashes normalize to the 25 characters checked below.
    key = key.toUpperCase().replace("-", "").replace(" ", "").replace("_", "");
    if (key.length() != 25) return false;
    // Each remaining test compares a character code, or the getTotal result over a range, against
    // a divisor; the first miss rejects the key.
    if (getTotal(key, 0, 24) % 6 != 0) return false;

    // Positions 4, 9, 14 and 19 to 24 get no single-character test and are constrained only
    // through the getTotal checks.
    if (key.charAt(0) % 3 != 0) return false;
    if (key.charAt(1) % 2 != 0) return false;
    if (key.charAt(2) % 4 != 0) return false;
    if (key.charAt(3) % 5 != 0) return false;
    if (getTotal(key, 0, 4) % 8 != 0) return false;

    if (key.charAt(5) % 4 != 0) return false;
    if (key.charAt(6) % 7 != 0) return false;
    if (key.charAt(7) % 9 != 0) return false;
    if (key.charAt(8) % 5 != 0) return false;
    if (getTotal(key, 0, 9) % 3 != 0) return false;

    if (key.charAt(10) % 10 != 0) return false;
    if (key.charAt(11) % 3 != 0) return false;
    if (key.charAt(12) % 2 != 0) return false;
    if (key.charAt(13) % 6 != 0) return false;
    if (getTotal(key, 6, 14) % 4 != 0) return false;

    if (key.charAt(15) % 7 != 0) return false;
    if (key.charAt(16) % 3 != 0) return false;
    if (key.charAt(17) % 6 != 0) return false;
    if (key.charAt(18) % 4 != 0) return false;
    if (getTotal(key, 12, 19) % 5 != 0) return false;

    return true;
  }

  public static boolean validateServer(String key) {
    key = key.toUpperCase().replace("-", "").replace(" ", "").replace("_", "");
    if (key.length() != 25) return false;
    // This uses the same layout as validatePersonal but with different divisors, so a key may pass
    // one check and fail the other.
    if (getTotal(key, 0, 24) % 5 != 0) return false;

    if (key.charAt(0) % 2 != 0) return false;
    if (key.charAt(1) % 2 != 0) return false;
    if (key.charAt(2) % 4 != 0) return false;
    if (key.charAt(3) % 5 != 0) return false;
    if (getTotal(key, 0, 4) % 6 != 0) return false;

    if (key.charAt(5) % 5 != 0) return false;
    if (key.charAt(6) % 7 != 0) return false;
    if (key.charAt(7) % 9 != 0) return false;
    if (key.charAt(8) % 4 != 0) return false;
    if (getTotal(key, 0, 9) % 3 != 0) return false;

    if (key.charAt(10) % 10 != 0) return false;
    if (key.charAt(11) % 2 != 0) return false;
    if (key.charAt(12) % 3 != 0) return false;
    if (key.charAt(13) % 6 != 0) return false;
    if (getTotal(key, 6, 14) % 4 != 0) return false;

    if (key.charAt(15) % 4 != 0) return false;
    if (key.charAt(16) % 3 != 0) return false;
    if (key.charAt(17) % 6 != 0) return false;
    if (key.charAt(18) % 7 != 0) return false;
    if (getTotal(key, 12, 19) % 8 != 0) return false;

    return true;
  }
}
