/*
 * Static checks on whether a message's text and part bytes are present, used to decide forwarding
 * and moves to a local folder. A part with a source message is judged by checking that message
 * recursively. A part without one counts as loaded when it has a byte array, and that array must
 * be non-empty when the part declares a positive size.
 */
package si.bridaren.ui;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import si.bridaren.config.PendingOperations;
import si.bridaren.config.PendingOperations.PendingOperation;
import si.bridaren.config.PendingOperations.PendingOperationType;
import si.bridaren.mail.Attachment;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailMessage;

final class MailContentChecks {
    private MailContentChecks() {
    }

    /**
     * Unlike the other checks this does not accept a null message. Parts that only carry a source
     * message, with no bytes, do not count as content here.
     */
    static boolean hasContent(MailMessage message) {
        return (message.plainBody() != null && !message.plainBody().isBlank())
                || (message.htmlBody() != null && !message.htmlBody().isBlank())
                || message.attachments().stream().anyMatch(part -> part.getData() != null && part.getData().length > 0);
    }

    /**
     * A null message returns false, and blank bodies count as absent.
     */
    static boolean hasNonBlankText(MailMessage message) {
        return message != null && ((message.plainBody() != null && !message.plainBody().isBlank())
                || (message.htmlBody() != null && !message.htmlBody().isBlank()));
    }

    static boolean isForwardable(MailMessage message) {
        // Since && binds tighter than ||, the middle test means no text and no parts at all.
        if (message == null
                || !hasNonBlankText(message) && message.attachments().isEmpty()
                || !hasAllPartData(message)) {
            return false;
        }
        // Every cid the HTML references must match the content id of some part; an empty cid set
        // passes.
        if (HtmlSanitizer.hasCidReference(message.htmlBody())) {
            Set<String> cids = HtmlSanitizer.extractCids(message.htmlBody());
            if (!cids.isEmpty() && !cids.stream().allMatch(cid ->
                    message.attachments().stream().anyMatch(part -> part.getContentId() != null
                            && HtmlSanitizer.sameCidOrAddress(cid, part.getContentId())))) {
                return false;
            }
        }
        // Nested source messages must also be forwardable, checked recursively.
        for (Attachment part : message.attachments()) {
            if (part.getSource() != null && !isForwardable(part.getSource())) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, declared size 0 with an empty array is loaded; declared size 2048 with an empty
     * array is not; null data is never loaded.
     */
    static boolean hasPartData(Attachment part) {
        if (part == null) {
            return false;
        }
        if (part.getSource() != null) {
            return hasAllPartData(part.getSource());
        }
        byte[] data = part.getData();
        return part.getSizeBytes() <= 0 ? data != null : data != null && data.length > 0;
    }

    static boolean shouldSkipPart(boolean includeInline, Attachment part) {
        // With includeInline true, no part is ever skipped.
        return !includeInline && !hasPartData(part);
    }

    /**
     * An empty attachment list returns true. Only a null message returns false without looking at
     * parts.
     */
    static boolean hasAllPartData(MailMessage message) {
        if (message == null) {
            return false;
        }
        for (Attachment part : message.attachments()) {
            if (part.getSource() != null) {
                if (!hasAllPartData(part.getSource())) {
                    return false;
                }
                continue;
            }
            byte[] data = part.getData();
            // Parsed as data == null || (empty && size > 0), the same rule hasPartData uses.
            if (data == null || data.length == 0 && part.getSizeBytes() > 0) {
                return false;
            }
        }
        return true;
    }

    static boolean matchesRule(PendingOperation operation, MailMessage message) {
        return PendingOperations.isLocalCopyReady(operation) && hasAllPartData(message);
    }

    /**
     * A null list or message returns false. Folder, account and UID use Objects.equals, so a null
     * field matches only null.
     */
    static boolean hasMoveRule(List<PendingOperation> operations, String folder, MailMessage message) {
        return operations != null
                && message != null
                && operations.stream().anyMatch(operation -> operation.operationType()
                        == PendingOperationType.MOVE_TO_LOCAL
                        && PendingOperations.isLocalCopyReady(operation)
                        && Objects.equals(operation.targetFolder(), folder)
                        && Objects.equals(operation.accountId(), message.accountId())
                        && Objects.equals(operation.messageUid(), message.id()));
    }
}
