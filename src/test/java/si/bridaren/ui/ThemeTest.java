package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ThemeTest {

    @Test
    void darkAndLightDifferCarryTheAccentAndResolveAgainByName() {
        Theme dark = Theme.resolve("dark", "emerald");
        Theme light = Theme.resolve("light", "emerald");
        assertNotEquals(dark.background, light.background);
        assertNotEquals(dark.text, light.text);
        assertEquals(Theme.presetColor("emerald"), dark.accent);
        assertEquals(255, dark.accentTint.getAlpha());
        // The message body's light/dark toggle resolves again by the theme's name.
        assertEquals(dark.accent, Theme.resolve("light", dark.name).accent);
    }

    @Test
    void unknownAccentFallsBackToBlue() {
        Theme theme = Theme.resolve("dark", "chartreuse");
        assertEquals("blue", theme.name);
        assertEquals(Theme.presetColor("blue"), theme.accent);
        assertEquals(theme.accent, Theme.presetColor(null));
    }
}
