/*
 * Checks fixed inputs against fixed outputs for URL escaping and its round trip, query parameter
 * lookup, relative link resolution with protocol detection, and HTML/WML entity decoding; each
 * case's expected string shows the exact rule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** URL and entity rules the browser and the IM requests rest on. */
public class TextCodecRulesTest {

	@Test
	public void urlEncodeEscapesSeparatorsAndDecodeRestoresThem() {
		String raw = "a b&c=d%e,\n中";
		String enc = AppUtils.urlEncode(raw);
		// Hex escapes come out lowercase, space becomes %20 rather than '+', and the non-ASCII
		// character passes through unescaped.
		assertEquals("a%20b%26c%3dd%25e%2c%0a中", enc);
		assertEquals(raw, AppUtils.urlDecode(enc));
		assertEquals("", AppUtils.urlEncode(null));
	}

	@Test
	public void queryParamEndsAtTheNextAmpersand() {
		assertEquals("7", AppUtils.getQueryParam("b", "a=1&b=7&c=3"));
		assertEquals("3", AppUtils.getQueryParam("c", "a=1&b=7&c=3"));
		// A key that is absent yields an empty string, not null.
		assertEquals("", AppUtils.getQueryParam("z", "a=1"));
	}

	@Test
	public void relativeUrlsResolveAgainstTheBase() {
		String base = "http://portal.example/a/b/page.wml?x=1";
		// A relative name replaces the base's last path segment and drops its query.
		assertEquals("http://portal.example/a/b/next.wml", UrlUtil.resolveUrl("next.wml", (short) 0, base));
		assertEquals("http://portal.example/top.wml", UrlUtil.resolveUrl("/top.wml", (short) 0, base));
		// "../" climbs one directory above /a/b/, giving /a/.
		assertEquals("http://portal.example/a/up.wml", UrlUtil.resolveUrl("../up.wml", (short) 0, base));
		assertEquals("http://other.example/x", UrlUtil.resolveUrl("http://other.example/x", (short) 1, base));
		// Scheme detection ignores case.
		assertEquals(1, UrlUtil.detectProtocol("HTTP://a"));
		assertEquals(5, UrlUtil.detectProtocol("https://a"));
		assertEquals(2, UrlUtil.detectProtocol("wtai://wp/mc;1"));
		// Unlike urlEncode, this encoder turns space into '+' and writes uppercase hex.
		assertEquals("a+b%2F", UrlUtil.encodeUrl("a b/", false));
	}

	@Test
	public void entitiesAndWhitespaceDecode() {
		assertEquals("<a & b>", EntityDecoder.decodeEntities("&lt;a &amp; b&gt;"));
		// Decimal and hex numeric entities both decode, and a run of whitespace, newline included,
		// collapses to one space.
		assertEquals("A B \"'", EntityDecoder.decodeEntities("&#65;  &#x42;\n&quot;&apos;"));
		// An ampersand with no known entity after it stays as literal text.
		assertEquals("&x", EntityDecoder.decodeEntities("&x"));
		assertNull(EntityDecoder.decodeEntities(null));
	}
}
