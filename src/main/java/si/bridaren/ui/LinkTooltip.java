/*
 * A tooltip that shows a link target in the theme's colours, wrapped so it is never wider than 560
 * px. setTipText stores the raw target and hands the localized text to the base tooltip.
 * getPreferredSize and paintComponent both rewrap that localized text through wrapLines, so the
 * size and the drawn lines always agree. Blank text gives a zero size and paints nothing.
 */
package si.bridaren.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;

import si.bridaren.messages.Messages;

final class LinkTooltip extends JToolTip {
        /**
         * Total width cap; the padding values are added to the text extent to size the component.
         */
        private static final int MAX_WIDTH = 560;
        private static final int PADDING_X = 20;
        private static final int PADDING_Y = 16;
        private static final Font TIP_FONT = UiStyles.createFont("SansSerif", Font.PLAIN, 12);

        private final Theme theme;
        private String tipText = "";

        LinkTooltip(Theme theme) {
            this.theme = theme;
            setFont(TIP_FONT);
            setForeground(theme.text);
            setBackground(theme.surface);
            setOpaque(true);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(theme.border),
                    BorderFactory.createEmptyBorder(8, 10, 8, 10)));
            setFocusable(false);
        }

        @Override
        public void setTipText(String text) {
            // Null is stored as an empty string, so the other methods never see null.
            tipText = text == null ? "" : text;
            // The base tooltip gets null for blank text, and otherwise the localized message built
            // around the target.
            super.setTipText(tipText.isBlank() ? null : Messages.get("messageview.link-target", tipText));
            // revalidate is needed because the preferred size depends on the text.
            revalidate();
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            if (tipText.isBlank()) {
                return new Dimension(0, 0);
            }
            FontMetrics metrics = getFontMetrics(getFont());
            // Lines wrap at 540 px. For example, three lines with a widest line of 300 px and a 15
            // px font height give 320 by 61.
            int contentWidth = MAX_WIDTH - PADDING_X;
            List<String> lines = wrapLines(metrics, contentWidth);
            int lineWidth = 0;
            for (String line : lines) {
                lineWidth = Math.max(lineWidth, metrics.stringWidth(line));
            }
            return new Dimension(Math.min(MAX_WIDTH, lineWidth + PADDING_X),
                    lines.size() * metrics.getHeight() + PADDING_Y);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            if (tipText.isBlank()) {
                return;
            }
            FontMetrics metrics = graphics.getFontMetrics(getFont());
            List<String> lines = wrapLines(metrics, MAX_WIDTH - PADDING_X);
            graphics.setColor(theme.surface);
            // The background is filled by hand because this override does not paint through the
            // superclass.
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(theme.text);
            graphics.setFont(getFont());
            // The first baseline is the top inset plus the ascent, and each later line is one font
            // height lower.
            int y = getInsets().top + metrics.getAscent();
            for (String line : lines) {
                graphics.drawString(line, getInsets().left, y);
                y += metrics.getHeight();
            }
        }

        // Breaks each line of the text character by character so no line exceeds maxWidth.
        private List<String> wrapLines(FontMetrics metrics, int maxWidth) {
            // Wraps the same localized text the tooltip shows, not the raw target.
            String text = Messages.get("messageview.link-target", tipText);
            List<String> result = new ArrayList<>();
            // With a limit of -1, the split keeps empty paragraphs, trailing ones included, and
            // each becomes an empty line.
            for (String paragraph : text.split("\\R", -1)) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < paragraph.length(); i++) {
                    char character = paragraph.charAt(i);
                    // Measuring the line plus the next character finds the break point. The
                    // non-empty check gives a character wider than maxWidth its own line instead
                    // of adding an empty one.
                    if (metrics.stringWidth(line.toString() + character) > maxWidth && line.length() > 0) {
                        result.add(line.toString());
                        line.setLength(0);
                    }
                    line.append(character);
                }
                // Adds the rest of the paragraph, even when it is empty.
                result.add(line.toString());
            }
            return result;
        }
    }
