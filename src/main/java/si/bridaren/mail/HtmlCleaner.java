/*
 * Downloads a page, decodes its bytes with a charset taken from the content type or a meta tag,
 * and hands the parsed document to a ResourceInliner. The inliner calls back into extractArticle
 * and absolutize, so every fetched page is reduced to its article and then passed through
 * HtmlSanitizer. extractArticle picks an article, a body container, a main element or the whole
 * page, rebuilds a small styled document and adds a source link. absolutize resolves relative
 * URLs, sanitizes the markup and rejects a result with no text and no images, backgrounds or
 * rules. All methods are static and keep no state between calls.
 */
package si.bridaren.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import si.bridaren.messages.Messages;

/** Retrieves linked pages and reduces them to their readable content. */
public final class HtmlCleaner {
	/**
	 * Captures the charset token, stopping at a quote, semicolon or whitespace; for example,
	 * text/html; charset="ISO-8859-2" yields ISO-8859-2.
	 */
	private static final Pattern CHARSET_PATTERN = Pattern.compile(
			"(?i)charset\\s*=\\s*[\"']?([^;\\s\"']+)");

	/**
	 * Candidate containers for the article body; extractArticle accepts one only with at least 200
	 * characters of text and two paragraphs.
	 */
	private static final String ARTICLE_SELECTOR = "[itemprop=articleBody], "
			+ ".article__body, .article-body, .article-content, "
			+ ".story-body, .entry-content, .post-content";

	/**
	 * Elements removed from extracted content; it also rules out lead paragraphs that sit inside
	 * such elements.
	 */
	private static final String NOISE_SELECTOR = "nav, aside, footer, "
			+ "[role=navigation], [aria-hidden=true], .banner, .advertisement, "
			+ ".ads, .social-share, .share-buttons, .related-articles, "
			+ ".comments, a.read-more:has(img)";

	private HtmlCleaner() {
	}

	/**
	 * Rewrites relative links and sources to absolute URLs and removes unsafe
	 * active content from user-supplied HTML.
	 *
	 * @param html    the HTML to process
	 * @param baseUri the base URI used to resolve relative URLs
	 * @return safe HTML with absolute URLs
	 * @throws IOException if the HTML is empty, too large or structurally blank
	 */
	public static String absolutize(String html, String baseUri) throws IOException {
		// 4194304 characters is 4 MiB, the same limit extractArticle applies and ResourceInliner
		// budgets against.
		if (html == null || html.isBlank() || html.length() > 4194304) {
			throw new IOException(Messages.get("compose.html.invalid"));
		}
		var document = Jsoup.parse(html, baseUri == null ? "" : baseUri);
		// A page's base element is consulted only when the caller supplied no base URI.
		if ((baseUri == null || baseUri.isBlank())
				&& document.selectFirst("base[href]") != null) {
			document.setBaseUri(document.selectFirst("base[href]").attr("href"));
		}
		// absUrl returns an empty string when a value cannot be resolved, and in that case the
		// original value is left in place.
		for (var element : document.select("a[href], img[src], [background]")) {
			for (var attribute : new String[]{"href", "src", "background"}) {
				if (element.hasAttr(attribute)) {
					var absolute = element.absUrl(attribute);
					if (!absolute.isBlank()) {
						element.attr(attribute, absolute);
					}
				}
			}
		}
		document.outputSettings().prettyPrint(false);
		var result = HtmlSanitizer.sanitizeHtmlForReply(document.outerHtml(), true);
		// The sanitized output is parsed again to test for visible content; markup made only of
		// images, backgrounds or hr still passes.
		var checked = Jsoup.parse(result);
		if (checked.body().text().isBlank()
				&& checked.select("img[src], [background], hr").isEmpty()) {
			throw new IOException(Messages.get("compose.html.invalid"));
		}
		return result;
	}

	/**
	 * Downloads a page and inlines its related assets, discarding the
	 * truncation status reported by {@link #fetchArticle(String)}.
	 */
	public static String extractHtml(String url) throws IOException {
		return fetchArticle(url).html();
	}

	/**
	 * The URI from the fetch result, not the input string, serves as base for parsing and
	 * inlining, and the returned html has already been through extractArticle and absolutize.
	 */
	public static Result fetchArticle(String url) throws IOException {
		var result = HttpFetcher.fetch(url.strip());
		var document = parseDocument(result.bytes(), result.contentType(),
				result.uri().toString());
		var inliner = new ResourceInliner();
		return inliner.inlineResources(document, result.uri().toString());
	}

	/**
	 * Parses page bytes, applying any explicit or HTML-declared character
	 * encoding.
	 */
	static Document parseDocument(byte[] bytes, String contentType, String baseUri)
			throws IOException {
		// Precedence is the content-type charset, then the first meta tag that declares one, then
		// UTF-8.
		String charset = StandardCharsets.UTF_8.name();
		var matcher = CHARSET_PATTERN.matcher(contentType == null ? "" : contentType);
		if (matcher.find()) {
			charset = toCharsetName(matcher.group(1));
		} else {
			// This UTF-8 decoding only serves to read meta tags; the final parse decodes the bytes
			// again with the chosen charset.
			var preliminary = Jsoup.parse(new String(bytes, StandardCharsets.UTF_8),
					baseUri);
			// A meta http-equiv that is not content-type, or has no charset in its content, does
			// not stop the search.
			for (var meta : preliminary.select("meta[charset], meta[http-equiv]")) {
				if (meta.hasAttr("charset") && !meta.attr("charset").isBlank()) {
					charset = toCharsetName(meta.attr("charset"));
					break;
				}
				if ("content-type".equalsIgnoreCase(meta.attr("http-equiv"))) {
					var typeMatcher = CHARSET_PATTERN.matcher(meta.attr("content"));
					if (typeMatcher.find()) {
						charset = toCharsetName(typeMatcher.group(1));
						break;
					}
				}
			}
		}
		return Jsoup.parse(new ByteArrayInputStream(bytes), charset, baseUri);
	}

	/**
	 * Charset.forName reports malformed and unsupported names as IllegalArgumentException
	 * subclasses, which both become an IOException here.
	 */
	private static String toCharsetName(String charset) throws IOException {
		try {
			return Charset.forName(charset.strip()).name();
		} catch (IllegalArgumentException e) {
			throw new IOException(Messages.get("compose.html.import-failed"));
		}
	}

	/** Reduces complete HTML to its largest article or main content. */
	public static String extractArticle(String html, String baseUri) throws IOException {
		// Blank input is not rejected here; it reaches absolutize, which rejects it.
		if (html == null || html.length() > 4194304) {
			throw new IOException(Messages.get("compose.html.invalid"));
		}
		var document = Jsoup.parse(html, baseUri);
		// An article qualifies only with an h1 and at least two paragraphs; among several, the one
		// with the longest text wins.
		var article = document.select("article").stream()
				.filter(candidate -> candidate.selectFirst("h1") != null
						&& candidate.select("p").size() >= 2)
				.max(Comparator.comparingInt(candidate -> candidate.text().length()))
				.orElse(null);
		var body = document.select(ARTICLE_SELECTOR).stream()
				.filter(candidate -> candidate.text().length() >= 200
						&& candidate.select("p").size() >= 2)
				.max(Comparator.comparingInt(candidate -> candidate.text().length()))
				.orElse(null);
		// With no candidate at all, either a non-empty main element stripped of noise replaces the
		// body, or noise is removed from the whole page.
		if (article == null && body == null) {
			var main = document.selectFirst("main, [role=main]");
			if (main != null && (!main.text().isBlank() || !main.select("img").isEmpty())) {
				var clean = main.clone();
				clean.select(NOISE_SELECTOR).remove();
				document.body().empty().appendChild(clean);
			} else {
				document.select(NOISE_SELECTOR).remove();
			}
			appendSourceLink(document.body(), baseUri);
			return absolutize(document.outerHtml(), baseUri);
		}

		var content = article != null ? article : document.body();
		// A body container outside the chosen article is dropped, so the article is then copied
		// whole.
		if (body != null && article != null && !isWithin(body, article)) {
			body = null;
		}
		var title = content.selectFirst("h1");
		var out = Document.createShell(baseUri);
		var main = out.body().appendElement("article");
		if (body != null) {
			if (title != null && !isWithin(title, body)) {
				main.appendChild(title.clone());
			}
			// Paragraphs are scanned in document order and the scan stops at the first one inside
			// the body, so at most one lead paragraph of 100 or more characters is added, with
			// copies of every image in its parent.
			for (var paragraph : content.select("p")) {
				if (isWithin(paragraph, body)) {
					break;
				}
				if (paragraph.text().length() >= 100
						&& paragraph.closest(NOISE_SELECTOR) == null) {
					var excerpt = paragraph.clone();
					for (var image : paragraph.parent().select("img[src]")) {
						excerpt.appendChild(image.clone());
					}
					main.appendChild(excerpt);
					break;
				}
			}
			main.appendChild(body.clone());
		} else {
			main.appendChild(content.clone());
		}
		main.select(NOISE_SELECTOR).remove();
		main.select("script, link").remove();
		// The fixed style goes first and the page's own style elements follow, so page rules of
		// equal specificity take effect over it.
		out.head().appendElement("style").text(
				"body { font-family: sans-serif; line-height: 1.55; margin: 0; "
				+ "padding: 1em; }\narticle { max-width: 50em; margin: 0 auto; "
				+ "overflow-wrap: anywhere; }\nh1 { font-size: 1.8em; "
				+ "line-height: 1.25; margin: 0 0 0.8em; }\np { margin: 0 0 1em; }\n"
				+ "img { display: block; max-width: 100%; height: auto; "
				+ "margin: 0.8em 0; }\ntable { max-width: 100%; }\n");
		for (var style : document.head().select("style")) {
			out.head().appendChild(style.clone());
		}
		// Copying these attributes from the page's body and html elements lets page styles keyed
		// to them still match in the new document.
		for (var attribute : new String[]{"class", "id", "style", "lang", "dir"}) {
			if (document.body().hasAttr(attribute)) {
				out.body().attr(attribute, document.body().attr(attribute));
			}
			if (document.selectFirst("html").hasAttr(attribute)) {
				out.selectFirst("html").attr(attribute,
						document.selectFirst("html").attr(attribute));
			}
		}
		appendSourceLink(main, baseUri);
		return absolutize(out.outerHtml(), baseUri);
	}

	private static void appendSourceLink(Element content, String url) {
		if (ContentValidator.isValidUrl(url)) {
			var paragraph = content.appendElement("p");
			paragraph.appendElement("a").attr("href", url)
					.text(Messages.get("compose.html.source-link"));
		}
	}

	private static boolean isWithin(Element element, Element ancestor) {
		// Counts the element itself as within, so a body equal to the article is not dropped.
		return element == ancestor || element.parents().contains(ancestor);
	}

	/** Verified HTML plus a flag telling whether any asset had to be omitted. */
	public record Result(String html, boolean truncated) {
	}
}
