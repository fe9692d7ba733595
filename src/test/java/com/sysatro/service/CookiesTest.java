/*
 * Tests how Cookies matches cookies by domain, path and host, and how they persist across
 * ServiceHost.start. That call clears the singleton so that getInstance reloads from files, as a
 * new process would. Only cookies with a future expiry come back after a restart, while session
 * cookies live in memory alone.
 */
package com.sysatro.service;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookiesTest {
	static final String WWW = "http://www.widgets.sysatro.example/";
	Cookies cookies;

	@Before
	public void start() throws Exception {
		ServiceHost.start();
		cookies = Cookies.getInstance();
	}

	@Test
	public void aCookieGoesToItsDomainAndPathUnderTheNameItWasSetWith() {
		cookies.setCookie("SessionId=Abc=1; Path=/feeds", WWW + "feeds/live.json");
		cookies.setCookie("Theme=dark", WWW);
		cookies.setCookie("Wide=1; domain=.widgets.sysatro.example", WWW + "live.json");
		// The name is cut at the first '=' only, so the value keeps "Abc=1". Cookies are joined
		// with ';' and no space, and the one with Path=/feeds is sent only for URLs under /feeds.
		assertEquals("SessionId=Abc=1;Theme=dark;Wide=1", cookies.getCookie(WWW + "feeds/today/x.json"));
		assertEquals("Theme=dark;Wide=1", cookies.getCookie(WWW));
		// The port is ignored when matching the host.
		assertEquals("Theme=dark;Wide=1", cookies.getCookie("http://www.widgets.sysatro.example:8080"));
		assertEquals("Wide=1", cookies.getCookie("http://api.widgets.sysatro.example/"));
		// The domain cookie reaches any host under .widgets.sysatro.example, while cookies set
		// without a domain need the exact host they came from.
		assertEquals("Wide=1", cookies.getCookie("http://xwww.widgets.sysatro.example/"));
		assertEquals("", cookies.getCookie("http://www.sysatro.example/"));
	}

	@Test
	public void aDomainNeedsThreeDotsOrTwoUnderAGenericTopLevelDomain() {
		cookies.setCookie("b=2; Domain=.sysatro.example", WWW);
		cookies.setCookie("d=4", "http://www.sysatro.com/");
		cookies.setCookie("e=5; Domain=.other.sysatro.com", "http://www.sysatro.com/");
		assertEquals("", cookies.getCookie("http://widgets.sysatro.example/"));
		assertEquals("", cookies.getCookie(WWW));
		assertEquals("d=4", cookies.getCookie("http://www.sysatro.com/"));
		assertEquals("", cookies.getCookie("http://www.other.sysatro.com/"));
	}

	@Test
	public void onlyCookiesWithAFutureExpiryOutliveTheProcessAndMaxAgeZeroDeletes() throws Exception {
		cookies.setCookie("Kept=1; Max-Age=3600", WWW);
		cookies.setCookie("Session=1", WWW);
		cookies.setCookie("Gone=1; Max-Age=3600", WWW);
		// Max-Age=0 removes the stored cookie of the same name at once.
		cookies.setCookie("Gone=1; Max-Age=0", WWW);
		assertEquals("Kept=1;Session=1", cookies.getCookie(WWW));
		ServiceHost.start();
		// After the restart only the cookie with a future expiry remains; the session one was
		// never written out.
		assertEquals("Kept=1", Cookies.getInstance().getCookie(WWW));
	}

	@Test
	public void aCookieWithoutADomainIsKeptForItsOwnHostWhateverItsDots() {
		cookies.setCookie("a=1", "http://widgets.sysatro.example/");
		// A cookie without a domain is kept for its host whatever its dot count, and the port on
		// the setting URL does not stop it from reaching the same host without a port.
		cookies.setCookie("c=3", "http://sysatro.com:8080/");
		assertEquals("a=1", cookies.getCookie("http://widgets.sysatro.example/"));
		assertEquals("c=3", cookies.getCookie("http://sysatro.com/"));
	}

	@Test
	public void flagsAfterTheValueKeepTheNameAndAPastExpiryDeletesTheCookie() throws Exception {
		cookies.setCookie("Team=Eagles; Secure; HttpOnly", WWW);
		cookies.setCookie("Old=1; Max-Age=3600", WWW);
		// A past Expires deletes Old just as Max-Age=0 would, and the Secure and HttpOnly flags
		// after Team's value do not become part of its value.
		cookies.setCookie("Old=1; Expires=Sun, 01 Jan 2012 00:00:00 GMT", WWW);
		assertEquals("Team=Eagles", cookies.getCookie(WWW));
		ServiceHost.start();
		assertEquals("", Cookies.getInstance().getCookie(WWW));
	}

	@Test
	public void aSessionCookieReplacingAStoredOneDoesNotBringTheOldValueBack() throws Exception {
		cookies.setCookie("Team=Eagles; Max-Age=3600", WWW);
		cookies.setCookie("Team=Bears", WWW);
		assertEquals("Team=Bears", cookies.getCookie(WWW));
		ServiceHost.start();
		// The session value replaced the stored one and the stored copy was dropped too, so
		// nothing comes back after a restart.
		assertEquals("", Cookies.getInstance().getCookie(WWW));
	}
}
