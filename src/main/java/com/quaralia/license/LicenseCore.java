/*
 * Builds and formats license keys. format joins a key's first 25 characters into five
 * dash-separated groups of five. Both getRandom versions draw characters from the 36-symbol
 * alphabet until one passes a divisibility test, the second testing the character plus getTotal's
 * sum of char codes over a range of the key.
 */
package com.quaralia.license;

import com.quaralia.util.MathUtils;

public class LicenseCore {
    private static final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String format (String key) {
        return key.substring(0,5)+"-"+
               key.substring(5,10)+"-"+
               key.substring(10,15)+"-"+
               key.substring(15,20)+"-"+
               key.substring(20,25);
    }

    public static char getRandom (int divider) {
        char data;
        do {
            int index = MathUtils.randomizer(alphabet.length());
            data = alphabet.charAt(index);
        } while (data % divider != 0);
        return data;
    }

    public static char getRandom (String key, int begin, int end, int divider) {
        int total = getTotal(key, begin, end);
        char data;
        do {
            int index = MathUtils.randomizer(alphabet.length());
            data =  alphabet.charAt(index);
        } while ((data + total) % divider != 0);
        return data;
    }

    /**
     * Both ends are inclusive: for a key starting "AB", the range 0..1 gives 65 + 66 = 131.
     */
    public static int getTotal (String key, int begin, int end) {
        int total = 0;
        for (int i = begin; i <= end; i++)
            total += (int) key.charAt(i);
        return total;
    }
}
