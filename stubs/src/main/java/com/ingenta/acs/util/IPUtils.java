/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.util;

/**
 * Stand-in for the access control system's IP helper (outside library, not available here).
 * A range is four dot-separated octets, each {@code n}, {@code n-m} or {@code *} (0-255),
 * for example {@code 127.0.0.*} or {@code 10.1.0-3.1-254}.
 */
public final class IPUtils {

    private IPUtils() {
    }

    /**
     * Parses a range into {@code int[2][4]}: {@code [0][i]} is the low bound of octet i+1 and
     * {@code [1][i]} its high bound.
     *
     * @throws IllegalArgumentException if the text is not such a range
     */
    public static int[][] parseIPRange(String range) {
        if (range == null) {
            throw new IllegalArgumentException("no IP range given");
        }
        String[] parts = range.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("an IP range needs four octets: " + range);
        }
        int[][] r = new int[2][4];
        for (int i = 0; i < 4; i++) {
            String p = parts[i].trim();
            int dash = p.indexOf('-');
            if ("*".equals(p)) {
                r[0][i] = 0;
                r[1][i] = 255;
            } else if (dash > 0) {
                r[0][i] = octet(p.substring(0, dash), range);
                r[1][i] = octet(p.substring(dash + 1), range);
            } else {
                r[0][i] = octet(p, range);
                r[1][i] = r[0][i];
            }
            if (r[0][i] > r[1][i]) {
                throw new IllegalArgumentException("IP range octet runs backwards: " + range);
            }
        }
        return r;
    }

    /**
     * Writes a range in the form {@link #parseIPRange} reads back: per octet {@code n} when the
     * bounds are equal, {@code *} for 0-255, otherwise {@code lo-hi}.
     */
    public static String formatIPRange(int[] lo, int[] hi) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append('.');
            }
            if (lo[i] == hi[i]) {
                sb.append(lo[i]);
            } else if (lo[i] == 0 && hi[i] == 255) {
                sb.append('*');
            } else {
                sb.append(lo[i]).append('-').append(hi[i]);
            }
        }
        return sb.toString();
    }

    private static int octet(String s, String range) {
        int n;
        try {
            n = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an IP range: " + range, e);
        }
        if (n < 0 || n > 255) {
            throw new IllegalArgumentException("IP octet out of range 0-255: " + range);
        }
        return n;
    }
}
