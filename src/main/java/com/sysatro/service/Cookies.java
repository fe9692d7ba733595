package com.sysatro.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Vector;

public class Cookies {
    class Cookie {
        int id;
        String path;
        String domain;
        String name;
        String value;
        long expires;

        /**
         * The field order must match save(): expires, path, domain, name, value.
         */
        public void restore(byte data[]) throws Exception {
            DataInputStream is = new DataInputStream(
                    new ByteArrayInputStream(data));

            expires = is.readLong();
            path = is.readUTF();
            domain = is.readUTF();
            name = is.readUTF();
            value = is.readUTF();
        }

        public byte[] save() throws Exception {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(data);

            os.writeLong(expires);
            os.writeUTF(path);
            os.writeUTF(domain);
            os.writeUTF(name);
            os.writeUTF(value);

            return data.toByteArray();
        }
    }

    public static final int MAX_COOKIES = 300;
    public static final int MAX_COOKIES_PER_DOMAIN = 20;
    public static final int MAX_SIZE = 4096;

    /*
     * Top-level domains for which two dots are enough in a cookie domain
     */
    public static final String SPECIAL_DOMAINS[] = { "com", "edu", "net", "org",
            "gov", "mil", "int" };

    public static final String COOKIE_NAME = "cookies";

    private static final String TAG = "com.sysatro.service.Cookies";

    private static Cookies m_instance = null;

    private Vector<Cookie> m_cookies = new Vector<>();

    /**
     * Loads every persisted cookie with its record id, so later updates and deletes hit the same
     * record. A read failure stops loading and keeps what was read.
     */
    private Cookies() {
        try {
            RecordStore rs = RecordStore.openRecordStore(COOKIE_NAME, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);

            while (en.hasNextElement()) {
                int iId = en.nextRecordId();
                Cookie c = new Cookie();
                c.restore(rs.getRecord(iId));
                c.id = iId;

                m_cookies.addElement(c);
            }
            en.destroy();
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static Cookies getInstance() {
        if (m_instance == null) {
            m_instance = new Cookies();
        }

        return m_instance;
    }

    public void setCookie(String slSetCookie, String sUrl) {
        Cookie cookie = new Cookie();

        String parsedUrl[] = Utils.parseUrl(sUrl);

        /* Explode string by ';' */
        String params[] = Utils.split(slSetCookie, ';');

        for (int i = 0; i < params.length; i++) {
            // Values may contain '=', and the extra parts are joined again below. For example,
            // "a=b=c" gives name "a" and value "b=c".
            String param[] = Utils.split(params[i], '=');

            if (param != null) {
                // Attribute names are matched case-insensitively; the cookie name keeps its case.
                String name = param[0].toLowerCase().trim();

                if ("expires".equals(name)) {
                    if (param.length == 2) {
                        // An expires of 0 (also an unreadable date) marks a session cookie, and a
                        // date already past is turned into -1, which deletes the cookie.
                        cookie.expires = Utils.parseDate(param[1].trim());
                        if (cookie.expires != 0 && cookie.expires < (new Date()).getTime())
                            cookie.expires = -1;
                    }
                } else if ("max-age".equals(name)) {
                    if (param.length == 2) {
                        if ("0".equals(param[1].trim())) {
                            // -1 marks the cookie for deletion.
                            cookie.expires = -1;
                        } else {
                            // Converts seconds to milliseconds as a long: max-age=3600 gives now +
                            // 3,600,000.
                            cookie.expires = (new Date().getTime())
                                    + (Utils.str2int(param[1], 0) * 1000L);
                        }
                    }
                } else if ("path".equals(name)) {
                    if (param.length == 2) {
                        cookie.path = param[1].trim();
                    }
                } else if ("domain".equals(name)) {
                    if (param.length == 2) {
                        cookie.domain = param[1].trim();
                    }
                } else if (cookie.name == null) {
                    /* First part is the name, the rest joined by '=' is the value; later
                       attributes such as Secure or HttpOnly are not taken as the name */
                    if (param.length > 0) {
                        cookie.name = param[0].trim();
                    }

                    if (param.length > 1) {
                        cookie.value = param[1].trim();

                        for (int j = 2; j < param.length; j++) {
                            cookie.value += "=" + param[j].trim();
                        }
                    }
                }
            }
        }

        /* No path means current URL's path */
        if (cookie.path == null) {
            // Index 2 of the parsed URL is used as the path, and index 1 as the host with an
            // optional port.
            cookie.path = parsedUrl[Utils.URL_PATH];

            if (cookie.path == null)
                cookie.path = "/";
        }

        /* No domain means current URL's domain, which needs no dot count */
        boolean bHostDomain = (cookie.domain == null);
        if (cookie.domain == null) {
            cookie.domain = parsedUrl[Utils.URL_NETWORK];

            if (cookie.domain != null) {
                int iEnd = cookie.domain.indexOf(':');

                // Port is given
                if (iEnd > 0) {
                    // Strips the port, so "host:8080" becomes "host".
                    cookie.domain = cookie.domain.substring(0, iEnd);
                }
            }
        }

        String host = parsedUrl[Utils.URL_NETWORK];
        if (host != null) {
            int iEnd = host.indexOf(':');

            // Port is given
            if (iEnd > 0) {
                host = host.substring(0, iEnd);
            }
        }

        if ((cookie.domain != null) && (!domainMatches(host, cookie.domain))) {
            // A domain that the host does not fall within is dropped, which rejects the cookie
            // below.
            cookie.domain = null;
        }

        // Check the domain requirements
        if (cookie.domain != null) {
            // At least three dots. Only two dots allowed in case of
            // 'com', 'edu', 'net', 'org', 'gov', 'mil', and 'int'
            int iDots = 3;

            for (int i = 0; i < SPECIAL_DOMAINS.length; i++) {
                if (cookie.domain.endsWith(SPECIAL_DOMAINS[i])) {
                    iDots = 2;
                    break;
                }
            }

            // Counts dots down from the required number. ".a.com" has two and passes with "com",
            // while "a.com" has one and is rejected.
            int iPos = 0;
            while (true) {
                iPos = cookie.domain.indexOf('.', iPos);
                if (iPos >= 0) {
                    iPos++;
                    if (--iDots <= 0) {
                        break;
                    }
                } else {
                    break;
                }
            }

            // Accept only cookies with enough dots in a given domain that have not expired
            if ((iDots <= 0 || bHostDomain)
                    && (cookie.expires == 0 || cookie.expires == -1 || cookie.expires > (new Date()
                            .getTime()))) {
                // Reached only with enough dots (or the host's own domain) and an expiry of 0, -1 or
                // in the future. Two cookies are the same when domain, path and name are equal.
                boolean bFound = false;

                for (int i = 0; !bFound && (i < m_cookies.size()); i++) {
                    Cookie c = m_cookies.elementAt(i);

                    if (c.domain.equals(cookie.domain)
                            && c.path.equals(cookie.path)
                            && c.name.equals(cookie.name)) {
                        cookie.id = c.id;

                        // A max-age of 0 or no value removes the stored cookie from memory and
                        // from the store.
                        if (cookie.expires == -1 || cookie.value == null) {
                            m_cookies.removeElementAt(i);
                            deleteStoredCookie(cookie.id);
                        } else {
                            m_cookies.setElementAt(cookie, i);

                            // Only cookies with a positive expiry are persisted. Session cookies
                            // live in memory only.
                            if (cookie.expires > 0) {
                                try {
                                    RecordStore rs = RecordStore.openRecordStore(
                                            COOKIE_NAME, true);
                                    byte buffer[] = cookie.save();

                                    try {
                                        if (rs.getRecord(cookie.id) != null) {
                                            rs.setRecord(cookie.id, buffer, 0, buffer.length);
                                        }
                                    } catch (Exception ex1) {
                                        // If reading the old record fails, the cookie is stored as
                                        // a new record and takes its id.
                                        cookie.id = rs.addRecord(buffer, 0, buffer.length);
                                    }

                                    rs.closeRecordStore();
                                } catch (Exception ex) {
                                    // Ignore
                                }
                            } else {
                                // A session cookie replacing a stored one drops its record, so the
                                // old value does not come back at the next start.
                                deleteStoredCookie(cookie.id);
                            }
                        }

                        bFound = true;
                    }
                }

                if (!bFound) {
                    // A new cookie with expiry -1 is kept in memory until getCookie purges it.
                    m_cookies.addElement(cookie);

                    if (cookie.expires > 0) {
                        try {
                            RecordStore rs = RecordStore.openRecordStore(
                                    COOKIE_NAME, true);

                            byte buffer[] = cookie.save();
                            cookie.id = rs.addRecord(buffer, 0, buffer.length);
                            rs.closeRecordStore();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /** Deletes a cookie's record from the store; a cookie that was never stored has none. */
    private static void deleteStoredCookie(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(COOKIE_NAME, true);
            rs.deleteRecord(id);
            rs.closeRecordStore();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /** Returns true if the host lies within the cookie domain, matching whole labels only. */
    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null || domain.length() == 0) {
            return false;
        }

        host = host.toLowerCase();
        domain = domain.toLowerCase();

        if (domain.charAt(0) == '.') {
            // With a leading dot, ".a.com" matches "x.a.com" and "a.com". Without it, "a.com"
            // matches "a.com" and "x.a.com" but not "xa.com".
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }

        return host.equals(domain) || host.endsWith("." + domain);
    }

    public String getCookie(String sURL) {
        long dCurrent = (new Date()).getTime();

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(COOKIE_NAME, true);
        } catch (Exception ex) {
            // Ignore
        }

        // Firstly, eliminate old cookies
        for (int i = 0; i < m_cookies.size(); i++) {
            Cookie c = m_cookies.elementAt(i);

            // An expiry of -1 or a past positive time is purged, while 0 keeps session cookies.
            if (c.expires == -1
                    || (c.expires > 0 && c.expires < dCurrent)) {
                m_cookies.removeElementAt(i);

                // Steps back so the element shifted into this index is checked too.
                i--;

                if (rs != null) {
                    try {
                        rs.deleteRecord(c.id);
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
        }

        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
            // Ignore
        }

        String sCookie = "";

        String parsedUrl[] = Utils.parseUrl(sURL);

        String url = parsedUrl[Utils.URL_NETWORK];
        if (url != null) {
            int iEnd = url.indexOf(':');

            // Port is given
            if (iEnd > 0) {
                url = url.substring(0, iEnd);
            }

            for (int i = 0; i < m_cookies.size(); i++) {
                Cookie c = m_cookies.elementAt(i);

                if (domainMatches(url, c.domain)) {
                    // Path match is a plain prefix test on the URL path; parseUrl leaves the
                    // path of "http://host/" in its app part.
                    String path = (parsedUrl[Utils.URL_PATH] != null) ? parsedUrl[Utils.URL_PATH] : parsedUrl[Utils.URL_APP];
                    if (path != null
                            && path.startsWith(c.path)) {
                        // Pairs are joined by ';' with no space, in stored order.
                        if (sCookie.length() > 0) {
                            sCookie += ";";
                        }

                        sCookie += c.name;
                        sCookie += "=";
                        sCookie += c.value;
                    }
                }
            }

            return sCookie;
        } else {
            return sCookie;
        }
    }
}
