package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import si.bridaren.config.CertificateStore;
import si.bridaren.crypto.Contact;
import si.bridaren.crypto.VerifyResult;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

/**
 * Padlock indicator for the state of a message sender's key:
 *
 * <ul>
 *     <li>{@link TrustState#TRUSTED}: the sender's key is known and
 *         trusted; the padlock is drawn in the accent colour;</li>
 *     <li>{@link TrustState#UNTRUSTED}: the sender's key is known but
 *         not trusted; an accent dot is drawn in the upper-right corner;</li>
 *     <li>{@link TrustState#MISSING}: no key is known for the sender;
 *         the shackle is drawn shifted open.</li>
 * </ul>
 *
 * A separate medal in the lower-right corner shows the signature
 * outcome ({@link VerifyResult}) unless it is {@link VerifyResult#NONE}.
 */
public final class SecurityBadge extends JComponent {

	/** The three trust states a message can be in. */
	public enum TrustState {
		/** The sender's key is known and trusted. */
		TRUSTED,
		/** The sender's key is known but not trusted. */
		UNTRUSTED,
		/** No key is known for the sender. */
		MISSING
	}

	private final Theme t;
	private final int size;
	private TrustState state;
	/**
	 * Never null, because the setter maps null to NONE.
	 */
	private VerifyResult signatureStatus = VerifyResult.NONE;

	public SecurityBadge(Theme t, TrustState state) {
		this(t, state, 18);
	}

	public SecurityBadge(Theme t, TrustState state, int size) {
		this.t = t;
		this.state = state;
		this.size = size;
		Dimension d = new Dimension(size, size);
		setPreferredSize(d);
		setMinimumSize(d);
		setOpaque(false);
	}

	/** Updates the state, repainting only on an actual change. */
	public void setState(TrustState state) {
		if (this.state == state) return;
		this.state = state;
		repaint();
	}

	public TrustState getState() {
		return state;
	}

	/**
	 * Updates the signature status, repainting only on an actual change.
	 *
	 * @param status signature outcome; {@code null} counts as {@link VerifyResult#NONE}
	 */
	public void setSignatureStatus(VerifyResult status) {
		VerifyResult resolved = status == null ? VerifyResult.NONE : status;
		if (signatureStatus == resolved) return;
		signatureStatus = resolved;
		repaint();
	}

	public VerifyResult getSignatureStatus() {
		return signatureStatus;
	}

	/**
	 * Derives the lock state from the key stored for the message's sender.
	 *
	 * <p>{@code null} means the message is {@code null} or has no body.</p>
	 */
	public static TrustState stateOf(MailMessage message) {
		// Null here means "nothing to show". It is not MISSING, and describe then falls back to
		// the signature wording alone.
		if (message == null || !message.hasBody()) return null;
		// The lookup uses the address extracted from the sender, not the full sender text.
		Contact contact = CertificateStore.findContact(Contact.extractAddress(message.sender()));
		if (contact == null) return TrustState.MISSING;
		return contact.trusted() ? TrustState.TRUSTED : TrustState.UNTRUSTED;
	}

	/** Returns the message's signature status, or {@link VerifyResult#NONE} while it has no body. */
	public static VerifyResult signatureStatusOf(MailMessage message) {
		if (message == null || !message.hasBody()) return VerifyResult.NONE;
		VerifyResult status = message.encryption();
		return status == null ? VerifyResult.NONE : status;
	}

	/** Human-readable description of a lock state. */
	public static String describeState(TrustState state) {
		if (state == null) return null;
		return switch (state) {
			case TRUSTED -> Messages.get("messageview.encrypted.trusted");
			case UNTRUSTED -> Messages.get("messageview.encrypted.untrusted");
			case MISSING -> Messages.get("messageview.encrypted.missing");
		};
	}

	/** Combines lock and optional signature descriptions, separated by a space. */
	public static String describe(TrustState state, VerifyResult signatureStatus) {
		String lock = describeState(state);
		String signature = describeSignature(signatureStatus);
		// If both parts are null, the result is null.
		if (lock == null) return signature;
		if (signature == null) return lock;
		return lock + " " + signature;
	}

	/** Human-readable wording for a signature status; {@code null} for {@link VerifyResult#NONE}. */
	public static String describeSignature(VerifyResult status) {
		if (status == null) return null;
		return switch (status) {
			case VALID -> Messages.get("messageview.signature.valid");
			case INVALID -> Messages.get("messageview.signature.invalid");
			case UNKNOWN_KEY -> Messages.get("messageview.signature.unknown");
			// NONE yields no wording, so describe returns the lock text alone.
			case NONE -> null;
		};
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getWidth();
		int h = getHeight();
		// All geometry follows the shorter side. The lock is centred horizontally and anchored to
		// the bottom edge.
		int min = Math.min(w, h);

		Color strokeColour = state == TrustState.TRUSTED ? t.accent : t.textMuted;

		// At the default size 18, the body is 11 wide and 9 high. Its top is at 18 - 9 - 1 = 8,
		// and its corner arc is 3.
		int bodyW = Math.round(min * 0.60f);
		int bodyH = Math.round(min * 0.48f);
		int bodyX = (w - bodyW) / 2;
		int bodyY = h - bodyH - Math.round(min * 0.08f);
		int bodyArc = Math.max(2, Math.round(min * 0.16f));

		// At size 18 the stroke is 1.98. The 1.5 floor applies only below about 14 pixels.
		g2.setStroke(new BasicStroke(Math.max(1.5f, min * 0.11f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	g2.setColor(strokeColour);
		// The MISSING shackle is shifted right and sits lower, so the lock reads as open.
		int shackleW = Math.round(min * 0.40f);
		int shackleH = Math.round(min * 0.40f);
		// At size 18 the shackle is 7 wide. MISSING shifts it 3 to the right and starts it 5 above
		// the body instead of 6.
		int shackleX = (w - shackleW) / 2 + (state == TrustState.MISSING ? Math.round(min * 0.14f) : 0);
		int shackleY = state == TrustState.MISSING ? bodyY - Math.round(min * 0.30f) : bodyY - Math.round(min * 0.32f);
		int start = 0;
		int extent = 180;
		// An arc from 0 with extent 180 draws only the upper half of the ellipse.
		g2.drawArc(shackleX, shackleY, shackleW, shackleH, start, extent);

	g2.setColor(strokeColour);
		g2.fillRoundRect(bodyX, bodyY, bodyW, bodyH, bodyArc, bodyArc);
	// The keyhole uses the theme's surface colour.
	g2.setColor(t.surface);
		int keyhole = Math.max(2, Math.round(min * 0.12f));
		// The keyhole is centred in the body. It is drawn after the body so it shows on top.
		g2.fillOval(w / 2 - keyhole / 2, bodyY + bodyH / 2 - keyhole / 2, keyhole, keyhole);

		if (state == TrustState.UNTRUSTED) {
			// At size 18 the dot is 6. It sits flush with the top-right corner, overlapping the
			// shackle area.
			int dot = Math.max(5, Math.round(min * 0.34f));
	// Accent dot in the upper-right corner marks an untrusted key.
	g2.setColor(t.accent);
			g2.fillOval(w - dot, 0, dot, dot);
		}

		if (signatureStatus != VerifyResult.NONE) {
			// Signature medal in the lower-right corner with a check, exclamation or ring mark.
			int medal = Math.max(9, Math.round(min * 0.62f));
			int medalX = w - medal;
			int medalY = h - medal;
			Color medalColour = switch (signatureStatus) {
				case VALID -> t.accent;
				case INVALID -> t.danger;
				// Only UNKNOWN_KEY reaches the default, since NONE is excluded above.
				default -> t.textMuted;
			};
			g2.setColor(medalColour);
			g2.fillOval(medalX, medalY, medal, medal);
			g2.setColor(t.surface);
			float stroke = Math.max(1.4f, medal * 0.16f);
			g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			int cx = medalX + medal / 2;
			int cy = medalY + medal / 2;
			if (signatureStatus == VerifyResult.VALID) {
				g2.drawLine(cx - medal / 4, cy, cx - medal / 12, cy + medal / 4);
				g2.drawLine(cx - medal / 12, cy + medal / 4, cx + medal / 4, cy - medal / 4);
			} else if (signatureStatus == VerifyResult.INVALID) {
				// For an 11-pixel medal, the bar runs from 2 to 6 below the medal's top and the
				// dot (2 pixels) starts at 7.
				g2.drawLine(cx, medalY + medal / 4, cx, medalY + medal * 3 / 5);
				int dot = Math.max(2, medal / 6);
				g2.fillOval(cx - dot / 2, medalY + medal * 7 / 10, dot, dot);
			} else {
				// The ring for UNKNOWN_KEY is half the medal's width.
				int ring = Math.max(2, medal / 2);
				g2.drawOval(cx - ring / 2, cy - ring / 2, ring, ring);
			}
		}
		g2.dispose();
	}
}
