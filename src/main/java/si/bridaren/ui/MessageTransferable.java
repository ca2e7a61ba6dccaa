/*
 * Carries dragged messages within the JVM together with the object they were dragged from. FLAVOR
 * is a JVM-local object reference, so getTransferData hands back this same instance, and
 * fromTransferable unwraps it or gives null. For a MailView source, the constructor records the
 * list's change count so isSameSource can tell whether the list changed since the drag began.
 */
package si.bridaren.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import si.bridaren.mail.MailMessage;

final class MessageTransferable implements Transferable {
        /**
         * A JVM-local object reference type naming this class, so the data never leaves the
         * process.
         */
        static final DataFlavor FLAVOR = new DataFlavor(
                "application/x-java-jvm-local-objectref;class=" + MessageTransferable.class.getName(),
                "bridaRen.messages");

        /**
         * Compared by identity, for example by DragImageTracker to match its own drags.
         */
        final Object payload;
        final List<MailMessage> messages;
        private final long sourceChangeCount;

        MessageTransferable(Object payload, List<MailMessage> messages) {
            this.payload = payload;
            // List.copyOf makes an unmodifiable copy and throws on a null list or null elements.
            this.messages = List.copyOf(messages);
            // Snapshot of the list's change count at drag start, or -1 when the payload is not a
            // MailView.
            sourceChangeCount = payload instanceof MailView list ? list.getChangeCount() : -1;
        }

        boolean isSameSource() {
            // False when the payload is not a MailView, or when the list's change count has moved
            // since construction.
            return payload instanceof MailView list && sourceChangeCount == list.getChangeCount();
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { FLAVOR };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return this;
        }

        static MessageTransferable fromTransferable(Transferable transferable) {
            // Returns null for other flavors and for failures while extracting, including a flavor
            // match carrying another class.
            try {
                return transferable.isDataFlavorSupported(FLAVOR)
                        ? (MessageTransferable) transferable.getTransferData(FLAVOR)
                        : null;
            } catch (UnsupportedFlavorException | IOException | ClassCastException ignored) {
                return null;
            }
        }
    }
