/*
 * Holds one scheduled e-mail as an immutable record: the message template (account, sender,
 * recipients, subject, body), its recurrence, time of day, day and month, and the send
 * bookkeeping. The two static computeNextRun overloads turn the schedule fields into an
 * epoch-millisecond next run in the system default zone. The first gives the initial run for a
 * schedule, and the second gives the run after a send. Both parse the time with a 09:00 fallback
 * and share nextOccurrence, which clamps days to the month's length. describe and formatLastSent
 * render the schedule and the last send through Messages for display.
 */
package si.bridaren.schedule;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import si.bridaren.messages.Messages;

/**
 * E-mail sporočilo, poslano po določenem ponavljanju (enkrat, dnevno,
 * tedensko, mesečno, letno). Predloga sporočila (prejemniki, zadeva, telo)
 * je shranjena skupaj z ritmom pošiljanja.
 */
public record ScheduledMessage(
        String id,
        String templateName,
        List<String> recipients,
        String accountId,
        String fromEmail,
        String subject,
        String body,
        Recurrence recurrence,
        String time,
        Integer day,
        Integer month,
        Long lastSent,
        Long nextRun,
        boolean enabled,
        long created,
        long modified) {

  /**
   * Accepts only two-digit 24-hour HH:mm, such as "07:05" or "23:59". Values like "7:05" or
   * "24:00" fail the match and so fall back to the default time.
   */
  private static final Pattern TIME_PATTERN = Pattern.compile("(?:[01]\\d|2[0-3]):[0-5]\\d");
  private static final LocalTime DEFAULT_TIME = LocalTime.of(9, 0);

  /**
   * Builds a blank one-off message, enabled and set for 09:00, with a random UUID id. It has no
   * day, month, last send or next run, and both created and modified are set to the current time.
   */
  public static ScheduledMessage create() {
      long now = System.currentTimeMillis();
      return new ScheduledMessage(
              UUID.randomUUID().toString(),
              "",
              List.of(),
              "",
              "",
              "",
              "",
              Recurrence.ONCE,
              "09:00",
              null,
              null,
              null,
              null,
              true,
              now,
              now);
  }

  /**
   * Gives the first run for a schedule. ONCE and DAILY both aim at today at the given time, and a
   * time at or before now returns now itself, so the message is due at once. At 10:00, "09:00"
   * gives now and "11:30" gives today at 11:30. The other kinds search forward from now through
   * nextOccurrence, and a null recurrence yields null.
   */
  public static Long computeNextRun(Recurrence recurrence, String time, Integer day, Integer month, long now) {
      if (recurrence == null) {
          return null;
      }
      ZoneId zone = ZoneId.systemDefault();
      LocalDateTime from = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone);
      LocalTime t = parseTime(time);
      if (recurrence == Recurrence.ONCE || recurrence == Recurrence.DAILY) {
          LocalDateTime candidate = LocalDateTime.of(from.toLocalDate(), t);
          if (!candidate.isAfter(from)) {
              return now;
          }
          return candidate.atZone(zone).toInstant().toEpochMilli();
      }
      LocalDateTime next = nextOccurrence(recurrence, day, month, from, t, false);
      return next == null ? null : next.atZone(zone).toInstant().toEpochMilli();
  }

  /**
   * Gives the run after a send, so ONCE and null have none. Passing afterSent=true changes only
   * DAILY, which then always lands on tomorrow at the set time, even when that time is still ahead
   * today. WEEKLY, MONTHLY and YEARLY behave as in the other overload.
   */
  public static Long computeNextRun(ScheduledMessage message, long now) {
      if (message == null || message.getRecurrence() == null || message.getRecurrence() == Recurrence.ONCE) {
          return null;
      }
      ZoneId zone = ZoneId.systemDefault();
      LocalDateTime from = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone);
      LocalTime t = parseTime(message.getTime());
      LocalDateTime next = nextOccurrence(message.getRecurrence(), message.getDay(), message.getMonth(), from, t, true);
      return next == null ? null : next.atZone(zone).toInstant().toEpochMilli();
  }

  public static boolean isValidTime(String value) {
      return value != null && TIME_PATTERN.matcher(value.strip()).matches();
  }

  /**
   * A null, blank or malformed value becomes 09:00 instead of failing, so a badly stored time
   * still produces a schedule.
   */
  private static LocalTime parseTime(String value) {
      if (!isValidTime(value)) {
          return DEFAULT_TIME;
      }
      try {
          return LocalTime.parse(value.strip());
      } catch (DateTimeException e) {
          return DEFAULT_TIME;
      }
  }

  /**
   * Returns the first occurrence strictly after from at the given time. The one exception is DAILY
   * without afterSent, which returns today even if that time has passed; the first computeNextRun
   * handles DAILY itself and never passes false here.
   */
  private static LocalDateTime nextOccurrence(Recurrence recurrence, Integer day, Integer month,
          LocalDateTime from, LocalTime time, boolean afterSent) {
      return switch (recurrence) {
          case ONCE -> null;
          case DAILY -> {
              LocalDate startDate = afterSent ? from.toLocalDate().plusDays(1) : from.toLocalDate();
              yield LocalDateTime.of(startDate, time);
          }
          case WEEKLY -> {
              // day is the ISO weekday, 1 = Monday to 7 = Sunday, and a null or out-of-range value
              // means Monday. nextOrSame can return today, and a candidate that is not after from
              // moves a week on. For example, Wednesday 10:00 with day 3 and 09:00 gives the
              // following Wednesday at 09:00.
              int targetDow = intOrDefault(day, 1, 7, 1);
              LocalDate date = from.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.of(targetDow)));
              LocalDateTime candidate = LocalDateTime.of(date, time);
              if (!candidate.isAfter(from)) {
                  candidate = candidate.plusWeeks(1);
              }
              yield candidate;
          }
          case MONTHLY -> {
              // MONTHLY reads day as the day of the month. Anything outside 1–31 falls
              // back to the 1st.
              int targetDay = intOrDefault(day, 1, 31, 1);
              YearMonth yearMonth = YearMonth.from(from);
              // A clamped day applies only to the month it was clamped in. Day 31 asked for in
              // February gives the last day of February, and if that has passed, the next month
              // asks for day 31 again and gets March 31.
              LocalDateTime candidate = atDayOfMonth(yearMonth, targetDay, time);
              if (!candidate.isAfter(from)) {
                  candidate = atDayOfMonth(yearMonth.plusMonths(1), targetDay, time);
              }
              yield candidate;
          }
          case YEARLY -> {
              // A null or out-of-range month means January, and a day outside 1–31 means the 1st.
              // Day 29 in February of a non-leap year becomes the 28th through atDayOfMonth.
              int targetMonth = intOrDefault(month, 1, 12, 1);
              int targetDay = intOrDefault(day, 1, 31, 1);
              LocalDateTime candidate = atDayOfMonth(YearMonth.of(from.getYear(), targetMonth), targetDay, time);
              if (!candidate.isAfter(from)) {
                  candidate = atDayOfMonth(YearMonth.of(from.getYear() + 1, targetMonth), targetDay, time);
              }
              yield candidate;
          }
      };
  }

  private static LocalDateTime atDayOfMonth(YearMonth month, int day, LocalTime time) {
      // Clamps day to the month's length, so day 31 in a 30-day month gives the 30th and atDay
      // never throws for days up to 31.
      return LocalDateTime.of(month.atDay(Math.min(day, month.lengthOfMonth())), time);
  }

  private static int intOrDefault(Integer value, int min, int max, int fallback) {
      // A null value or anything outside min..max (inclusive) returns fallback.
      return value == null || value < min || value > max ? fallback : value;
  }

  /** Vrne preveden opis ritma pošiljanja. */
  public String describe() {
      // Format ure, uporabljen po vseh variantah.
      String t = time != null ? time : "?";
      // recurrence must be non-null here, because switching on null throws NullPointerException. A
      // missing day or month shows as "?", and WEEKLY shows an empty name for a day outside 1–7.
      return switch (recurrence) {
          case ONCE -> Messages.get("scheduled.desc.once");
          case DAILY -> Messages.get("scheduled.desc.daily", t);
          case WEEKLY -> Messages.get("scheduled.desc.weekly", dayName(day), t);
          case MONTHLY -> Messages.get("scheduled.desc.monthly", day != null ? day : "?", t);
          case YEARLY -> Messages.get("scheduled.desc.yearly", day != null ? day : "?", month != null ? month : "?", t);
      };
  }

  private String dayName(Integer dayOfWeek) {
      if (dayOfWeek == null) {
          return "";
      }
      return switch (dayOfWeek) {
          case 1 -> Messages.get("scheduled.day.monday");
          case 2 -> Messages.get("scheduled.day.tuesday");
          case 3 -> Messages.get("scheduled.day.wednesday");
          case 4 -> Messages.get("scheduled.day.thursday");
          case 5 -> Messages.get("scheduled.day.friday");
          case 6 -> Messages.get("scheduled.day.saturday");
          case 7 -> Messages.get("scheduled.day.sunday");
          default -> "";
      };
  }

  /**
   * Renders lastSent in the system zone as day. month. year with 24-hour time, using the current
   * Messages locale. A null lastSent gives the not-scheduled text instead.
   */
  public String formatLastSent() {
      if (lastSent == null) {
          return Messages.get("scheduled.not-scheduled");
      }
      return LocalDateTime.ofInstant(Instant.ofEpochMilli(lastSent), ZoneId.systemDefault())
              .format(DateTimeFormatter.ofPattern("d. M. yyyy HH:mm", Messages.locale()));
  }

  public String getId() {
      return id;
  }

  public String getTemplateName() {
      return templateName;
  }

  public List<String> getRecipients() {
      return recipients;
  }

  public String getAccountId() {
      return accountId;
  }

  public String getFromEmail() {
      return fromEmail;
  }

  public String getSubject() {
      return subject;
  }

  public String getBody() {
      return body;
  }

  public Recurrence getRecurrence() {
      return recurrence;
  }

  public String getTime() {
      return time;
  }

  public Integer getDay() {
      return day;
  }

  public Integer getMonth() {
      return month;
  }

  public Long getLastSent() {
      return lastSent;
  }

  public Long getNextRun() {
      return nextRun;
  }

  public boolean isEnabled() {
      return enabled;
  }

  public long getCreated() {
      return created;
  }

  public long getModified() {
      return modified;
  }

  /**
   * Each constant holds a message key, and toString looks it up on every call. A displayed label
   * therefore follows the current translation rather than the constant name.
   */
  public enum Recurrence {
      ONCE("scheduled.type.once"),
      DAILY("scheduled.type.daily"),
      WEEKLY("scheduled.type.weekly"),
      MONTHLY("scheduled.type.monthly"),
      YEARLY("scheduled.type.yearly");

      private final String label;

      Recurrence(String label) {
          this.label = label;
      }

      @Override
      public String toString() {
          return Messages.get(label);
      }
  }
}
