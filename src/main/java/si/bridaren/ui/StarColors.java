/*
 * Turns star color names into localized labels and RGB colors. Every method first maps a null or
 * unlisted name to yellow, so each one gives a result for any input.
 */
package si.bridaren.ui;

import java.awt.Color;
import java.util.List;

import si.bridaren.messages.Messages;

// Named star colors and their display colors.
public final class StarColors {
    public static final String DEFAULT_COLOR = "yellow";
    public static final List<String> COLORS = List.of("red", "orange", "yellow", "green", "blue", "violet", "gray");

    private StarColors() {
    }

    // Falls back to the default for unknown colors.
    public static String colorOrDefault(String color) {
        // A null, or any name not in COLORS such as "pink", becomes "yellow".
        return color == null || !COLORS.contains(color) ? DEFAULT_COLOR : color;
    }

    public static boolean isDefaultColor(String color) {
        // True for "yellow", null and any unknown name.
        return DEFAULT_COLOR.equals(colorOrDefault(color));
    }

    public static String displayName(String color) {
        // For example, "red" looks up folder.star-color.red.
        return Messages.get("folder.star-color." + colorOrDefault(color));
    }

    public static Color toColor(String color) {
        return switch (colorOrDefault(color)) {
            case "red" -> new Color(229, 72, 77);
            case "orange" -> new Color(234, 88, 12);
            case "green" -> new Color(33, 185, 134);
            case "blue" -> new Color(39, 134, 255);
            case "violet" -> new Color(176, 95, 240);
            case "gray" -> new Color(142, 142, 147);
            // Inputs are normalized first, so this branch handles "yellow", the only listed name
            // without its own case.
            default -> new Color(239, 165, 48);
        };
    }
}
