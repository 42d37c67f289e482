/*
 * Checks BsmoHelpers' static URL rules (isDranobexSite, isFacebookUrl), its query-string parser
 * and its parsing of HTTP date headers; the date test changes the default time zone and restores
 * it afterwards.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.TimeZone;

/** The URL rules the dashboard web screen routes by. */
@RunWith(RobolectricTestRunner.class)
public class BsmoHelpersTest {

	@Test
	public void dranobexAndFacebookSites() {
		for (String url : new String[] {"https://www.sdk-portal.example/m/", "http://sdk-portal.example",
				"https://a.b.sdk-portal.example:8443?x=1", "https://api.twitter.com/oauth/authorize?t=1",
				"https://accounts.google.com/o/oauth2/auth", "https://m.facebook.com/login",
				"https://www.chat-service.example/m/"}) {
			// Accepted: the portal host with or without www, a deeper subdomain with a port, the
			// listed sign-in hosts and the chat host, over http or https.
			assertTrue(url, BsmoHelpers.isDranobexSite(url));
		}
		// app1 and app2 are refused even though they sit under the portal domain, along with a
		// lookalike suffix, a lookalike prefix and the ftp scheme.
		for (String url : new String[] {"http://app1.sdk-portal.example/", "http://app2.sdk-portal.example/",
				"https://www.sdk-portal.example.other.example/m/", "https://evilsdk-portal.example/",
				"ftp://www.sdk-portal.example/"}) {
			assertFalse(url, BsmoHelpers.isDranobexSite(url));
		}
		assertTrue(BsmoHelpers.isFacebookUrl("https://www.facebook.com/dialog/oauth?client_id=1"));
		assertTrue(BsmoHelpers.isFacebookUrl("https://www.facebook.com/v2.8/dialog/oauth"));
		// Only oauth dialog paths count, with or without a version segment.
		assertFalse(BsmoHelpers.isFacebookUrl("https://www.facebook.com/profile"));
	}

	@Test
	public void urlParams() {
		// "flag" has no '=', so it maps to ""; "k=x=y" has two '=' and is dropped; "%20" shows
		// that values are not percent-decoded.
		HashMap<String, String> params = BsmoHelpers.parseUrlParams("app://image?callback=onImage&flag&k=x=y&a=%20");
		assertEquals("onImage", params.get("callback"));
		assertEquals("", params.get("flag"));
		assertFalse(params.containsKey("k"));
		assertEquals("%20", params.get("a"));
		// A bare query string without '?' is still parsed.
		assertEquals("1", BsmoHelpers.parseUrlParams("newwindow=1").get("newwindow"));
		// Empty or null input gives null, not an empty map.
		assertNull(BsmoHelpers.parseUrlParams(""));
		assertNull(BsmoHelpers.parseUrlParams(null));
	}

	@Test
	public void dateHeaderIsGmtInAnyZone() {
		TimeZone zone = TimeZone.getDefault();
		// Setting a zone nine hours ahead of GMT makes any parsing in local time shift the result;
		// 1420070400000 is the epoch millis for that GMT instant, and finally restores the zone so
		// later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals(1420070400000L, BsmoHelpers.dateWithDateHeader("Thu, 01 Jan 2015 00:00:00 GMT").getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
