/*
 * A callback that opens a link, given its target and its visible label.
 */
package si.bridaren.ui;

@FunctionalInterface
interface LinkOpener {
    void open(String link, String linkLabel);
}
