/*
 * Turns a fetched page into self-contained HTML for one use per page: stylesheets and imports are
 * fetched and inlined, CSS backgrounds are copied into background attributes, and lazy image
 * sources are promoted. The prepared page then goes through HtmlCleaner.extractArticle, and only
 * images left in the extracted content are fetched and replaced by data URIs. Fetch counts, byte
 * totals, the image cache, the 45-second deadline and the truncated flag are instance state shared
 * by every step. Any asset dropped for a limit or failure sets truncated, which is returned with
 * HTML that has passed HtmlCleaner.absolutize.
 */
package si.bridaren.mail;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;

/** Inlines stylesheets and images linked by a fetched page. */
final class ResourceInliner {
	/**
	 * Caps the distinct stylesheet URLs fetched, counted through fetchedUrls.
	 */
	private static final int MAX_RESOURCES = 8;
	/**
	 * MAX_CSS_BYTES limits one stylesheet and MAX_TOTAL_BYTES all stylesheet bytes together.
	 */
	private static final int MAX_CSS_BYTES = 512 * 1024;
	private static final int MAX_TOTAL_BYTES = 1024 * 1024;
	/**
	 * Counts distinct image URLs tried, failures included, since failed fetches are cached as
	 * null.
	 */
	private static final int MAX_CACHED_IMAGES = 32;
	private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
	private static final Pattern CHARSET_PATTERN = Pattern.compile(
			"(?i)charset\\s*=\\s*[\"']?([^;\\s\"']+)");
	private static final Pattern IMPORT_PATTERN = Pattern.compile(
			"(?i)@import\\s+(?:url\\(\\s*['\"]?([^'\"()\\s]+)['\"]?\\s*\\)"
			+ "|['\"]([^'\"]+)['\"])\\s*([^;{}]*);");
	private static final Pattern RULE_PATTERN = Pattern.compile(
			"(?s)([^{}]+)\\{([^{}]*)}");
	/**
	 * Finds a background or background-image declaration at the start or after a semicolon and
	 * captures its first url() target.
	 */
	private static final Pattern BACKGROUND_PATTERN = Pattern.compile(
			"(?i)(?:^|;)\\s*background(?:-image)?\\s*:[^;]*?url\\(\\s*['\"]?"
			+ "([^'\"()\\s]+)['\"]?\\s*\\)");

	/**
	 * Also deduplicates: a stylesheet URL seen again yields an empty string without marking
	 * truncation.
	 */
	private final Set<String> fetchedUrls = new HashSet<>();
	private final Map<String, InlinedImage> imageCache = new LinkedHashMap<>();
	/**
	 * The deadline starts when the instance is created, so one instance serves one page.
	 */
	private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
	private int totalBytes;
	private boolean truncated;

	HtmlCleaner.Result inlineResources(Document document, String baseUri) throws IOException {
		document.setBaseUri(baseUri);
		// The selection is copied because replaceWith changes the document while the loop runs.
		for (var stylesheet : new ArrayList<>(document.select(
				"style, link[rel~=stylesheet]"))) {
			checkInterrupted();
			if (stylesheet.normalName().equals("link")) {
				var css = fetchStylesheet(stylesheet.absUrl("href"), 0);
				var style = new Element("style");
				style.appendChild(new DataNode(css));
				stylesheet.replaceWith(style);
			} else {
				var css = inlineImports(stylesheet.data(), baseUri, 0);
				stylesheet.empty().appendChild(new DataNode(css));
			}
		}
		// Rules whose selector is an at-rule, a pseudo-element or a state pseudo-class are
		// skipped, as are selectors Jsoup cannot parse; later rules overwrite earlier ones.
		for (var style : document.select("style")) {
			var rules = RULE_PATTERN.matcher(style.data());
			while (rules.find()) {
				var selector = rules.group(1).strip();
				var declarations = BACKGROUND_PATTERN.matcher(rules.group(2));
				if (!declarations.find() || selector.startsWith("@")
						|| selector.contains("::")
						|| selector.matches("(?is).*:(?:hover|active|focus|"
								+ "visited|before|after)\\b.*")) {
					continue;
				}
				var target = declarations.group(1);
				try {
					for (var element : document.select(selector)) {
						element.attr("background", target);
					}
				} catch (Selector.SelectorParseException ignored) {
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		// Runs after the stylesheet pass, so an inline background overrides one copied from a
		// rule.
		for (var element : document.select("[style]")) {
			var style = inlineBackgrounds(stripComments(element.attr("style")), baseUri);
			var background = BACKGROUND_PATTERN.matcher(style);
			if (background.find()) {
				element.attr("background", background.group(1));
			}
			element.attr("style", style);
		}
		// Promote lazy-loading attributes to real sources.
		for (var element : document.select("img")) {
			for (var source : new String[]{"data-src", "data-original"}) {
				if (element.hasAttr(source) && !element.attr(source).isBlank()) {
					element.attr("src", element.attr(source));
					break;
				}
			}
		}
		// Images are inlined only after extraction, so images outside the extracted content are
		// never fetched.
		String html = HtmlCleaner.extractArticle(document.outerHtml(), baseUri);
		var images = Jsoup.parse(html);
		// Totals are kept below 16,000,000 pixels, 12582912 decoded bytes (12 MiB) and 4186112
		// characters, which is 4 MiB less 8192.
		long imagePixels = 0;
		int decodedBytes = 0;
		long documentCharacters = html.length();
		for (var element : images.select("img[src], [background]")) {
			for (var attribute : new String[]{"src", "background"}) {
				if (!element.hasAttr(attribute)) {
					continue;
				}
				checkInterrupted();
				var source = element.attr(attribute);
				InlinedImage image;
				// Existing data URIs are decoded only to measure bytes and pixels; the source is
				// kept unchanged, so its encodedDelta is zero.
				if (source.startsWith("data:image/")) {
					try {
						var bytes = Base64.getDecoder().decode(
								source.substring(source.indexOf(',') + 1));
						image = new InlinedImage(source, bytes.length,
								ContentValidator.inspectImage(bytes).pixels());
					} catch (IOException | IllegalArgumentException e) {
						image = null;
					}
				} else if (ContentValidator.isPublicHttpUrl(source)) {
					// Room left in the document, converted from base64 characters to raw bytes.
					int allowedBytes = (int) Math.max(0L,
							(4194304L - documentCharacters - 8192L) * 3L / 4L);
					// No fetch is tried once the pixel total reaches the limit; for example, at
					// 1,000,000 characters allowedBytes is (4194304 − 1000000 − 8192) × 3 / 4 =
					// 2389584.
					image = imagePixels < 16000000L
							? inlineImage(source, Math.min(allowedBytes,
									12582912 - decodedBytes))
							: null;
				} else {
					image = null;
				}
				long encodedDelta = image == null
						? 0 : image.dataUri().length() - source.length();
				// A cached image is counted again each time it is used, and an image that does not
				// fit loses its attribute rather than keeping its remote URL.
				if (image == null
						|| documentCharacters + encodedDelta >= 4186112L
						|| imagePixels + image.pixels() > 16000000L
						|| decodedBytes + image.rawBytes() > 12582912) {
					element.removeAttr(attribute);
					truncated = true;
				} else {
					element.attr(attribute, image.dataUri());
					documentCharacters += encodedDelta;
					imagePixels += image.pixels();
					decodedBytes += image.rawBytes();
				}
			}
		}
		images.outputSettings().prettyPrint(false);
		return new HtmlCleaner.Result(HtmlCleaner.absolutize(
				images.outerHtml(), baseUri), truncated);
	}

	/**
	 * Depth 0 is a linked sheet and each import adds one, so a fourth nested level is refused and
	 * marks truncation.
	 */
	private String fetchStylesheet(String url, int depth) {
		checkInterrupted();
		if (fetchedUrls.contains(url)) {
			return "";
		}
		if (depth > 2 || fetchedUrls.size() >= MAX_RESOURCES || !hasTimeLeft()
				|| !ContentValidator.isPublicHttpUrl(url)
				|| totalBytes >= MAX_TOTAL_BYTES) {
			truncated = true;
			return "";
		}
		fetchedUrls.add(url);
		try {
			// The fetch limit is the smaller of the per-sheet cap and the room left in the total.
			var result = HttpFetcher.fetchLimited(url,
					Math.min(MAX_CSS_BYTES, MAX_TOTAL_BYTES - totalBytes));
			totalBytes += result.bytes().length;
			var charset = StandardCharsets.UTF_8;
			var matcher = CHARSET_PATTERN.matcher(result.contentType());
			if (matcher.find()) {
				charset = Charset.forName(matcher.group(1));
			}
			// Imports inside a fetched sheet resolve against that sheet's own URI.
			return inlineImports(new String(result.bytes(), charset),
					result.uri().toString(), depth);
		} catch (IOException | IllegalArgumentException ignored) {
			truncated = true;
			return "";
		}
	}

	private String inlineImports(String css, String baseUri, int depth) {
		String stripped = stripComments(css);
		var matcher = IMPORT_PATTERN.matcher(stripped);
		var out = new StringBuffer();
		while (matcher.find()) {
			var importUrl = resolveUrl(baseUri, matcher.group(1) == null
					? matcher.group(2) : matcher.group(1));
			var imported = fetchStylesheet(importUrl, depth + 1);
			var media = matcher.group(3).strip();
			if (!media.isEmpty() && media.matches("[a-zA-Z0-9():.\\s,-]+")) {
				imported = "@media " + media + "{" + imported + "}";
			} else if (!media.isEmpty()) {
				imported = "";
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(imported));
		}
		matcher.appendTail(out);
		return inlineBackgrounds(out.toString(), baseUri);
	}

	/**
	 * Rewrites each matched url() target to an absolute URL while keeping the surrounding
	 * declaration text; data:image values stay as they are, and unresolvable ones become empty.
	 */
	private static String inlineBackgrounds(String css, String baseUri) {
		var matcher = BACKGROUND_PATTERN.matcher(css);
		var out = new StringBuffer();
		while (matcher.find()) {
			var source = matcher.group(1);
			var url = source.startsWith("data:image/")
					? source : resolveUrl(baseUri, source);
			var fullMatch = matcher.group();
			int sourceOffset = matcher.start(1) - matcher.start();
			var replacement = fullMatch.substring(0, sourceOffset) + url
					+ fullMatch.substring(sourceOffset + source.length());
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Returns cached results, null included, without checking allowedBytes again; the caller
	 * checks the totals. New fetches stop at 32 cached URLs, after the deadline or with no room
	 * left.
	 */
	private InlinedImage inlineImage(String url, int allowedBytes) {
		if (imageCache.containsKey(url)) {
			return imageCache.get(url);
		}
		if (imageCache.size() >= MAX_CACHED_IMAGES || !hasTimeLeft()
				|| allowedBytes <= 0) {
			return null;
		}
		InlinedImage inlined = null;
		try {
			var bytes = HttpFetcher.fetchBytes(url,
					Math.min(MAX_IMAGE_BYTES, allowedBytes));
			var image = ContentValidator.inspectImage(bytes);
			inlined = new InlinedImage("data:" + image.mimeType() + ";base64,"
					+ Base64.getEncoder().encodeToString(bytes), bytes.length,
					image.pixels());
		} catch (IOException | IllegalArgumentException ignored) {
		}
		imageCache.put(url, inlined);
		return inlined;
	}

	static String stripComments(String css) {
		var out = new StringBuilder(css.length());
		char quote = 0;
		for (int i = 0; i < css.length(); i++) {
			char character = css.charAt(i);
			if (quote != 0) {
				out.append(character);
				if (character == '\\' && i + 1 < css.length()) {
					out.append(css.charAt(++i));
				} else if (character == quote) {
					quote = 0;
				}
			} else if (character == '\'' || character == '"') {
				quote = character;
				out.append(character);
			} else if (character == '/' && i + 1 < css.length()
					&& css.charAt(i + 1) == '*') {
				int end = css.indexOf("*/", i + 2);
				if (end < 0) {
					return "";
				}
				i = end + 1;
				out.append(' ');
			} else {
				out.append(character);
			}
		}
		return out.toString();
	}

	/**
	 * A base or reference that URI.create or resolve rejects yields an empty string.
	 */
	private static String resolveUrl(String baseUri, String reference) {
		try {
			return URI.create(baseUri).resolve(reference).toString();
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private boolean hasTimeLeft() {
		return System.nanoTime() < deadline;
	}

	/**
	 * Throws an unchecked exception so cancellation passes through inlineResources; isInterrupted
	 * leaves the flag set.
	 */
	private static void checkInterrupted() {
		if (Thread.currentThread().isInterrupted()) {
			throw new CancellationException();
		}
	}

	/**
	 * Holds the data URI with the decoded byte size and the pixel count used for the budgets.
	 */
	private record InlinedImage(String dataUri, int rawBytes, long pixels) {
	}
}
