/*
 * Sends due scheduled messages from one background thread that polls the store every minute. Each
 * poll first retries up to ten earlier per-recipient deliveries, then lets the store reconcile
 * schedules and sends at most five due messages. Any remaining due messages wait for later polls.
 * A message or retry is sent only after the store grants a claim on it. Outcomes are written back
 * as success, partial delivery with retries, or failure, and are reported to an optional listener;
 * once a send has been tried, a failure to save the result leaves the claim in place.
 */
package si.bridaren.schedule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import si.bridaren.config.ThreadPools;
import si.bridaren.mail.AccountSync;
import si.bridaren.messages.Messages;

/** Vsako minuto pošlje zapadla načrtovana sporočila in ponovne poskuse. */
public final class ScheduledSender {

  private static final Logger LOG = Logger.getLogger(ScheduledSender.class.getName());
  private static final long POLL_INTERVAL_MINUTES = 1;
  private static final int BATCH_SIZE = 5;
  private static final int RETRY_BATCH_SIZE = 10;

  /**
   * Maps an account id to the connection used for sending. A null result skips sending: retries
   * are postponed, and messages are passed back to updateSchedule.
   */
  @FunctionalInterface
  public interface ConnectionResolver {
      AccountSync resolve(String accountId);
  }

  /** Prejme rezultat pošiljanja načrtovanega sporočila. */
  public interface SendListener {
      void onSent(ScheduledMessage message, int recipientCount);

      /**
       * attempted is the number of resolved recipients, every one of which ended failed or
       * unknown.
       */
      void onFailed(ScheduledMessage message, int attempted, String error);

      /**
       * failed counts both definite failures and unknown outcomes.
       */
      void onPartial(ScheduledMessage message, int sent, int failed);
  }

  private final ScheduledStore store;
  private final ContactStore contacts;
  private final ConnectionResolver resolver;
  private final SendListener listener;
  /**
   * Replaced on each start after a stop, and read and written only inside the synchronized start
   * and stop.
   */
  private ScheduledExecutorService executor;

  public ScheduledSender(ScheduledStore store, ContactStore contacts, ConnectionResolver resolver, SendListener listener) {
      this.store = store;
      this.contacts = contacts;
      this.resolver = resolver;
      this.listener = listener;
  }

  /**
   * Does nothing while a pool is running, so repeated calls never add a second poller, and a fresh
   * pool is built after stop. With an initial delay of zero the first poll runs at once. The fixed
   * delay starts each later poll a minute after the previous one ends, so polls never overlap on
   * this thread.
   */
  public synchronized void start() {
      if (executor != null && !executor.isShutdown()) {
          return;
      }
      executor = ThreadPools.newScheduledPool(1, 128, task -> {
          Thread thread = new Thread(task, "bridaren-scheduled-sender");
          thread.setDaemon(true);
          return thread;
      });
      executor.scheduleWithFixedDelay(this::pollDue, 0, POLL_INTERVAL_MINUTES, TimeUnit.MINUTES);
      LOG.info("Izvajalec načrtovanih sporočil zagnan (interval: " + POLL_INTERVAL_MINUTES + " min)");
  }

  /**
   * shutdownNow interrupts any poll in progress and cancels the repeating task. Calling it before
   * start or a second time does nothing.
   */
  public synchronized void stop() {
      if (executor != null && !executor.isShutdown()) {
          executor.shutdownNow();
          LOG.info("Izvajalec načrtovanih sporočil ustavljen");
      }
  }

  /**
   * Catches every IOException and RuntimeException itself, because an exception escaping a task
   * run by scheduleWithFixedDelay cancels all of that task's later runs. A failure while
   * initializing, retrying, reconciling or loading ends this poll before any due message is sent,
   * and the next poll starts over.
   */
  public void pollDue() {
      try {
          store.initialize();
          retryPending();
          store.reconcileSchedules(System.currentTimeMillis());
          List<ScheduledMessage> due = store.loadDueMessages();
          if (due.isEmpty()) {
              return;
          }
          // subList keeps the store's order. With 12 due, this poll sends the first 5, and the
          // other 7 stay due for later polls.
          List<ScheduledMessage> batch = due.size() > BATCH_SIZE ? due.subList(0, BATCH_SIZE) : due;
          if (batch.size() < due.size()) {
              LOG.info("Za pošiljanje je " + due.size() + " sporočil; ta cikel jih gre " + batch.size() + ", ostala v naslednjih ciklih");
          } else {
              LOG.info("Najdenih " + due.size() + " načrtovanih sporočil za pošiljanje");
          }
          for (ScheduledMessage message : batch) {
              // Catches each message separately so that an unchecked exception, which sendMessage
              // does not handle, cannot stop the rest of the batch.
              try {
                  sendMessage(message);
              } catch (Exception e) {
                  LOG.warning("Obdelava načrtovanega sporočila ni uspela");
              }
          }
      } catch (IOException e) {
          LOG.log(Level.WARNING, "Preverjanje načrtovanih sporočil ni uspelo");
      } catch (RuntimeException e) {
          LOG.log(Level.SEVERE, "Nepričakovana napaka pri preverjanju načrtovanih sporočil");
      }
  }

  /**
   * claimed and deliveryAttempted record how far the attempt got, so the IOException handler below
   * can tell whether to undo the claim.
   */
  private void sendMessage(ScheduledMessage message) {
      boolean claimed = false;
      boolean deliveryAttempted = false;
      try {
          // A false claim skips the message without any further store call.
          claimed = store.claimMessage(message.getId());
          if (!claimed) {
              LOG.fine("Načrtovano sporočilo ni več na voljo za pošiljanje");
              return;
          }
          AccountSync sync = resolver.resolve(message.getAccountId());
          // Without a connection nothing is sent, and the claim is handed back through
          // updateSchedule, the same call used below to undo a claim after an early IOException.
          if (sync == null) {
              store.updateSchedule(message);
              LOG.warning("Povezava načrtovanega sporočila ni na voljo");
              return;
          }
          // Recipients are contact keys. If none resolves to an address, the whole message is
          // recorded as failed with zero sent.
          List<String> recipientList = resolveRecipients(message.getRecipients());
          if (recipientList.isEmpty()) {
              LOG.warning("Ni veljavnih prejemnikov za načrtovano sporočilo");
              store.recordFailure(message.getId(), 0, Messages.get("scheduled.error.no-recipients"));
              return;
          }
          int sent = 0;
          String lastError = null;
          List<String> failed = new ArrayList<>();
          List<String> unknown = new ArrayList<>();
          // Each recipient gets its own send, and deliveryAttempted is set before the call, so a
          // send that throws still counts as tried. isDeliveryUnknown splits errors into failed
          // (definite) and unknown (outcome cannot be told), and lastError keeps the kind of the
          // latest one.
          for (String recipient : recipientList) {
              try {
                  deliveryAttempted = true;
                  sync.send(recipient, "", "", message.getSubject(), message.getBody(), List.of(), message.getFromEmail(), null);
                  sent++;
              } catch (Exception e) {
                  LOG.log(Level.WARNING, "Pošiljanje enemu od prejemnikov načrtovanega sporočila ni uspelo");
                  if (AccountSync.isDeliveryUnknown(e)) {
                      unknown.add(recipient);
                      lastError = Messages.get("scheduled.error.delivery-unknown");
                  } else {
                      failed.add(recipient);
                      lastError = Messages.get("scheduled.error.delivery-failed");
                  }
              }
          }
          // If every send succeeded, success is recorded. If some succeeded, the sent count and
          // both lists go to recordDeliveryWithRetries, and if none did, the same happens with
          // zero. For example, 4 recipients with 3 sent and 1 unknown give
          // recordDeliveryWithRetries(message, 3, [], [that one], error) and onPartial(message, 3,
          // 1).
          if (failed.isEmpty() && unknown.isEmpty()) {
              store.recordSuccess(message.getId(), sent);
              LOG.info("Načrtovano sporočilo poslano uspešno: " + sent + "/" + recipientList.size());
              if (listener != null) {
                  listener.onSent(message, sent);
              }
          } else if (sent > 0) {
              String error = lastError != null ? lastError : Messages.get("common.unknown-error");
              store.recordDeliveryWithRetries(message, sent, failed, unknown, error);
              LOG.warning("Načrtovano sporočilo je bilo poslano delno: " + sent + "/" + recipientList.size() + "; neuspele prejemnike bomo poskusili znova");
              if (listener != null) {
                  listener.onPartial(message, sent, failed.size() + unknown.size());
              }
          } else {
              String error = lastError != null ? lastError : Messages.get("common.unknown-error");
              store.recordDeliveryWithRetries(message, 0, failed, unknown, error);
              LOG.warning("Načrtovano sporočilo ni bilo poslano");
              if (listener != null) {
                  listener.onFailed(message, recipientList.size(), error);
              }
          }
      } catch (IOException e) {
          LOG.log(Level.WARNING, "Obdelava načrtovanega sporočila ni uspela");
          // An IOException before any send (during claiming, updating the schedule or recording a
          // no-recipient failure) undoes the claim. Once a send has been tried, the claim is kept
          // so the message is not sent again. If claimMessage itself threw, claimed is still false
          // and nothing is undone.
          if (claimed && !deliveryAttempted) {
              try {
                  store.updateSchedule(message);
              } catch (IOException rollbackFailure) {
                  LOG.log(Level.SEVERE, "Napaka pri razveljavitvi rezervacije");
              }
          } else if (deliveryAttempted) {
              LOG.severe("Rezultata načrtovanega pošiljanja ni bilo mogoče shraniti; termin ostaja rezerviran zaradi preprečevanja dvojnikov");
          }
      }
  }

  /**
   * Works through at most ten due retry entries, each for a single recipient. An entry whose
   * account has no connection is postponed without being claimed, and one whose claim fails is
   * skipped. An IOException from loading, postponing or claiming leaves this method and ends the
   * whole poll.
   */
  private void retryPending() throws IOException {
      for (ScheduledStore.RetryItem item : store.loadDueRetries(RETRY_BATCH_SIZE)) {
          AccountSync sync = resolver.resolve(item.accountId());
          if (sync == null) {
              store.postponeRetry(item);
              continue;
          }
          if (!store.claimRetry(item)) {
              continue;
          }
          try {
              sync.send(item.recipientEmail(), "", "", item.subject(), item.body(), List.of(), item.fromEmail(), null);
          } catch (Exception e) {
              LOG.log(Level.WARNING, "Ponovni poskus načrtovanega sporočila enemu prejemniku ni uspel");
              try {
                  // A failed send becomes either an unknown-delivery log entry or a deferred
                  // retry. If saving that throws, the entry is left claimed.
                  if (AccountSync.isDeliveryUnknown(e)) {
                      store.logUnknownDelivery(item);
                  } else {
                      store.deferRetry(item, Messages.get("scheduled.error.delivery-failed"));
                  }
              } catch (IOException postponeFailure) {
                  LOG.log(Level.SEVERE, "Neuspelega ponovnega poskusa ni bilo mogoče odložiti; vnos ostaja rezerviran zaradi preprečevanja dvojnikov");
              }
              continue;
          }
          try {
              // Reached only after a send that threw nothing. If completing fails, the entry stays
              // claimed instead of being released.
              store.completeRetry(item);
              LOG.info("Ponovni poskus načrtovanega sporočila enemu prejemniku je uspel");
          } catch (IOException e) {
              LOG.log(Level.SEVERE, "Uspešnega ponovnega pošiljanja ni bilo mogoče zaključiti; vnos ostaja rezerviran zaradi preprečevanja dvojnikov");
          }
      }
  }

  /**
   * Turns contact keys into primary addresses. It drops keys whose contact is missing or fails to
   * load, and drops blank addresses. distinct keeps the first of any repeated address, so keys [a,
   * b, c], where b fails to load and a and c share one address, give a single address.
   */
  private List<String> resolveRecipients(List<String> recipientIds) {
      if (recipientIds == null || recipientIds.isEmpty()) {
          return List.of();
      }
      return recipientIds.stream()
              .map(contactId -> {
                  try {
                      // Prejemnik je ključ stika; uporabi njegov glavni e-poštni naslov.
                      Contact contact = contacts.loadContact(contactId);
                      return contact != null ? contact.primaryEmail() : null;
                  } catch (IOException e) {
                      LOG.fine("Nalaganje kontakta ni uspelo");
                      return null;
                  }
              })
              .filter(email -> email != null && !email.isBlank())
              .distinct()
              .toList();
  }
}
