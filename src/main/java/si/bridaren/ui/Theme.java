/*
 * Builds an immutable color palette from a mode and an accent name. resolve normalizes the accent
 * through presetName and maps it to a color with presetColor. The constructor then picks every
 * fixed gray from one of two hard-coded tables by the dark flag, and derives caret, selection and
 * the accent variants from the accent with blend, darker and contrastingText. All fields are
 * public and final, so changing the look means resolving a new Theme.
 */
package si.bridaren.ui;

import java.awt.Color;

// The colors of one look: a mode (dark or light) and an accent preset.
public final class Theme {
    private static final String DEFAULT_ACCENT = "blue";

    public final String name;
    public final boolean dark;
    public final Color background;
    public final Color surface;
    public final Color surfaceAlt;
    public final Color card;
    public final Color fieldBackground;
    public final Color border;
    public final Color separator;
    public final Color hover;
    public final Color text;
    public final Color textMuted;
    public final Color caret;
    public final Color selection;
    public final Color accent;
    public final Color accentHover;
    public final Color accentSoft;
    public final Color accentTint;
    public final Color onAccent;
    public final Color danger;

    private Theme(String name, boolean dark, Color accent) {
        this.name = name;
        this.dark = dark;
        this.background = new Color(dark ? 0x15181E : 0xF3F5F9);
        this.surface = new Color(dark ? 0x1C2028 : 0xFFFFFF);
        this.surfaceAlt = new Color(dark ? 0x252A34 : 0xEDF0F5);
        this.card = new Color(dark ? 0x222731 : 0xF7F8FB);
        this.fieldBackground = new Color(dark ? 0x1F232B : 0xFFFFFF);
        this.border = new Color(dark ? 0x353B47 : 0xD6DBE4);
        this.separator = new Color(dark ? 0x2C323D : 0xE7EAF0);
        // hover is the same Color instance as separator, so the two always match.
        this.hover = separator;
        this.text = new Color(dark ? 0xE7EAF0 : 0x1C2230);
        this.textMuted = new Color(dark ? 0x9AA3B2 : 0x687385);
        // Links and focus rings must read on the background: lighter on dark, darker on light.
        this.caret = dark ? blend(accent, Color.WHITE, 0.30f) : blend(accent, Color.BLACK, 0.20f);
        // Selection reuses the caret color, so it is lightened or darkened by mode in the same
        // way.
        this.selection = caret;
        this.accent = accent;
        this.accentHover = accent.darker();
        // With the default accent (39, 134, 255), blending 12% toward white gives (65, 149, 255).
        this.accentSoft = blend(accent, Color.WHITE, 0.12f);
        // Opaque on purpose: callers set it on opaque labels and derive darker shades from it.
        this.accentTint = blend(surface, accent, 0.15f);
        // For the default accent the weighted sum is about 119, so the text is white; for amber
        // (239, 165, 48) it is about 174, so the text is near-black.
        this.onAccent = contrastingText(accent);
        this.danger = new Color(dark ? 0xFF6369 : 0xE5484D);
    }

    // Anything other than "dark" is light; an unknown or blank accent is blue.
    public static Theme resolve(String mode, String accent) {
        // The normalized name is stored, so an unknown accent reports itself as "blue".
        // presetColor normalizes again, which leaves a preset name unchanged.
        String name = presetName(accent);
        return new Theme(name, "dark".equals(mode), presetColor(name));
    }

    public static Color presetColor(String name) {
        return switch (presetName(name)) {
            case "indigo" -> new Color(91, 91, 214);
            case "ocean" -> new Color(14, 124, 155);
            case "emerald" -> new Color(33, 185, 134);
            case "coral" -> new Color(229, 92, 77);
            case "amber" -> new Color(239, 165, 48);
            case "plum" -> new Color(155, 77, 202);
            default -> new Color(39, 134, 255);
        };
    }

    // Near-black or white, whichever reads better on the given color.
    public static Color contrastingText(Color bg) {
        double luminance = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
        return luminance > 150 ? new Color(17, 17, 17) : Color.WHITE;
    }

    private static String presetName(String name) {
        // Needed because a switch on a null String throws NullPointerException.
        if (name == null) {
            return DEFAULT_ACCENT;
        }
        return switch (name) {
            case "indigo", "ocean", "emerald", "coral", "amber", "plum" -> name;
            default -> DEFAULT_ACCENT;
        };
    }

    /**
     * Linear per-channel interpolation: amount 0 returns base and 1 returns over. The
     * three-argument Color is opaque, so any alpha is dropped. The shown amounts of 0.12 to 0.30
     * keep channels within 0 to 255.
     */
    private static Color blend(Color base, Color over, float amount) {
        return new Color(
                Math.round(base.getRed() + (over.getRed() - base.getRed()) * amount),
                Math.round(base.getGreen() + (over.getGreen() - base.getGreen()) * amount),
                Math.round(base.getBlue() + (over.getBlue() - base.getBlue()) * amount));
    }
}
