/*
 * Runs one mail account's server work. It lists folders, loads headers and full messages,
 * searches, changes flags, and moves, deletes and appends messages over a single IMAP store that
 * reconnects lazily. It also pushes new INBOX mail over a second IMAP connection driven by a
 * shared IdleManager, and it sends over SMTP. Every folder operation goes through inFolder, which
 * takes this object's lock and opens and closes the folder, so calls on one instance queue behind
 * each other. Multi-message changes group messages by folder first and resolve ids against the
 * folder's current UIDVALIDITY.
 */
package si.bridaren.mail;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Service;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.event.ConnectionAdapter;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;
import jakarta.mail.util.ByteArrayDataSource;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.IdleManager;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import si.bridaren.config.ThreadPools;
import si.bridaren.messages.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IMAP and SMTP traffic of one account. Message ids are FolderIds ("uidValidity:uid") of the
 * message's folderPath. Calls block and are made off the EDT; one account's IMAP calls run one at
 * a time over one connection.
 */
public final class AccountSync {
    private static final Logger LOG = Logger.getLogger(AccountSync.class.getName());
    /**
     * Connect and read timeouts are set per protocol in session(). They also bound how long
     * testConnection's worker thread can hang after its wait is cancelled.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Delay before each rewatch attempt. Failures other than a refused login retry at this
     * interval with no limit.
     */
    private static final int REWATCH_SECONDS = 15;

    /**
     * Shared by all accounts: one daemon thread and one IdleManager serve every watched INBOX.
     * Both are created lazily under the class lock in idleManager().
     */
    private static ExecutorService idlePool;
    private static IdleManager idleManager;

    /** Told about messages that arrive in INBOX while it is watched. Called off the EDT. */
    @FunctionalInterface
    public interface NewMailListener {
        void onNewMail(String accountId, String folderPath, List<MailMessage> messages);
    }

    private final MailAccount account;
    /**
     * The command connection. store() replaces it when it is missing or disconnected, and it is
     * only used under this object's lock.
     */
    private IMAPStore store;
    /**
     * The IDLE connection and its open INBOX, set only by watch and cleared by stopWatching. The
     * connection-closed handler and rewatch compare against watchFolder to tell whether their
     * watch is still the current one.
     */
    private IMAPStore watchStore;
    private IMAPFolder watchFolder;
    /**
     * Kept so rewatch can register the same listener again. It is null after stopWatching, which
     * stops any pending rewatch.
     */
    private NewMailListener watchListener;

    /** Only for testConnection. */
    public AccountSync() {
        // With a null account only testConnection works, since it takes its account as a
        // parameter. Every other method dereferences account.
        this.account = null;
    }

    public AccountSync(MailAccount account) {
        this.account = account;
        // Only works before the JVM's first TLS context, so it runs when the account is set up.
        if (account.legacyCompatibility()) TlsConfig.enableLegacyTls();
    }

    public MailAccount account() {
        return account;
    }

    /** Sets up the shared IDLE watcher. Called once at startup; later calls do nothing. */
    public static void start() {
        try {
            idleManager();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "IDLE ni na voljo", e);
        }
    }

    private static synchronized IdleManager idleManager() throws IOException {
        // A stopped manager (isRunning false) is replaced, so the next call recovers from a
        // selector loop that died. The pool is created once and reused, and its thread is a
        // daemon, so it never keeps the JVM alive.
        if (idleManager == null || !idleManager.isRunning()) {
            if (idlePool == null) {
                idlePool = ThreadPools.newBoundedExecutor(1, 64, task -> {
                    Thread thread = new Thread(task, "bridaren-imap-idle");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            // The selector loop is the first task, and SelectorExecutor gives it its own thread.
            idleManager = new IdleManager(Session.getInstance(new Properties()), new SelectorExecutor(idlePool));
        }
        return idleManager;
    }

    /**
     * IMAP and SMTP login with the given account. False when the server refuses the credentials;
     * other failures throw. An interrupt ends the wait at once.
     */
    public boolean testConnection(MailAccount account) throws Exception {
        // The no-account constructor skips the legacy TLS switch, so it is done here for the
        // account being tested.
        if (account.legacyCompatibility()) TlsConfig.enableLegacyTls();
        // The credential, which may need an OAuth token fetch, is obtained on the calling thread
        // before the worker starts.
        String secret = credential(account);
        Session session = session(account, false);
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            Service imap = session.getStore(imapProtocol(account));
            try {
                imap.connect(account.imapHost(), account.imapPort(), account.email(), secret);
            } finally {
                // Each connection is closed right after its login, since only the login is being
                // tested. An AuthenticationFailedException from either step ends the task.
                closeQuietly(imap);
            }
            Service smtp = session.getTransport(smtpProtocol(account));
            try {
                smtp.connect(account.smtpHost(), account.smtpPort(), account.email(), secret);
            } finally {
                closeQuietly(smtp);
            }
            return true;
        });
        // Socket reads ignore interrupts, so the login runs on its own thread (ended by the
        // timeouts) and only the wait here is cancelled.
        Thread worker = new Thread(task, "bridaren-connection-test");
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get();
        } catch (InterruptedException e) {
            task.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            // A refused login from IMAP or SMTP gives false. Otherwise the unwrapped cause is
            // rethrown, so callers see the real MessagingException or IOException.
            if (e.getCause() instanceof AuthenticationFailedException) return false;
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    // ---- folders and messages

    /** Selectable folders with counts: MailFolder2(path, label, total, unread, role). */
    public List<MailFolder2> listFolders() throws MessagingException, IOException {
        synchronized (this) {
            List<MailFolder2> result = new ArrayList<>();
            // list("*") walks the whole hierarchy, not just the top level. Container-only and
            // \Noselect folders are then dropped by selectable.
            for (Folder folder : store().getDefaultFolder().list("*")) {
                IMAPFolder imapFolder = (IMAPFolder) folder;
                if (!selectable(imapFolder)) continue;
                String path = imapFolder.getFullName();
                // A folder with a special use gets its localized name as label. Others keep their
                // last path segment (getName).
                String role = MailFolder.specialUseOfAny(path, imapFolder.getAttributes());
                String label = SpecialFolderNames.localizedSpecialName(role);
                result.add(new MailFolder2(path, label == null ? imapFolder.getName() : label,
                        imapFolder.getMessageCount(), imapFolder.getUnreadMessageCount(), role));
            }
            return result;
        }
    }

    /** Path of the folder with this special use ("SENT", "DRAFTS", "TRASH"...), or null. */
    public String folderPathFor(String role) throws MessagingException, IOException {
        synchronized (this) {
            // Scans the full folder list on every call, and the first selectable folder whose
            // special use equals role wins. role must not be null.
            for (Folder folder : store().getDefaultFolder().list("*")) {
                IMAPFolder imapFolder = (IMAPFolder) folder;
                if (selectable(imapFolder) && role.equals(
                        MailFolder.specialUseOfAny(imapFolder.getFullName(), imapFolder.getAttributes()))) {
                    return imapFolder.getFullName();
                }
            }
            return null;
        }
    }

    /**
     * The newest messages of a folder (all when limit <= 0), newest first, with headers and flags
     * only: bodies and attachments come from loadMessage.
     */
    public List<MailMessage> loadMessages(String folderPath, int limit) throws MessagingException, IOException {
        return inFolder(folderPath, Folder.READ_ONLY, folder -> {
            int count = folder.getMessageCount();
            if (count <= 0) return List.of();
            // With 250 messages and limit 50, first is 201 and messages 201 to 250 are fetched.
            // With limit 300, first clamps to 1. Sequence numbers ascend by arrival, and headers
            // reverses them to give newest first.
            int first = limit > 0 ? Math.max(1, count - limit + 1) : 1;
            return headers(folder, folder.getMessages(first, count));
        });
    }

    /** The message with its bodies and attachments (MimeParser); flags as on the server. */
    public MailMessage loadMessage(MailMessage message) throws MessagingException, IOException {
        return inFolder(message.folderPath(), Folder.READ_ONLY, folder -> {
            Message found = byId(folder, message.id());
            // MimeParser reads the content. Read and star state come from the server message,
            // while preview text and importance carry over from the header-only copy passed in.
            MailMessage full = MimeParser.parse(found, message.id(), account.id(), folder.getFullName());
            return full.withReadState(found.isSet(Flags.Flag.SEEN), found.isSet(Flags.Flag.FLAGGED),
                    message.previewText()).withImportant(message.important());
        });
    }

    /** Data of the attachment at pathToPart: indexes into attachments(), then into nested messages'. */
    public byte[] loadPart(MailMessage message, List<Integer> pathToPart) throws MessagingException, IOException {
        // Reloads and parses the whole message from the server to reach one part. A caller that
        // already holds the loaded message can use partData directly.
        return partData(loadMessage(message), pathToPart);
    }

    /** Data of the attachment at pathToPart in a loaded message, or null when the path does not fit. */
    public static byte[] partData(MailMessage current, List<Integer> pathToPart) {
        // Walks down nested messages: each index picks from the current message's attachments, and
        // the walk continues in that attachment's source message. For [2, 0], attachment 2 must
        // have a source, and the data of that source's first attachment is returned. An empty path
        // gives null, as does an index out of range or a step below a part without a source.
        Attachment part = null;
        for (int index : pathToPart) {
            if (current == null || index < 0 || index >= current.attachments().size()) return null;
            part = current.attachments().get(index);
            current = part.source();
        }
        return part == null ? null : part.data();
    }

    /** The raw RFC 822 source. */
    public byte[] loadSource(MailMessage message) throws MessagingException, IOException {
        return inFolder(message.folderPath(), Folder.READ_ONLY, folder -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byId(folder, message.id()).writeTo(out);
            return out.toByteArray();
        });
    }

    /** Sender, recipients, subject and body text search in one folder. Another account's filter finds nothing. */
    public List<MailMessage> search(String folderPath, SearchFilter filter) throws MessagingException, IOException {
        // A blank sender filter, or one naming this account, searches. Any other account id
        // returns nothing without contacting the server. A blank text lists the whole folder
        // through loadMessages.
        if (!filter.sender().isBlank() && !filter.sender().equals(account.id())) return List.of();
        String text = filter.text();
        if (text.isBlank()) return loadMessages(folderPath, 0);
        // One server-side search over subject, From, To, Cc and body. Bcc is not searched.
        SearchTerm term = new OrTerm(new SearchTerm[] {
                new SubjectTerm(text), new FromStringTerm(text),
                new RecipientStringTerm(Message.RecipientType.TO, text),
                new RecipientStringTerm(Message.RecipientType.CC, text), new BodyTerm(text)});
        return inFolder(folderPath, Folder.READ_ONLY, folder -> headers(folder, folder.search(term)));
    }

    /** The starred messages of one folder: {all, unread}. */
    public int[] flaggedCounts(String folderPath) throws MessagingException, IOException {
        FlagTerm flagged = new FlagTerm(new Flags(Flags.Flag.FLAGGED), true);
        // Two searches within one opening of the folder: flagged, then flagged and not seen.
        return inFolder(folderPath, Folder.READ_ONLY, folder -> new int[] {folder.search(flagged).length,
                folder.search(new AndTerm(flagged, new FlagTerm(new Flags(Flags.Flag.SEEN), false))).length});
    }

    public void setSeen(List<MailMessage> messages, boolean seen) throws MessagingException, IOException {
        setFlag(messages, Flags.Flag.SEEN, seen);
    }

    public void setFlagged(List<MailMessage> messages, boolean flagged) throws MessagingException, IOException {
        setFlag(messages, Flags.Flag.FLAGGED, flagged);
    }

    private void setFlag(List<MailMessage> messages, Flags.Flag flag, boolean value)
            throws MessagingException, IOException {
        // Each folder is opened once, read-write, to set the flag on all its found messages in one
        // call. Messages no longer on the server are silently skipped by byIds.
        for (Map.Entry<String, List<MailMessage>> group : byFolder(messages).entrySet()) {
            inFolder(group.getKey(), Folder.READ_WRITE, folder -> {
                folder.setFlags(byIds(folder, group.getValue()), new Flags(flag), value);
                return null;
            });
        }
    }

    /**
     * Moves the messages and returns them as they are in the target (new id when the server
     * reports it, else null id).
     */
    public List<MailMessage> move(List<MailMessage> messages, String targetFolder) throws MessagingException, IOException {
        List<MailMessage> result = new ArrayList<>();
        for (Map.Entry<String, List<MailMessage>> group : byFolder(messages).entrySet()) {
            inFolder(group.getKey(), Folder.READ_WRITE, folder -> {
                List<MailMessage> kept = new ArrayList<>();
                // kept receives the MailMessages whose UIDs were still found, in the same order as
                // found. The loop below relies on that to pair each moved Message with its
                // original.
                Message[] found = byIds(folder, group.getValue(), kept);
                Folder target = folder.getStore().getFolder(targetFolder);
                AppendUID[] uids;
                // MOVE is used when the server offers it. Otherwise the messages are copied, then
                // flagged \Deleted and expunged through removeMessages.
                if (((IMAPStore) folder.getStore()).hasCapability("MOVE")) {
                    uids = folder.moveUIDMessages(found, target);
                } else {
                    uids = folder.copyUIDMessages(found, target);
                    removeMessages(folder, found);
                }
                for (int i = 0; i < found.length; i++) {
                    MailMessage original = kept.get(i);
                    // uids may be null or shorter than found when the server reports no new UIDs.
                    // Those messages come back with a null id but the new folder path.
                    AppendUID uid = uids == null || i >= uids.length ? null : uids[i];
                    // The new id uses the target's validity and UID. Validity 7 and UID 42 give
                    // "7:42".
                    String id = uid == null ? null : FolderIds.formatFolderId(uid.uidvalidity, uid.uid);
                    result.add(original.withId(id).withFolderPath(targetFolder));
                }
                return null;
            });
        }
        return result;
    }

    /** Deletes the messages for good (\Deleted, then expunge). */
    public void delete(List<MailMessage> messages) throws MessagingException, IOException {
        for (Map.Entry<String, List<MailMessage>> group : byFolder(messages).entrySet()) {
            inFolder(group.getKey(), Folder.READ_WRITE, folder -> {
                removeMessages(folder, byIds(folder, group.getValue()));
                return null;
            });
        }
    }

    private static void removeMessages(IMAPFolder folder, Message[] messages) throws MessagingException {
        // Flags first, then expunge. With UIDPLUS only the given messages are expunged. Without
        // it, the plain EXPUNGE also removes any other message in the folder already flagged
        // \Deleted.
        folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
        if (((IMAPStore) folder.getStore()).hasCapability("UIDPLUS")) {
            folder.expunge(messages);
        } else {
            folder.expunge();
        }
    }

    /** Appends a message as read (and as a draft when draft is set); returns its id, or null if unknown. */
    public String append(String folderPath, byte[] rfc822, boolean draft) throws MessagingException, IOException {
        synchronized (this) {
            IMAPFolder folder = (IMAPFolder) store().getFolder(folderPath);
            // A null session is enough to parse the bytes. The flags set here go to the server
            // with the APPEND.
            MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(rfc822));
            message.setFlag(Flags.Flag.SEEN, true);
            if (draft) message.setFlag(Flags.Flag.DRAFT, true);
            AppendUID[] uids = folder.appendUIDMessages(new Message[] {message});
            // null when the server reports no UID for the appended message.
            return uids == null || uids.length == 0 || uids[0] == null ? null
                    : FolderIds.formatFolderId(uids[0].uidvalidity, uids[0].uid);
        }
    }

    /** Makes a folder (for messages) unless it exists. */
    public void createFolder(String folderPath) throws MessagingException, IOException {
        synchronized (this) {
            Folder folder = store().getFolder(folderPath);
            if (!folder.exists()) folder.create(Folder.HOLDS_MESSAGES);
        }
    }

    /** Files a sent message in the Sent folder. Gmail files it itself on sending. */
    public String appendToSent(byte[] rfc822) throws MessagingException, IOException {
        // Gmail accounts return null at once and nothing is appended. A missing Sent folder throws
        // FolderNotFoundException.
        if (account.isGmail()) return null;
        String path = folderPathFor("SENT");
        if (path == null) throw new jakarta.mail.FolderNotFoundException();
        return append(path, rfc822, false);
    }

    // ---- new mail

    /**
     * Watches INBOX over a second connection (IDLE) and tells the listener about new messages. When
     * the connection closes or the listener fails, the watch is set up again (until stopWatching).
     */
    public void watch(NewMailListener listener) throws MessagingException, IOException {
        // The shared manager is fetched before this instance's lock is taken; idleManager locks
        // the class instead.
        IdleManager manager = idleManager();
        synchronized (this) {
            // Any previous watch is closed first, so each instance keeps at most one IDLE
            // connection. The old folder's closed handler needs this object's lock, which is held
            // here. By the time it runs, watchFolder no longer points at the old folder, so it
            // does not rewatch.
            stopWatching();
            watchListener = listener;
            // A separate connection with socket channels, as IdleManager needs, so IDLE never
            // occupies the command connection.
            IMAPStore idleStore = connect(session(account, true));
            IMAPFolder inbox = (IMAPFolder) idleStore.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            inbox.addMessageCountListener(new MessageCountAdapter() {
                @Override
                public void messagesAdded(MessageCountEvent event) {
                    try {
                        // Headers for the new messages are fetched through the watched folder
                        // itself, inside the event.
                        List<MailMessage> added = headers(inbox, event.getMessages());
                        listener.onNewMail(account.id(), inbox.getFullName(), added);
                        // An IdleManager watch covers one notification only, so the folder is
                        // registered again after every event.
                        manager.watch(inbox);
                    } catch (MessagingException e) {
                        LOG.log(Level.WARNING, "Spremljanje nabiralnika se je ustavilo", e);
                        // A failed header fetch or re-registration ends this watch and schedules a
                        // fresh one after REWATCH_SECONDS.
                        rewatch(inbox);
                    }
                }
            });
            inbox.addConnectionListener(new ConnectionAdapter() {
                @Override
                public void closed(ConnectionEvent event) {
                    // Only the working watch's own connection is set up again, not one stopWatching closed.
                    synchronized (AccountSync.this) {
                        if (watchFolder == inbox) rewatch(inbox);
                    }
                }
            });
            // The fields are set before the first manager.watch call, so an event or close
            // arriving at once already finds this watch current.
            watchStore = idleStore;
            watchFolder = inbox;
            manager.watch(inbox);
        }
    }

    /**
     * After a pause, sets the ended watch up again unless it was stopped or a newer one works; tries
     * again until it holds.
     */
    private void rewatch(IMAPFolder ended) {
        CompletableFuture.runAsync(() -> {
            // Under the lock, so a close() in between cannot be undone by this watch.
            synchronized (this) {
                // Goes on only when the ended watch is still the current one, or when nothing is
                // watched but a listener is still set. After stopWatching the listener is null and
                // the attempt ends. When a newer watch works, listener is null and it is left
                // alone.
                NewMailListener listener = watchFolder == ended || !isWatching() ? watchListener : null;
                if (listener == null) return;
                try {
                    watch(listener);
                    LOG.info("Spremljanje nabiralnika je znova vzpostavljeno");
                } catch (AuthenticationFailedException e) {
                    // A refused login is not repeated here; the next sync of the account tries again.
                    LOG.log(Level.INFO, "Prijava za spremljanje nabiralnika je bila zavrnjena", e);
                } catch (MessagingException | IOException e) {
                    LOG.log(Level.INFO, "Spremljanja nabiralnika ni bilo mogoče znova vzpostaviti", e);
                    // Schedules the next try as a new delayed task with the same delay; this task
                    // releases the lock when it returns.
                    rewatch(ended);
                }
            }
        }, CompletableFuture.delayedExecutor(REWATCH_SECONDS, TimeUnit.SECONDS));
    }

    /** True while INBOX is watched. Asking probes the line (isOpen), which ends the IDLE, so it starts again. */
    public synchronized boolean isWatching() {
        // False when nothing was watched, the watch was stopped, or the folder has closed. A
        // failed re-registration also counts as not watching.
        if (watchFolder == null || !watchFolder.isOpen()) return false;
        try {
            idleManager().watch(watchFolder);
            return true;
        } catch (MessagingException | IOException e) {
            return false;
        }
    }

    public synchronized void stopWatching() {
        // Clearing the listener first means a rewatch already scheduled finds null and does
        // nothing.
        watchListener = null;
        closeQuietly(watchStore);
        watchStore = null;
        watchFolder = null;
    }

    /** Closes both connections. */
    public synchronized void close() {
        // The instance stays usable afterwards: the next IMAP call reconnects through store(), and
        // watch opens a new IDLE connection.
        stopWatching();
        closeQuietly(store);
        store = null;
    }

    // ---- sending

    public void send(String to, String cc, String bcc, String subject, String body,
                     List<Attachment> attachments, String fromAddress, String htmlBody) throws Exception {
        send(to, cc, bcc, subject, body, attachments, fromAddress, htmlBody, null);
    }

    /**
     * Sends through SMTP; replyTo (may be null) gives In-Reply-To and References. Returns the sent
     * message's RFC 822 bytes (for appendToSent). A failure after the data may have reached the
     * server is marked so that isDeliveryUnknown is true.
     */
    public byte[] send(String to, String cc, String bcc, String subject, String body,
                       List<Attachment> attachments, String fromAddress, String htmlBody,
                       MailMessage replyTo) throws MessagingException, IOException {
        Session session = session(account, false);
        OutgoingMessage message = build(session, to, cc, bcc, subject, body, attachments, fromAddress,
                htmlBody, replyTo);
        Transport transport = session.getTransport(smtpProtocol(account));
        // connect sits outside the try, so a failed login throws plainly, without any
        // delivery-unknown check. The finally only covers a connected transport.
        transport.connect(account.smtpHost(), account.smtpPort(), account.email(), credential(account));
        try {
            // Reset before sending. OutgoingMessage.writeTo sets it once SMTP starts writing the
            // message data, which separates failures before DATA from those during or after it.
            message.dataStarted = false;
            transport.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException e) {
            // After the data went out, only a 4xx/5xx reply says for sure it was not taken; a lost
            // line or a missing reply ([EOF] is code -1) leaves it unknown.
            boolean refused = e instanceof SMTPSendFailedException reply && reply.getReturnCode() >= 400;
            // A dropped connection after the data started (flag set, no reply code of 400 or more)
            // becomes DeliveryUnknownException. A 550 on the data, or any failure before it, is
            // rethrown unchanged.
            if (message.dataStarted && !refused) throw new DeliveryUnknownException(e);
            throw e;
        } finally {
            closeQuietly(transport);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serialized only after a successful send, for appendToSent.
        message.writeTo(out);
        return out.toByteArray();
    }

    /** True when a send failed after its data may have reached the server. */
    public static boolean isDeliveryUnknown(Exception e) {
        // Walks the cause chain, so a DeliveryUnknownException wrapped by callers is still found.
        for (Throwable error = e; error != null; error = error.getCause()) {
            if (error instanceof DeliveryUnknownException) return true;
        }
        return false;
    }

    private OutgoingMessage build(Session session, String to, String cc, String bcc, String subject,
                                  String body, List<Attachment> attachments, String fromAddress,
                                  String htmlBody, MailMessage replyTo) throws MessagingException, IOException {
        OutgoingMessage message = new OutgoingMessage(session);
        // A blank fromAddress falls back to the account's address. A display name is kept only
        // when it is not blank, and it is encoded as UTF-8.
        String from = fromAddress == null || fromAddress.isBlank() ? account.email() : fromAddress;
        AddressParser.MailAddress sender = AddressParser.parseAddress(from);
        message.setFrom(new InternetAddress(sender.email(), sender.name().isBlank() ? null : sender.name(), "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, addresses(to));
        message.setRecipients(Message.RecipientType.CC, addresses(cc));
        message.setRecipients(Message.RecipientType.BCC, addresses(bcc));
        message.setSubject(subject == null ? "" : subject, "UTF-8");
        message.setSentDate(new Date());
        // Each threading header is set only when MessageThreads yields a value for replyTo.
        String inReplyTo = MessageThreads.inReplyToHeader(replyTo);
        if (inReplyTo != null) message.setHeader("In-Reply-To", inReplyTo);
        String references = MessageThreads.referencesHeader(replyTo);
        if (references != null) message.setHeader("References", references);

        boolean html = htmlBody != null && !htmlBody.isBlank();
        List<Attachment> files = new ArrayList<>();
        List<Attachment> inline = new ArrayList<>();
        for (Attachment attachment : attachments == null ? List.<Attachment>of() : attachments) {
            (html && attachment.contentId() != null && !attachment.contentId().isBlank() ? inline : files).add(attachment);
        }
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body == null ? "" : body, "UTF-8");
        MimeBodyPart content = text;
        if (html) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(htmlBody, "UTF-8", "html");
            if (!inline.isEmpty()) {
                // Images the HTML names by cid go beside it in multipart/related.
                MimeMultipart related = new MimeMultipart("related");
                related.addBodyPart(htmlPart);
                for (Attachment attachment : inline) related.addBodyPart(attachmentPart(attachment));
                htmlPart = new MimeBodyPart();
                htmlPart.setContent(related);
            }
            MimeMultipart alternative = new MimeMultipart("alternative");
            alternative.addBodyPart(text);
            alternative.addBodyPart(htmlPart);
            content = new MimeBodyPart();
            content.setContent(alternative);
        }
        if (files.isEmpty()) {
            // Without files, the top level is either the text itself or the alternative multipart
            // directly, with no extra mixed wrapper.
            if (content == text) {
                message.setText(body == null ? "" : body, "UTF-8");
            } else {
                // The alternative multipart is taken back out of its wrapper part, because here
                // the message itself becomes the multipart.
                message.setContent((MimeMultipart) content.getContent());
            }
        } else {
            // HTML with one cid image and one file gives mixed[alternative[text, related[html,
            // image]], file].
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(content);
            for (Attachment attachment : files) mixed.addBodyPart(attachmentPart(attachment));
            message.setContent(mixed);
        }
        // saveChanges fixes headers such as Message-ID and Content-Type before the transport
        // writes the message and before send later serializes it.
        message.saveChanges();
        return message;
    }

    private static MimeBodyPart attachmentPart(Attachment attachment) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        String type = attachment.mimeType() == null || attachment.mimeType().isBlank()
                ? "application/octet-stream" : attachment.mimeType();
        // Null data becomes an empty part.
        byte[] data = attachment.data() == null ? new byte[0] : attachment.data();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        // 7bit or quoted-printable would turn LF into CRLF; a nested message may only go as 7bit or 8bit.
        if (!type.regionMatches(true, 0, "message/rfc822", 0, 14)) {
            part.setHeader("Content-Transfer-Encoding", "base64");
        }
        if (attachment.fileName() != null && !attachment.fileName().isBlank()) {
            part.setFileName(attachment.fileName());
        }
        String cid = attachment.contentId();
        if (cid != null && !cid.isBlank()) {
            // Any angle brackets around the id are removed and one pair is added back, so "img1"
            // and "<img1>" both give "<img1>".
            part.setContentID("<" + cid.strip().replaceAll("^<|>$", "") + ">");
            part.setDisposition(MimeBodyPart.INLINE);
        } else {
            part.setDisposition(MimeBodyPart.ATTACHMENT);
        }
        return part;
    }

    private static InternetAddress[] addresses(String list) throws IOException {
        List<InternetAddress> result = new ArrayList<>();
        for (AddressParser.MailAddress address : AddressParser.parseAddressList(list)) {
            // A blank parsed display name is dropped; names are encoded as UTF-8.
            result.add(new InternetAddress(address.email(), address.name().isBlank() ? null : address.name(), "UTF-8"));
        }
        return result.toArray(new InternetAddress[0]);
    }

    /** Notes when SMTP starts writing the message data (after DATA was accepted). */
    private static final class OutgoingMessage extends MimeMessage {
        private volatile boolean dataStarted;

        private OutgoingMessage(Session session) {
            super(session);
        }

        @Override
        public void writeTo(OutputStream out, String[] ignoreList) throws IOException, MessagingException {
            // Set before the first byte is written, so a failure anywhere while writing counts as
            // after the data started.
            dataStarted = true;
            super.writeTo(out, ignoreList);
        }
    }

    private static final class DeliveryUnknownException extends MessagingException {
        private DeliveryUnknownException(Exception cause) {
            super(Messages.get("scheduled.error.delivery-unknown"), cause);
        }
    }

    // ---- connections

    private static boolean ssl(MailAccount account) {
        return "ssl".equalsIgnoreCase(account.security());
    }

    private static String imapProtocol(MailAccount account) {
        return ssl(account) ? "imaps" : "imap";
    }

    private static String smtpProtocol(MailAccount account) {
        return ssl(account) ? "smtps" : "smtp";
    }

    /** Session for the account's security mode; socketChannels is what IdleManager needs. */
    static Session session(MailAccount account, boolean socketChannels) {
        Properties properties = new Properties();
        // security is matched case-insensitively. "ssl" selects the imaps and smtps protocols,
        // "starttls" makes STARTTLS mandatory on the plain ones, and any other value sets neither.
        boolean starttls = "starttls".equalsIgnoreCase(account.security());
        for (String protocol : new String[] {imapProtocol(account), smtpProtocol(account)}) {
            // Keys are per protocol: for an ssl account they are mail.imaps.* and mail.smtps.*,
            // and otherwise mail.imap.* and mail.smtp.*.
            String prefix = "mail." + protocol + ".";
            properties.put(prefix + "connectiontimeout", String.valueOf(CONNECT_TIMEOUT_MS));
            properties.put(prefix + "timeout", String.valueOf(READ_TIMEOUT_MS));
            if (starttls) {
                properties.put(prefix + "starttls.enable", "true");
                properties.put(prefix + "starttls.required", "true");
            }
            // OAuth accounts restrict authentication to XOAUTH2, so the access token goes through
            // that mechanism.
            if (account.hasOAuthToken()) properties.put(prefix + "auth.mechanisms", "XOAUTH2");
        }
        String imap = "mail." + imapProtocol(account) + ".";
        // Reading a message must not mark it read; that is a separate call.
        properties.put(imap + "peek", "true");
        if (socketChannels) properties.put(imap + "usesocketchannels", "true");
        properties.put("mail." + smtpProtocol(account) + ".auth", "true");
        return Session.getInstance(properties);
    }

    /** OAuth access token for Google accounts, else the password. */
    private static String credential(MailAccount account) throws IOException {
        // An interrupt during the token fetch is restored on the thread and turned into
        // InterruptedIOException, so callers only have to handle IOException.
        if (!account.hasOAuthToken()) return account.effectivePassword();
        try {
            return GoogleOAuth.accessToken(account);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    private IMAPStore connect(Session session) throws MessagingException, IOException {
        IMAPStore imapStore = (IMAPStore) session.getStore(imapProtocol(account));
        imapStore.connect(account.imapHost(), account.imapPort(), account.email(), credential(account));
        return imapStore;
    }

    private IMAPStore store() throws MessagingException, IOException {
        // Reconnects lazily: a dropped or never-opened connection is closed quietly and replaced.
        // store is nulled first, so a failed connect leaves no stale store behind.
        if (store == null || !store.isConnected()) {
            closeQuietly(store);
            store = null;
            store = connect(session(account, false));
        }
        return store;
    }

    @FunctionalInterface
    private interface FolderTask<T> {
        T run(IMAPFolder folder) throws MessagingException, IOException;
    }

    private <T> T inFolder(String folderPath, int mode, FolderTask<T> task) throws MessagingException, IOException {
        synchronized (this) {
            // Every folder task runs under this lock on a freshly opened folder. close(false)
            // never expunges, so messages flagged \Deleted stay unless the task expunged them
            // itself.
            IMAPFolder folder = (IMAPFolder) store().getFolder(folderPath);
            folder.open(mode);
            try {
                return task.run(folder);
            } finally {
                if (folder.isOpen()) folder.close(false);
            }
        }
    }

    private static boolean selectable(IMAPFolder folder) throws MessagingException {
        // HOLDS_MESSAGES is a bit flag, so a folder that only holds subfolders fails this test.
        if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) return false;
        for (String attribute : folder.getAttributes()) {
            if ("\\Noselect".equalsIgnoreCase(attribute) || "\\NonExistent".equalsIgnoreCase(attribute)) return false;
        }
        return true;
    }

    private static Map<String, List<MailMessage>> byFolder(List<MailMessage> messages) {
        Map<String, List<MailMessage>> groups = new LinkedHashMap<>();
        for (MailMessage message : messages) {
            // LinkedHashMap keeps the folders in the order their first message appears.
            groups.computeIfAbsent(message.folderPath(), key -> new ArrayList<>()).add(message);
        }
        return groups;
    }

    private static Message byId(IMAPFolder folder, String id) throws MessagingException {
        // getMessageByUID gives null for a UID that is not in the folder, which is reported as
        // MessageRemovedException.
        Message message = folder.getMessageByUID(FolderIds.parseFolderId(id, folder.getUIDValidity()));
        if (message == null) throw new jakarta.mail.MessageRemovedException();
        return message;
    }

    private static Message[] byIds(IMAPFolder folder, List<MailMessage> messages) throws MessagingException {
        return byIds(folder, messages, new ArrayList<>());
    }

    /** The messages still in the folder, in the order given; gone ones are left out (kept gets the found ones). */
    private static Message[] byIds(IMAPFolder folder, List<MailMessage> messages, List<MailMessage> kept)
            throws MessagingException {
        long validity = folder.getUIDValidity();
        long[] uids = new long[messages.size()];
        // All UIDs go to the server in one call. The result lines up with messages and is null
        // where a UID is gone. For UIDs 5, 9 and 12 with 9 gone, found holds 5 and 12, and kept
        // the first and third MailMessages.
        for (int i = 0; i < uids.length; i++) uids[i] = FolderIds.parseFolderId(messages.get(i).id(), validity);
        List<Message> found = new ArrayList<>();
        Message[] byUid = folder.getMessagesByUID(uids);
        for (int i = 0; i < byUid.length; i++) {
            if (byUid[i] == null) continue;
            found.add(byUid[i]);
            kept.add(messages.get(i));
        }
        return found.toArray(new Message[0]);
    }

    /** Header-only MailMessages, newest first. */
    private List<MailMessage> headers(IMAPFolder folder, Message[] messages) throws MessagingException {
        // One fetch for all the messages: envelope, flags, content type, UID and the three
        // threading headers. The reads below then need no further round trips.
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(FetchProfile.Item.CONTENT_INFO);
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add("Message-ID");
        profile.add("In-Reply-To");
        profile.add("References");
        folder.fetch(messages, profile);
        long validity = folder.getUIDValidity();
        List<MailMessage> result = new ArrayList<>(messages.length);
        // Walks backwards, since the input is in ascending sequence order and the result is newest
        // first.
        for (int i = messages.length - 1; i >= 0; i--) {
            Message message = messages[i];
            Address[] from = message.getFrom();
            // The sent date, falling back to the server's received date; null when neither is
            // known.
            Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
            // Content fields, attachments and several trailing fields stay null or empty here, and
            // loadMessage fills the content later. One boolean is set from whether the top-level
            // type is multipart/mixed.
            result.add(new MailMessage(
                    FolderIds.formatFolderId(validity, folder.getUID(message)),
                    account.id(),
                    from == null || from.length == 0 ? "" : addressText(from[0]),
                    addressTexts(message.getRecipients(Message.RecipientType.TO)),
                    addressTexts(message.getRecipients(Message.RecipientType.CC)),
                    message.getSubject() == null ? "" : message.getSubject(),
                    null, null,
                    date == null ? null : date.toInstant(),
                    message.isSet(Flags.Flag.SEEN),
                    message.isSet(Flags.Flag.FLAGGED),
                    null,
                    List.of(),
                    message.isMimeType("multipart/mixed"),
                    false,
                    header(message, "Message-ID"),
                    header(message, "In-Reply-To"),
                    header(message, "References"),
                    folder.getFullName(),
                    null, null, null));
        }
        return result;
    }

    private static String header(Message message, String name) throws MessagingException {
        String[] values = message.getHeader(name);
        // Only the first instance of the header is used, unfolded and stripped. A missing header
        // gives null.
        return values == null || values.length == 0 ? null : MimeUtility.unfold(values[0]).strip();
    }

    private static String[] addressTexts(Address[] addresses) {
        if (addresses == null) return new String[0];
        String[] result = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) result[i] = addressText(addresses[i]);
        return result;
    }

    /** Decoded "Name <address>", as MimeParser writes it. */
    private static String addressText(Address address) {
        return address instanceof InternetAddress internet ? MimeParser.addressText(internet) : address.toString();
    }

    private static void closeQuietly(Service service) {
        if (service == null) return;
        try {
            // Close failures are only logged at FINE, so cleanup never replaces an error already
            // being thrown.
            service.close();
        } catch (MessagingException e) {
            LOG.log(Level.FINE, "Zapiranje povezave ni uspelo", e);
        }
    }
}
