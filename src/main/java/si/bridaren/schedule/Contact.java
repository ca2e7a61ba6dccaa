/*
 * Holds one contact as an immutable record, with nested records for postal addresses, phone
 * numbers and yearly dates, and derives display strings from them with fallbacks. create() builds
 * a blank contact with a random UUID, the Europe/Ljubljana zone, empty lists and equal timestamps.
 * resolveDisplayName, fullName and initials treat null and blank names alike and fall back to the
 * first email. The type labels and the date text come from the Messages lookup and its locale. The
 * get-prefixed methods return the same components as the record accessors.
 */
package si.bridaren.schedule;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Kontakt.
 *<br>
 * Podpira več e-poštnih naslovov, telefonov, naslovov, spletnih strani,
 *<br>
 * pomembnih datumov (rojstni dan, obletnice), skupine (kategorije),
 *<br>
 * in poljuben notes. Identifikacija prek UUID.
 */
public record Contact(
    String id,
    String firstName,
    String lastName,
    String displayName,
    String nickname,
    List<String> emails,
    List<String> websites,
    List<Address> addresses,
    List<PhoneNumber> phones,
    String timeZone,
    List<ImportantDate> dates,
    List<String> notes,
    String company,
    String jobTitle,
    String department,
    String customField1,
    String customField2,
    String customField3,
    String customField4,
    String avatarPath,
    long createdAt,
    long updatedAt
){
    public static Contact create(){
        // The time is read once, so createdAt and updatedAt start out equal.
        final long now=System.currentTimeMillis();
        // The arguments follow the component order, so the four empty strings go to the names and
        // the later eight to company through avatarPath; the List.of() lists are unmodifiable.
        return new Contact(
                UUID.randomUUID().toString(),
                "","","","",
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                "Europe/Ljubljana",
                List.of(),
                List.of(),
                "","","","","",
                "","","",
                now,now
        );
    }

    /**
     *Prikazno ime. Če je displayName prazen, se sestavi iz firstName + lastName,
     *sicer se uporabi prvi e-poštni naslov.
     */
    public String resolveDisplayName(){
        // A whitespace-only displayName counts as missing and falls through to the names.
        if(displayName!=null&&!displayName.isBlank()) return displayName;
        // Null parts become empty, and strip removes the joining space when one side is missing:
        // "Ana" with null lastName gives "Ana", and two empty names give "", which fails the next
        // check.
        final String full=((firstName!=null?firstName:"")+" "+(lastName!=null?lastName:"")).strip();
        if(!full.isBlank()) return full;
        // The first email is used as is, without checking its form.
        if(emails!=null&&!emails.isEmpty()) return emails.get(0);
        return si.bridaren.messages.Messages.message("contact.unknown");
    }

    /**
     *Začetnici za avatar (npr. "AN" za Ana Novak).
     */
    public String initials(){
        // Only the first char is taken and uppercased with Locale.ROOT, so the default locale does
        // not change the result.
        String fn=firstName!=null&&!firstName.isBlank()?firstName.substring(0,1).toUpperCase(Locale.ROOT):"";
        String ln=lastName!=null&&!lastName.isBlank()?lastName.substring(0,1).toUpperCase(Locale.ROOT):"";
        // The fallbacks run only when both names are blank; with one name present the result is a
        // single letter, e.g. "A".
        if(fn.isEmpty()&&ln.isEmpty()){
            if(displayName!=null&&!displayName.isBlank()){
                // The value is stripped before the split on whitespace runs, so parts[0] is never
                // empty; "Ana Marija Novak" gives "A" and "N" and skips the middle word.
                final String[] parts=displayName.strip().split("\\s+");
                fn=parts[0].substring(0,1).toUpperCase(Locale.ROOT);
                if(parts.length>1) ln=parts[parts.length-1].substring(0,1).toUpperCase(Locale.ROOT);
            }else if(emails!=null&&!emails.isEmpty()){
                final String e=emails.get(0);
                // The email gives one letter, and only when '@' comes after the first char; "@x"
                // or a value without '@' gives nothing.
                if(e.indexOf('@')>0) fn=e.substring(0,1).toUpperCase(Locale.ROOT);
            }
        }
        // The result is "" when no name, display name or usable email exists.
        return fn+ln;
    }

    /**
     *Prvi e-poštni naslov ali prazen niz.
     */
    public String primaryEmail(){
        return emails!=null&&!emails.isEmpty()?emails.get(0):"";
    }

    /**
     *Ime in priimek v eni vrstici ("Ana Novak"), brez odvečnih presledkov na robovih.
     */
    public String fullName(){
        // The join is the same as in resolveDisplayName, but with no fallback, so two missing
        // names give "".
        return ((firstName!=null?firstName:"")+" "+(lastName!=null?lastName:"")).strip();
    }

    public String getId(){ return id; }
    public String getFirstName(){ return firstName; }
    public String getLastName(){ return lastName; }
    public String getDisplayName(){ return displayName; }
    public String getNickname(){ return nickname; }
    public List<String> getEmails(){ return emails; }
    public List<String> getWebsites(){ return websites; }
    public List<Address> getAddresses(){ return addresses; }
    public List<PhoneNumber> getPhones(){ return phones; }
    public String getTimeZone(){ return timeZone; }
    public List<ImportantDate> getDates(){ return dates; }
    public List<String> getNotes(){ return notes; }
    public String getCompany(){ return company; }
    public String getJobTitle(){ return jobTitle; }
    public String getDepartment(){ return department; }
    public String getCustomField1(){ return customField1; }
    public String getCustomField2(){ return customField2; }
    public String getCustomField3(){ return customField3; }
    public String getCustomField4(){ return customField4; }
    public String getAvatarPath(){ return avatarPath; }
    public long getCreatedAt(){ return createdAt; }
    public long getUpdatedAt(){ return updatedAt; }
    /**
     * The initials are recomputed on each call, not stored.
     */
    public String getInitials(){ return initials(); }

    /**Poštni naslov.*/
    public record Address(
            String street,
            String city,
            String postalCode,
            String country
    ){
        public String getStreet(){ return street; }
        public String getCity(){ return city; }
        public String getPostalCode(){ return postalCode; }
        public String getCountry(){ return country; }

        /**
         *Formatiran naslov v eni vrstici.
         */
        public String formatOneLine(){
            // Each separator is added only if text is already present, so missing parts leave no
            // leading separator; all four parts give "Slovenska 1, Ljubljana 1000, Slovenija".
            final StringBuilder sb=new StringBuilder();
            if(street!=null&&!street.isBlank()) sb.append(street);
            if(city!=null&&!city.isBlank()){
                if(!sb.isEmpty()) sb.append(", ");
                sb.append(city);
            }
            if(postalCode!=null&&!postalCode.isBlank()){
                // The postal code follows the city after a space; with no city it follows the
                // street, as in "Slovenska 1 1000".
                if(!sb.isEmpty()) sb.append(" ");
                sb.append(postalCode);
            }
            if(country!=null&&!country.isBlank()){
                if(!sb.isEmpty()) sb.append(", ");
                sb.append(country);
            }
            return sb.toString();
        }
    }

    /**Telefonska številka.*/
    public record PhoneNumber(
            String number,
            String type
    ){
        public String getType(){ return type; }
        public String getNumber(){ return number; }

        /**
         *Lokalizirana oznaka tipa.
         */
        public String localizedType(){
            // The type is lowercased with Locale.ROOT, so "Mobile" and "MOBILNI" both match;
            // English and Slovenian keys map to the same message.
            return switch(type==null?"":type.toLowerCase(java.util.Locale.ROOT)){
                case "mobile", "mobilni" -> si.bridaren.messages.Messages.message("contactdialog.phone.mobile");
                case "work", "službeni" -> si.bridaren.messages.Messages.message("contactdialog.phone.work");
                case "home", "domači" -> si.bridaren.messages.Messages.message("contactdialog.phone.home");
                case "fax", "faks" -> si.bridaren.messages.Messages.message("contactdialog.phone.fax");
                // An unmatched type is returned in its own case, an empty type gives "", and only
                // null gives the unknown message.
                default -> type!=null?type:si.bridaren.messages.Messages.message("contactdialog.unknown");
            };
        }
    }

    /**
     *Pomemben datum (rojstni dan, obletnica, itd.).
     */
    public record ImportantDate(
            String type,
            int month,
            int day
    ){
        public String getType(){ return type; }
        public int getMonth(){ return month; }
        public int getDay(){ return day; }

        /**
         *Lokalizirana oznaka tipa.
         */
        public String localizedType(){
            return switch(type==null?"":type.toLowerCase(java.util.Locale.ROOT)){
                case "birthday", "rojstni dan" -> si.bridaren.messages.Messages.message("contactdialog.date.birthday");
                case "anniversary", "obletnica" -> si.bridaren.messages.Messages.message("contactdialog.date.anniversary");
                // The fallback is the same as for phone types: the type as given, or the unknown
                // message for null.
                default -> type!=null?type:si.bridaren.messages.Messages.message("contactdialog.unknown");
            };
        }

        /**
         *Formatiran datum kot "d. MMMM" v trenutnem jeziku UI-ja (npr. 15. junij).
         *Leto ni znano, zato se uporabi 2000. Če mesec ali dan ni v veljavnem obsegu, vrne prazen niz.
         */
        public String formatDate(){
            // This checks the month range and the day against the length of that month in a leap year.
            if(month<1||month>12||day<1||day>java.time.Month.of(month).length(true)) return "";
            // The check above keeps LocalDate.of from throwing, and 2000 is a leap year, so month
            // 2 day 29 is accepted.
            final java.time.LocalDate d=java.time.LocalDate.of(2000,month,day);
            // MMMM prints the full month name in the locale from Messages, so the same date gives
            // different text when the UI language changes.
            return d.format(java.time.format.DateTimeFormatter.ofPattern(
                    "d. MMMM",si.bridaren.messages.Messages.locale()));
        }
    }
}
