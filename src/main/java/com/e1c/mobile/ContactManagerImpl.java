/*
 * Copies contact data in both directions between the Android contacts provider and a native
 * contact object that every method reaches through a long id. On the read path, getContactData
 * fetches the Data rows of one raw contact and hands each row to the RowHandler registered in
 * rowHandlerMap for its mime type. Each handler turns the provider's type code into a table index
 * with matchType and passes values to native setters. On the write path, addContact or
 * updateContact creates or clears the raw contact, and saveContact pulls values through native
 * getters, maps table indexes back to provider codes with getTypeOrDefault, and inserts every row
 * in one batch. The special labels "IPhone", "TypeUndefined" and the localized event and relation
 * words carry distinctions that the provider's type codes cannot hold, so reader and writer must
 * change together.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
class ContactManagerImpl {
    // Handles one row of the contacts data table of a given mime type.
    public interface RowHandler {
        /**
         * The cursor is already positioned on the row to read, and the handler must not move it,
         * because getContactData advances it afterwards. id is the native contact handle that
         * receives the values. Of the handlers shown, only the Photo handler uses rawContactId.
         */
        void handleRow(Cursor cursor, long id, long rawContactId);
    }

    // An account entry: account name and account type.
    public static class AccountEntry {
        public final String accountName;
        public final String accountType;

        public AccountEntry(String accountName, String accountType) {
            this.accountName = accountName;
            this.accountType = accountType;
        }

        /**
         * Static accessors used by getContactAccounts when it hands each entry to
         * InsertAccountToArray.
         */
        public static String getAccountName(AccountEntry accountEntry) {
            return accountEntry.accountName;
        }

        public static String getAccountType(AccountEntry accountEntry) {
            return accountEntry.accountType;
        }

        // Two account entries are equal when both name and type match.
        @Override
        public boolean equals(Object obj) {
            // This also returns false for null, because instanceof is false for null.
            if (!(obj instanceof AccountEntry)) {
                return false;
            }

            AccountEntry accountEntry = (AccountEntry) obj;
            // Objects.equals makes a null name or type equal only to another null, so raw contacts
            // that have no account all collapse into a single entry during deduplication.
            return Objects.equals(this.accountName, accountEntry.accountName) && Objects.equals(this.accountType, accountEntry.accountType);
        }
    }

    // Event labels in English and Russian, indexed by event type minus one
    public static final String[] englishWords = {"Anniversary", "Other"};
    /**
     * Index 1 in both arrays is the word that the relation reader compares against and the
     * relation writer uses as its catch-all label, so these literals must stay identical to the
     * ones in those methods.
     */
    public static final String[] russianWords = {
            "\u042e\u0431\u0438\u043b\u0435\u0439", "\u0414\u0440\u0443\u0433\u043e\u0439"
    };

    // Column names returned by getFieldName, by field index.
    public static final String[] queryColumns = {
            /*0*/ ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            /*1*/ ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            /*2*/ ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            /*3*/ ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            /*4*/ ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            /*5*/ ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
            /*6*/ ContactsContract.CommonDataKinds.Nickname.NAME,
            /*7*/ ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            /*8*/ ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            /*9*/ ContactsContract.CommonDataKinds.Organization.COMPANY,
            /*10*/ ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            /*11*/ ContactsContract.CommonDataKinds.Organization.TITLE,
            /*12*/ ContactsContract.CommonDataKinds.Note.NOTE,
            /*13*/ ContactsContract.CommonDataKinds.Phone.NUMBER,
            /*14*/ ContactsContract.CommonDataKinds.Email.DATA,
            /*15*/ ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            /*16*/ ContactsContract.CommonDataKinds.Im.DATA,
            /*17*/ ContactsContract.CommonDataKinds.Website.URL,
            /*18*/ ContactsContract.CommonDataKinds.Event.START_DATE,
            /*19*/ ContactsContract.CommonDataKinds.Relation.NAME,
            /*20*/ ContactsContract.Data.DATA1,
            /*21*/ ContactsContract.RawContacts.ACCOUNT_TYPE,
            /*22*/ ContactsContract.RawContacts.ACCOUNT_NAME,
            /*23*/ ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * Cached by getContentResolver on the first call and then shared by every query. It stays null
     * until App.sActivity has been read once.
     */
    public static ContentResolver contentResolver = null;

    /**
     * The position is the native type number, and the value is the provider code for that
     * position. Positions 0 and 5 both hold TYPE_CUSTOM and are told apart only by the labels
     * "TypeUndefined" and "IPhone". matchType starts its search at 1, so a stored TYPE_CUSTOM is
     * never matched by value.
     */
    public static final int[] phoneTypes = {
            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
    };

    /**
     * Position 0 is the custom slot. Native type 2, for example, maps to TYPE_HOME, and a stored
     * TYPE_HOME is read back as index 2.
     */
    public static final int[] emailTypes = {
            ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Email.TYPE_WORK,
            ContactsContract.CommonDataKinds.Email.TYPE_HOME,
            ContactsContract.CommonDataKinds.Email.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Email.TYPE_OTHER
    };

    /**
     * Position 0 is the custom slot, and positions 1 to 3 are work, home and other.
     */
    public static final int[] postalTypes = {
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
    };

    /**
     * The positions equal the Im.PROTOCOL_* codes 0 to 8, so a position is written directly as the
     * protocol code and read back as one. A name that is not in the list gives -1, which is also
     * the provider's PROTOCOL_CUSTOM code.
     */
    public static final String[] imProtocols = {"AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING"};

    /**
     * Position 0 is custom, followed by work, home and other, the same layout as postalTypes.
     */
    public static final int[] imTypes = {
            ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Im.TYPE_WORK,
            ContactsContract.CommonDataKinds.Im.TYPE_HOME,
            ContactsContract.CommonDataKinds.Im.TYPE_OTHER
    };

    /**
     * Position 0 is custom. Native type 3, for example, maps to TYPE_HOMEPAGE.
     */
    public static final int[] websiteTypes = {
            ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Website.TYPE_WORK,
            ContactsContract.CommonDataKinds.Website.TYPE_HOME,
            ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE,
            ContactsContract.CommonDataKinds.Website.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Website.TYPE_BLOG,
            ContactsContract.CommonDataKinds.Website.TYPE_PROFILE,
            ContactsContract.CommonDataKinds.Website.TYPE_FTP
    };

    /**
     * Fourteen entries fill indexes 0 to 13. The relation code uses index 14, one past the end, as
     * its "other" value, and getTypeOrDefault turns 14 back into type 0.
     */
    public static final int[] relationTypes = {
            ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM,
            ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_FATHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_PARENT,
            ContactsContract.CommonDataKinds.Relation.TYPE_SISTER,
            ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_CHILD,
            ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND,
            ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE,
            ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER,
            ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER,
            ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT,
            ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
            ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE
    };

    /**
     * Forms with a time come before forms without one. SimpleDateFormat.parse accepts a matching
     * prefix, so "yyyy-MM-dd" would also accept "2020-03-04 10:00:00" and drop the time. The
     * year-less "--MM-dd" forms are tried last.
     */
    public static final String[] datePatterns = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "--MM-dd HH:mm:ss",
            "--MM-dd"
    };

    /**
     * The map is keyed by Data.MIMETYPE value. It is declared as a raw HashMap, so getContactData
     * has to cast what get returns. It is filled once by the static block below.
     */
    public static final HashMap rowHandlerMap = new HashMap<String, RowHandler>();
    /**
     * Columns requested by getContactData. The static block builds them once, and every handler
     * reads its values by column name from this projection.
     */
    public static String[] projection = null;

    static {
        // Many of these constants are aliases of the same generic data columns. Phone.NUMBER,
        // Email.DATA, Note.NOTE, Nickname.NAME and Organization.COMPANY all name "data1", for
        // example. addUnique keeps one copy of each, and a lookup by any alias finds the same
        // index.
        ArrayList<String> columns = new ArrayList<>();
        addUnique(ContactsContract.Data.MIMETYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PREFIX, columns);
        addUnique(ContactsContract.CommonDataKinds.Nickname.NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.Organization.COMPANY, columns);
        addUnique(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, columns);
        addUnique(ContactsContract.CommonDataKinds.Organization.TITLE, columns);
        addUnique(ContactsContract.CommonDataKinds.Note.NOTE, columns);
        addUnique(ContactsContract.CommonDataKinds.Photo.PHOTO, columns);
        addUnique(ContactsContract.CommonDataKinds.Phone.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Phone.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Phone.NUMBER, columns);
        addUnique(ContactsContract.CommonDataKinds.Email.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Email.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Email.DATA, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.CITY, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.REGION, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.STREET, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Im.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Im.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Im.DATA, columns);
        addUnique(ContactsContract.CommonDataKinds.Im.PROTOCOL, columns);
        addUnique(ContactsContract.CommonDataKinds.Website.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Website.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Website.URL, columns);
        addUnique(ContactsContract.CommonDataKinds.Event.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Event.START_DATE, columns);
        addUnique(ContactsContract.CommonDataKinds.Event.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Relation.LABEL, columns);
        addUnique(ContactsContract.CommonDataKinds.Relation.TYPE, columns);
        addUnique(ContactsContract.CommonDataKinds.Relation.NAME, columns);
        addUnique(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID, columns);
        addUnique(ContactsContract.Contacts.PHOTO_ID, columns);
        projection = new String[columns.size()];
        // toArray fills the presized array in insertion order, with MIMETYPE first.
        projection = columns.toArray(projection);


        // Copies the eight structured-name parts to the native object. The last argument of each
        // setter is a column tag string that is passed through unchanged.
        rowHandlerMap.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                setFirstName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)), "StructuredName.GIVEN_NAME");
                setMiddleName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)), "StructuredName.MIDDLE_NAME");
                setLastName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)), "StructuredName.FAMILY_NAME");
                setPhoneticFirstName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)), "StructuredName.PHONETIC_GIVEN_NAME");
                setPhoneticMiddleName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)), "StructuredName.PHONETIC_MIDDLE_NAME");
                setPhoneticLastName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)), "StructuredName.PHONETIC_FAMILY_NAME");
                setSuffix(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)), "StructuredName.SUFFIX");
                setPrefix(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)), "StructuredName.PREFIX");
            }
        });

        // The nickname row carries a single value in Nickname.NAME.
        rowHandlerMap.put(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                setNickName(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)), "Nickname.NAME");
            }
        });

        // Company, department and title come from the same Organization row, so they are always
        // set together.
        rowHandlerMap.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                setOrganization(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)), "Organization.COMPANY");
                setDepartment(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)), "Organization.DEPARTMENT");
                setJobTitle(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)), "Organization.TITLE");
            }
        });

        // The note text comes from Note.NOTE.
        rowHandlerMap.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                setNote(id, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)), "Note.NOTE");
            }
        });

        // Ignores the thumbnail in the row's PHOTO column and loads the full display photo of the
        // raw contact instead. loadContactPhoto can return null, and that null is still passed to
        // setPhoto.
        rowHandlerMap.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                setPhoto(id, loadContactPhoto(rawContactId), "Phone.PHOTO");
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                // The label column matters only when the type is custom, where it holds the user
                // text or one of the markers "IPhone" or "TypeUndefined".
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                int typeInt = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // For example, a row with TYPE_MOBILE matches index 4, and a custom row labelled
                // "IPhone" gives 5. A custom row with any other label gives -1, and a provider
                // code missing from the table gives -111.
                int type = findType(typeInt, label, 0, getPhoneTypes());
                if (type != -1) {
                    if (type == -111) {
                        // Unknown type: store as "other" and pass the original type along
                        int customType = findType(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, label, 0, getPhoneTypes());
                        // For example, TYPE_PAGER is not in the table, so customType is 3 (the
                        // index of TYPE_OTHER) and TYPE_PAGER travels as the extra argument.
                        // buildPhoneOperation later restores it through GetElementTypeSpec.
                        addPhoneNumberWithType(id, customType, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER", typeInt);
                    } else {
                        addPhoneNumberByType(id, type, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                    }
                } else {
                    // A custom type with free text: the label itself is stored instead of an
                    // index.
                    addPhoneNumberByLabel(id, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                // Only -1 leads to the label branch. Every other result of findType goes to
                // addEmailByType as it is.
                int type = findType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)), label, 0, getEmailTypes());
                if (type != -1) {
                    addEmailByType(id, type, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), "Email.DATA");
                } else {
                    addEmailByLabel(id, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), "Email.DATA");
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                // No locale is given. Only the five fields that buildAddressOperation writes back
                // are filled, so the two methods stay symmetric.
                Address address = new Address(null);
                address.setLocality(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                address.setAdminArea(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                address.setPostalCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                address.setCountryName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                address.setThoroughfare(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));

                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                int type = findType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)), label, 0, getPostalTypes());
                if (type != -1) {
                    addAddressByType(id, type, address, "StructuredPostal.FORMATTED_ADDRESS");
                } else {
                    addAddressByLabel(id, label, address, "StructuredPostal.FORMATTED_ADDRESS");
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                String customProtocol;
                int protocol;
                // The protocol column holds text, and buildImOperation writes it with
                // String.valueOf, so it is parsed back into an int here.
                protocol = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL)));
                // -1 is PROTOCOL_CUSTOM, and in that case the protocol name is kept in
                // CUSTOM_PROTOCOL rather than implied by the code.
                if (protocol == -1) {
                    customProtocol = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                } else {
                    // The code doubles as the table position. For example, 3 gives "SKYPE".
                    customProtocol = getImProtocols()[protocol];
                }
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
                // Same type-to-index mapping as for phones, using imTypes.
                int type = findType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE)), label, 0, getImTypes());
                if (type != -1) {
                    addImByType(id, type, customProtocol, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)), "Im.DATA");
                } else {
                    addImByLabel(id, label, customProtocol, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)), "Im.DATA");
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                // Website rows use the same split: a table index when one is found, otherwise the
                // raw label.
                int type = findType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE)), label, 0, getWebsiteTypes());
                if (type != -1) {
                    addUrlByType(id, type, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)), "Website.URL");
                } else {
                    addUrlByLabel(id, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)), "Website.URL");
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                // parseEventDate returns null when no pattern fits, and the whole row is then
                // skipped.
                Date eventDate = parseEventDate(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
                if (eventDate != null) {
                    long ms = eventDate.getTime();
                    // The birthday has a dedicated native setter. Every other event type goes
                    // through addEventWithLabel.
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        setBirthday(id, ms, "Event.START_DATE");
                    } else {
                        // Type 0 is custom, so the stored label is used. For any other type the
                        // localized word is used: TYPE_ANNIVERSARY (1) gives index 0 and
                        // TYPE_OTHER (2) gives index 1, which addEventOperation maps back through
                        // getTypeByLabel.
                        String label = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == 0 ? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL)) : getEventLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)));
                        addEventWithLabel(id, label, ms, "Event.START_DATE");
                    }
                }
            }
        });

        rowHandlerMap.put(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, new RowHandler() {
            @Override
            public void handleRow(Cursor cursor, long id, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
                int type = findType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE)), label, 0, getRelationTypes());
                // Both a custom row (-1) and a provider code missing from relationTypes (-111)
                // take the label path.
                if (type == -1 || type == -111) {
                    // The label matches either language's catch-all word, so the relation is
                    // stored as index 14. On writing, getTypeOrDefault turns 14 into 0, and
                    // buildRelationOperation writes type 0 with the catch-all label again.
                    if (label.equalsIgnoreCase("\u0414\u0440\u0443\u0433\u043e\u0439") || label.equalsIgnoreCase("Other")) {
                        addRelationByType(id, 14, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                    } else {
                        addRelationByLabel(id, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                    }
                } else {
                    // A mapped type passes its index. For example, TYPE_MOTHER gives 1.
                    addRelationByType(id, type, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                }
            }
        });
    }

    /**
     * Getters that read from the native side. Per-contact getters take the contact id. Element
     * getters take a handle from one of the list getters below, such as GetPhoneNumbers.
     */
    private static native Address GetAddressElementValue(long element);

    private static native long[] GetAddresses(long id);

    /**
     * addBirthdayOperation treats Long.MIN_VALUE from this getter as "no birthday".
     */
    private static native long GetBirthday(long id);

    private static native String GetDepartment(long id);

    private static native String GetImElementImType(long element);

    private static native String GetImElementId(long element);

    private static native int GetImElementTypeInteger(long element);

    private static native String GetImElementTypeString(long element);

    /**
     * When true, the IM element's type is free text read with GetImElementTypeString. Otherwise it
     * is a table index read with GetImElementTypeInteger.
     */
    private static native boolean isImElementStringType(long element);

    private static native int GetElementTypeInteger(long element);

    /**
     * buildPhoneOperation treats -1 as "no specific provider type". Any other value is a provider
     * phone code that replaces TYPE_OTHER.
     */
    private static native int GetElementTypeSpec(long element);

    private static native String GetElementTypeString(long element);

    /**
     * Selects between the label path (GetElementTypeString) and the index path
     * (GetElementTypeInteger) in every build*Operation method.
     */
    private static native boolean isElementStringType(long element);

    private static native String GetElementValue(long element);

    /**
     * addEventOperation treats Long.MIN_VALUE as "no date".
     */
    private static native long GetEventElementValue(long element);

    private static native long[] GetEvents(long id);

    private static native String GetFirstName(long id);

    private static native String GetLastName(long id);

    private static native String GetMiddleName(long id);

    private static native String GetNickName(long id);

    private static native String GetNote(long id);

    private static native String GetOrganization(long id);

    private static native byte[] GetPhoto(long id);

    private static native String GetPhoneticFirstName(long id);

    private static native String GetPhoneticLastName(long id);

    private static native String GetPhoneticMiddleName(long id);

    private static native String GetPrefix(long id);

    private static native String GetJobTitle(long id);

    private static native long[] GetPhoneNumbers(long id);

    private static native long[] GetEmails(long id);

    private static native long[] GetIMs(long id);

    private static native long[] GetURLs(long id);

    private static native long[] GetRelations(long id);

    private static native String GetSuffix(long id);

    /**
     * Called by getLocalContactAccount with the fixed local account pair.
     */
    private static native void SetAccountData(long id, String accountName, String accountType);

    /**
     * Setters take the native contact id, a value and a column tag string. The lower-case wrappers
     * further down delegate to them.
     */
    private static native void SetBirthday(long id, long time, String name);

    private static native void SetDepartment(long id, String value, String name);

    private static native void SetFirstName(long id, String value, String name);

    private static native void SetJobTitle(long id, String value, String name);

    private static native void SetLastName(long id, String value, String name);

    private static native void SetMiddleName(long id, String value, String name);

    private static native void SetNickName(long id, String value, String name);

    private static native void SetNote(long id, String value, String name);

    private static native void SetOrganization(long id, String value, String name);

    private static native void SetPhoneticFirstName(long id, String value, String name);

    private static native void SetPhoneticLastName(long id, String value, String name);

    private static native void SetPhoneticMiddleName(long id, String value, String name);

    private static native void SetPhoto(long id, byte[] data, String name);

    private static native void SetPrefix(long id, String value, String name);

    private static native void SetSuffix(long id, String value, String name);

    /**
     * Receives the account name and type of one raw contact from getContactAccount.
     */
    private static native void SetContactAccount(long id, String accountName, String accountType);

    @Keep
    public static void getContactAccount(long id, long rawContactId) {
        // Looks up the raw contact by its _id, passed as a bound argument.
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, "_id=?", new String[]{String.valueOf(rawContactId)}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                // Nothing is set when no raw contact has this id.
                SetContactAccount(id, query.getString(query.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)), query.getString(query.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
            }
            query.close();
        }
    }

    @Keep
    public static boolean getContactData(long id, long rawContactId) {
        boolean found = false;
        // This is the same mime type list that updateContact deletes, so a save followed by a read
        // covers the same rows. Sorting by mime type groups the rows of each kind together.
        Cursor query = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, "raw_contact_id=? AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "')", new String[]{String.valueOf(rawContactId)}, ContactsContract.Data.MIMETYPE + " ASC");
        if (query != null) {
            if (query.moveToFirst()) {
                // The mime type column index is fetched once and reused for every row.
                int columnIndex = query.getColumnIndex(ContactsContract.Data.MIMETYPE);
                do {
                    // A row whose mime type has no entry in the map yields null and is skipped.
                    RowHandler handler = (RowHandler) rowHandlerMap.get(query.getString(columnIndex));
                    if (handler != null) {
                        handler.handleRow(query, id, rawContactId);
                    }
                } while (query.moveToNext());
                found = true;
            }
            query.close();
        }
        return found;
    }

    @Keep
    public static long addContact(long id, String accountName, String accountType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        contentValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        // Disabling aggregation stops the provider from merging this raw contact with other raw
        // contacts into a shared contact.
        contentValues.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

        Uri uri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
        assert uri != null;

        // The provider returns a URI that ends in the new row id, which is then used as
        // raw_contact_id by every data insert.
        long rawContactId = ContentUris.parseId(uri);
        // The data rows are inserted only now, because each one references the raw contact id that
        // was just created.
        saveContact(id, rawContactId);
        return rawContactId;
    }

    @Keep
    public static void updateContact(long id, long rawContactId) {
        // Checks first that the raw contact exists. If it does not, nothing is deleted or written.
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, "_id=?", new String[]{String.valueOf(rawContactId)}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // Removes only rows of the twelve mime types this class writes. Rows of any other
                // mime type, such as group memberships, remain attached to the raw contact.
                operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "')", new String[]{String.valueOf(rawContactId)}).build());
                try {
                    // A failed delete is only logged, and saveContact still runs after it.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                } catch (Exception e) {
                    Utils.logDebug("ContactManagerImpl.updateContact() error = " + e.getMessage());
                }
                // The cursor is closed on both branches. Here it is closed before the batch in
                // saveContact is built.
                query.close();
                saveContact(id, rawContactId);
            } else {
                query.close();
            }
        }
    }

    @Keep
    public static void deleteContact(long rawContactId) {
        // Deletes the raw contact by _id. Its data rows are not touched separately here.
        getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[]{String.valueOf(rawContactId)});
    }

    @Keep
    public static int getContactsCount() {
        // deleted='0' leaves out raw contacts that the provider still keeps with their deleted
        // flag set.
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, "deleted='0'", null, null);
        int count = 0;
        if (query != null) {
            count = query.getCount();
            query.close();
        }
        return count;
    }

    @Keep
    public static void getContactAccounts(long id) {
        AccountEntry accountEntry;
        AccountEntry cursorEntry;
        ArrayList<AccountEntry> entries = new ArrayList<>();
        // Reads one entry per raw contact with no filter, so the same account repeats many times
        // before deduplication.
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
        if (query != null) {
            if (query.moveToFirst()) {
                do {
                    cursorEntry = new AccountEntry(query.getString(query.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)), query.getString(query.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
                    entries.add(cursorEntry);
                } while (query.moveToNext());
            }
            query.close();
        }

        // Adds the accounts registered on the device, which requires App.sActivity to be set.
        Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
        for (Account account : accounts) {
            accountEntry = new AccountEntry(account.name, account.type);
            entries.add(accountEntry);
        }

        // The local pseudo-account is always appended, so the result is never empty.
        accountEntry = new AccountEntry("localNameAccount", "localTypeAccount");
        entries.add(accountEntry);
        ArrayList<AccountEntry> uniqueEntries = new ArrayList<>();
        // List.contains uses AccountEntry.equals, so the first occurrence of each name and type
        // pair is kept, along with its position.
        for (AccountEntry next : entries) {
            if (!uniqueEntries.contains(next)) {
                uniqueEntries.add(next);
            }
        }

        for (int i = 0; i < uniqueEntries.size(); i++) {
            AccountEntry entry = uniqueEntries.get(i);
            // i is the position in the deduplicated list, counting from 0 without gaps.
            InsertAccountToArray(id, i, AccountEntry.getAccountName(entry), AccountEntry.getAccountType(entry));
        }
    }

    @Keep
    public static void getLocalContactAccount(long id) {
        // This is the same pair that getContactAccounts appends, so it is also what the native
        // side sees as the local account there.
        SetAccountData(id, "localNameAccount", "localTypeAccount");
    }

    private static native void InsertAccountToArray(long id, int index, String accountName, String accountType);

    @Keep
    public static String getFieldName(int i) {
        // An index outside 0 to 23 falls back to index 0. For example, getFieldName(24) and
        // getFieldName(-1) both return the given-name column.
        return i >= 0 && i < queryColumns.length ? queryColumns[i] : queryColumns[0];
    }

    // Returns raw contact ids matching the first selection and not matching the second one.
    @Keep
    public static long[] doFindQuery(String selection, String excludeSelection) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            Cursor query = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, selection, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    int columnIndex = query.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    do {
                        long rawContactId = query.getLong(columnIndex);
                        // Keeps the first occurrence of each id and preserves the order of the
                        // query.
                        if (!ids.contains(rawContactId)) {
                            ids.add(rawContactId);
                        }
                    } while (query.moveToNext());
                }
                query.close();
            }
            // A null or empty exclusion skips the second query entirely.
            if (excludeSelection != null && !excludeSelection.isEmpty()) {
                query = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, excludeSelection, null, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        int columnIndex = query.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                        do {
                            // Passing a Long selects remove(Object), so the id is removed by value
                            // rather than used as a list index. Only one copy needs removing,
                            // because the ids are already distinct.
                            ids.remove(Long.valueOf(query.getLong(columnIndex)));
                        } while (query.moveToNext());
                    }
                    query.close();
                }
            }

            // Unboxes the list into the primitive array that is returned.
            long[] result = new long[ids.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ids.get(i);
            }
            return result;
        } catch (Exception e) {
            Utils.logDebug("ContactManagerImpl.doFindQuery() error = " + e.getMessage());
            // Any failure gives null, which differs from the empty array returned when nothing
            // matches.
            return null;
        }
    }

    /**
     * Builds every insert for the raw contact from the native values and applies them in one
     * batch. It expects the raw contact to exist and to have no rows of these mime types yet.
     */
    public static void saveContact(long id, long rawContactId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The name, organization, nickname and note rows are always added, even when every native
        // value is null.
        operations.add(buildNameOperation(id, rawContactId));
        operations.add(buildOrganizationOperation(id, rawContactId));
        operations.add(buildNicknameOperation(id, rawContactId));
        operations.add(buildNoteOperation(id, rawContactId));
        // Photo and birthday rows are added only when the native side has a value.
        addPhotoOperation(operations, id, rawContactId);
        addBirthdayOperation(operations, id, rawContactId);

        long[] phoneNumbers = GetPhoneNumbers(id);
        // Each long is an element handle that the build method reads through the element getters.
        for (long element : phoneNumbers) {
            operations.add(buildPhoneOperation(element, rawContactId));
        }
        long[] emails = GetEmails(id);
        for (long element : emails) {
            operations.add(buildEmailOperation(element, rawContactId));
        }
        long[] addresses = GetAddresses(id);
        for (long element : addresses) {
            operations.add(buildAddressOperation(element, rawContactId));
        }
        long[] ims = GetIMs(id);
        for (long element : ims) {
            operations.add(buildImOperation(element, rawContactId));
        }
        long[] urls = GetURLs(id);
        for (long element : urls) {
            operations.add(buildUrlOperation(element, rawContactId));
        }
        long[] relations = GetRelations(id);
        for (long element : relations) {
            operations.add(buildRelationOperation(element, rawContactId));
        }
        long[] events = GetEvents(id);
        for (long element : events) {
            addEventOperation(operations, element, rawContactId);
        }

        try {
            // A batch failure is only logged. The caller gets no error.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            Utils.logDebug("ContactManagerImpl.SaveContactData() error = " + e.getMessage());
        }
    }

    public static ContentProviderOperation.Builder newDataBuilder(long rawContactId) {
        // Every data insert starts from this builder: the Data table with raw_contact_id already
        // set.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
    }

    public static ContentProviderOperation buildNameOperation(long id, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // Eight name parts are written into one StructuredName row. A null value from a getter is
        // stored as null.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, GetFirstName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, GetMiddleName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, GetLastName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, GetSuffix(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, GetPrefix(id));
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildOrganizationOperation(long id, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        // Company, department and title share one Organization row.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, GetOrganization(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, GetDepartment(id));
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, GetJobTitle(id));
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildNicknameOperation(long id, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        // The nickname row holds the single Nickname.NAME value.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, GetNickName(id));
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildNoteOperation(long id, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        // The note row holds the single Note.NOTE value.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, GetNote(id));
        return newDataBuilder.build();
    }

    public static void addPhotoOperation(ArrayList<ContentProviderOperation> operations, long id, long rawContactId) {
        // A null photo adds no row. Otherwise the bytes are stored in Photo.PHOTO.
        byte[] photo = GetPhoto(id);

        if (photo != null) {
            ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
            newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            operations.add(newDataBuilder.build());
        }
    }

    public static Date parseDateWithPattern(String text, SimpleDateFormat simpleDateFormat, String pattern) {
        // The same formatter is reused for each pattern. applyPattern replaces the pattern but
        // keeps the time zone the caller set.
        try {
            simpleDateFormat.applyPattern(pattern);
            return simpleDateFormat.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // Tries the known patterns in order, then the short date format of the locale.
    public static Date parseDate(String text) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        int i = 0;
        // UTC makes the parsed milliseconds independent of the device time zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        // Stops at the first pattern that parses, or after the last one. Example: "--03-15" fails
        // the three earlier patterns and parses with "--MM-dd".
        do {
            date = parseDateWithPattern(text, simpleDateFormat, datePatterns[i]);
            i++;
            if (i >= datePatterns.length) break;
        } while (date == null);
        if (date == null) {
            // The locale's short date format is a last resort. A failure there leaves date null.
            SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = dateFormat.parse(text);
            } catch (ParseException ignore) {}
        }
        return date;
    }

    public static void addBirthdayOperation(ArrayList<ContentProviderOperation> operations, long id, long rawContactId) {
        long birthday = GetBirthday(id);
        // Long.MIN_VALUE means no birthday, and no Event row is added.
        if (birthday == Long.MIN_VALUE) {
            return;
        }

        Date date = new Date(birthday);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A year of 1600 marks a date without a year, so the date is written in the year-less
        // form, for example "--03-15". Any other year gives "yyyy-MM-dd".
        String datePattern = calendar.get(Calendar.YEAR) == 1600 ? "--MM-dd" : "yyyy-MM-dd";
        if (simpleDateFormat.format(calendar.getTime()).equalsIgnoreCase("00:00:00")) {
            datePattern += " HH:mm:ss";
        }
        simpleDateFormat.applyPattern(datePattern);

        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, simpleDateFormat.format(date));
        // The row type is TYPE_BIRTHDAY, which the Event handler checks to route the date back to
        // setBirthday.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        operations.add(newDataBuilder.build());
    }

    public static ContentProviderOperation buildPhoneOperation(long element, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, GetElementValue(element));
        // A free-text type is stored as type 0 (custom) with the text as its label.
        if (isElementStringType(element)) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, GetElementTypeString(element));
        } else {
            int typeSpec = GetElementTypeSpec(element);
            int typeInt = GetElementTypeInteger(element);
            // Maps the native index to a provider code. For example, 4 gives TYPE_MOBILE, and an
            // index outside 0 to 10 gives 0 (custom).
            int type = getTypeOrDefault(typeInt, 0, phoneTypes);
            // A specific type, when given, replaces the generic "other" type
            if (typeSpec != -1 && type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
                type = typeSpec;
            }
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            // Indexes 5 and 0 both map to TYPE_CUSTOM, so the labels "IPhone" and "TypeUndefined"
            // keep them distinct. matchType turns those labels back into 5 and 0.
            if (typeInt == 5) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "IPhone");
            } else if (typeInt == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "TypeUndefined");
            }
        }
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildEmailOperation(long element, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, GetElementValue(element));
        if (isElementStringType(element)) {
            // A free-text type becomes custom type 0 with the text as its label.
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, GetElementTypeString(element));
        } else {
            int type = GetElementTypeInteger(element);
            // An index outside 0 to 4 falls back to custom type 0.
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, getTypeOrDefault(type, 0, emailTypes));
            // Native index 0 is marked with "TypeUndefined" so that matchType can return 0 for it
            // when the row is read back.
            if (type == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, "TypeUndefined");
            }
        }
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildAddressOperation(long element, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        // The five Address fields copied below are the same five that the StructuredPostal handler
        // fills on reading.
        Address address = GetAddressElementValue(element);

        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getLocality());
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getAdminArea());
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountryName());
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getThoroughfare());

        if (isElementStringType(element)) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, GetElementTypeString(element));
        } else {
            int type = GetElementTypeInteger(element);
            // Same mapping as for email, using postalTypes, and "TypeUndefined" again marks native
            // index 0.
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, getTypeOrDefault(type, 0, postalTypes));
            if (type == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "TypeUndefined");
            }
        }

        return newDataBuilder.build();
    }

    public static int indexOfImProtocol(String imProtocol) {
        // The comparison ignores case, so "skype" gives 3. A name that is not in the list gives
        // -1.
        for (int i = 0; i < imProtocols.length; i++) {
            if (imProtocols[i].equalsIgnoreCase(imProtocol)) return i;
        }
        return -1;
    }

    public static ContentProviderOperation buildImOperation(long element, long rawContactId) {
        String imType = GetImElementImType(element);
        int protocol = indexOfImProtocol(imType);

        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.DATA, GetImElementId(element));
        // The protocol is written as text and read back with Integer.parseInt in the Im handler.
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, String.valueOf(protocol));
        if (protocol == -1) {
            // An unknown name is kept as CUSTOM_PROTOCOL, next to protocol -1.
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, imType);
        }

        // The same label or index split as the other element types, using the IM-specific getters.
        if (isImElementStringType(element)) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, GetImElementTypeString(element));
        } else {
            int type = GetImElementTypeInteger(element);
            // An index outside 0 to 3 falls back to custom type 0.
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, getTypeOrDefault(type, 0, imTypes));
            if (type == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, "TypeUndefined");
            }
        }

        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildUrlOperation(long element, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Website.URL, GetElementValue(element));
        if (isElementStringType(element)) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, GetElementTypeString(element));
        } else {
            int type = GetElementTypeInteger(element);
            // An index outside 0 to 7 falls back to custom type 0, and native index 0 gets
            // "TypeUndefined".
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, getTypeOrDefault(type, 0, websiteTypes));
            if (type == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, "TypeUndefined");
            }
        }
        return newDataBuilder.build();
    }

    public static ContentProviderOperation buildRelationOperation(long element, long rawContactId) {
        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.NAME, GetElementValue(element));

        if (isElementStringType(element)) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 0);
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, GetElementTypeString(element));
        } else {
            // Index 0, or any index outside 0 to 13 such as the 14 that the reader uses for
            // "other", gives type 0.
            int type = getTypeOrDefault(GetElementTypeInteger(element), 0, relationTypes);
            if (type == 0) {
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 0);
                // Type 0 is written with the catch-all word of the current locale, which the
                // Relation handler recognizes in either language and turns into index 14.
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, isRussianLocale() ? "\u0414\u0440\u0443\u0433\u043e\u0439" : "Other");
            } else {
                // A mapped index writes its provider code. For example, index 1 writes
                // TYPE_MOTHER.
                newDataBuilder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type);
            }
        }
        return newDataBuilder.build();
    }

    public static void addEventOperation(ArrayList<ContentProviderOperation> operations, long element, long rawContactId) {
        long eventTime = GetEventElementValue(element);
        // Long.MIN_VALUE means the event has no date, and no row is added.
        if (eventTime == Long.MIN_VALUE) {
            return;
        }

        Date date = new Date(eventTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // An empty date (0001-01-01 00:00:00) is not saved
        if (calendar.get(Calendar.YEAR) == 1 && calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar.DAY_OF_MONTH) == 1 && calendar.get(Calendar.HOUR) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0) {
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Years up to 1600 are treated as missing and written year-less. Later years keep the full
        // "yyyy-MM-dd".
        String datePattern = calendar.get(Calendar.YEAR) <= 1600 ? "--MM-dd" : "yyyy-MM-dd";
        if (simpleDateFormat.format(calendar.getTime()).equalsIgnoreCase("00:00:00")) {
            datePattern += " HH:mm:ss";
        }
        simpleDateFormat.applyPattern(datePattern);

        ContentProviderOperation.Builder newDataBuilder = newDataBuilder(rawContactId);
        newDataBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, simpleDateFormat.format(date));

        String typeName = GetElementTypeString(element);
        // Matches the event's label against the current locale's words only. "Anniversary" gives 1
        // (TYPE_ANNIVERSARY), "Other" gives 2 (TYPE_OTHER), and anything else gives 0.
        int typeByLabel = getTypeByLabel(typeName);
        newDataBuilder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, typeByLabel);
        // Type 0 is custom, so the original label text is kept, and the Event handler reads it
        // back as the label.
        if (typeByLabel == 0) {
            newDataBuilder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, typeName);
        }
        operations.add(newDataBuilder.build());
    }

    // Returns the index of the type in the map, -111 for a type missing from the map,
    // and -1 for a custom type with its own label.
    public static int matchType(int typeInt, String label, int defaultType, int[] typeMap) {
        // A non-custom code is searched from index 1, skipping the custom slot at 0. For example,
        // TYPE_MOBILE in phoneTypes returns 4.
        if (typeInt != defaultType) {
            for (int i = 1; i < typeMap.length; i++) {
                int typeMapValue = typeMap[i];
                if (typeInt == typeMapValue) {
                    return i;
                }
            }
            return -111;
        }
        // A custom code is resolved by label: "IPhone" gives 5 for phones only, "TypeUndefined"
        // gives 0, and any other label, including null, gives -1.
        return typeMap == phoneTypes && "IPhone".equals(label) ?
               5 :
               "TypeUndefined".equals(label) ?
               0 :
               -1;
    }

    public static int getTypeOrDefault(int type, int defaultType, int[] typeMap) {
        // This is the reverse of matchType. For example, getTypeOrDefault(4, 0, phoneTypes)
        // returns TYPE_MOBILE, while a negative index or one at least the table length returns
        // defaultType.
        return (type >= 0) && (type < typeMap.length) ? typeMap[type] : defaultType;
    }

    public static void addUnique(String column, ArrayList<String> columns) {
        // Aliases of the same column are added once, so the projection does not repeat a column
        // name.
        if (!columns.contains(column)) {
            columns.add(column);
        }
    }

    public static ContentResolver getContentResolver() {
        // Lazily takes the resolver of App.sActivity, which must be set before the first query.
        if (contentResolver == null) {
            contentResolver = App.sActivity.getContentResolver();
        }

        return contentResolver;
    }

    public static byte[] loadContactPhoto(long rawContactId) {
        // Builds the display photo URI under the raw contact.
        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        FileInputStream fileInputStream = null;
        try {
            byte[] photo;
            // try-with-resources closes the descriptor. The finally block also closes the stream
            // created from it.
            try (AssetFileDescriptor descriptor = App.sActivity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                assert descriptor != null;
                fileInputStream = descriptor.createInputStream();
                // The buffer is sized to the length the descriptor reports, and it is filled by
                // one read.
                photo = new byte[(int) descriptor.getLength()];
                fileInputStream.read(photo);
            }
            return photo;
        } catch (IOException ignore) {
            // An I/O failure returns null, which the Photo handler still passes to setPhoto.
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignore) {}
            }
        }
    }

    public static boolean isRussianLocale() {
        // Compares only the language code, so any Russian-language locale selects the Russian word
        // list.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
    }

    public static String getLabelByType(int type) {
        // Converts a provider event type to a word: 1 gives index 0 and 2 gives index 1. The type
        // must be 1 or 2, or the array index falls outside the two-word lists.
        return (isRussianLocale() ? russianWords : englishWords)[type - 1];
    }

    public static int getTypeByLabel(String label) {
        String[] words = isRussianLocale() ? russianWords : englishWords;
        for (int i = 0; i < words.length; i++) {
            // The comparison ignores case. A null label matches nothing and gives 0.
            if (words[i].equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static void setFirstName(long id, String value, String name) {
        // Like the other lower-case setters below, this passes its arguments unchanged to the
        // native method of the same name. The row handlers call these wrappers.
        SetFirstName(id, value, name);
    }

    public static void setMiddleName(long id, String value, String name) {
        SetMiddleName(id, value, name);
    }

    public static void setLastName(long id, String value, String name) {
        SetLastName(id, value, name);
    }

    public static void setPhoneticFirstName(long id, String value, String name) {
        SetPhoneticFirstName(id, value, name);
    }

    public static void setPhoneticMiddleName(long id, String value, String name) {
        SetPhoneticMiddleName(id, value, name);
    }

    public static void setPhoneticLastName(long id, String value, String name) {
        SetPhoneticLastName(id, value, name);
    }

    public static void setSuffix(long id, String value, String name) {
        SetSuffix(id, value, name);
    }

    public static void setPrefix(long id, String value, String name) {
        SetPrefix(id, value, name);
    }

    public static void setNickName(long id, String value, String name) {
        SetNickName(id, value, name);
    }

    public static void setOrganization(long id, String value, String name) {
        SetOrganization(id, value, name);
    }

    public static void setDepartment(long id, String value, String name) {
        SetDepartment(id, value, name);
    }

    public static void setJobTitle(long id, String value, String name) {
        SetJobTitle(id, value, name);
    }

    public static void setNote(long id, String value, String name) {
        SetNote(id, value, name);
    }

    public static void setPhoto(long id, byte[] data, String name) {
        // The photo bytes, possibly null, go to the native side unchanged.
        SetPhoto(id, data, name);
    }

    public static int[] getPhoneTypes() {
        return phoneTypes;
    }

    public static int findType(int typeInt, String label, int defaultType, int[] typeMap) {
        // A pass-through to matchType, used by every row handler that maps types.
        return matchType(typeInt, label, defaultType, typeMap);
    }

    public static void addPhoneNumberWithType(long id, int type, String value, String name, int typeInt) {
        // type is the table index of TYPE_OTHER, and typeInt is the provider code that was missing
        // from the table.
        AddPhoneNumberSpec(id, type, value, name, typeInt);
    }

    public static void addPhoneNumberByType(long id, int type, String value, String name) {
        // Here type is a phoneTypes index such as 4 or 5, not a provider code.
        AddPhoneNumberI(id, type, value, name);
    }

    public static void addPhoneNumberByLabel(long id, String label, String value, String name) {
        // The label is stored as text, for a custom type that has its own label.
        AddPhoneNumberS(id, label, value, name);
    }

    public static int[] getEmailTypes() {
        return emailTypes;
    }

    public static void addEmailByType(long id, int typeInt, String value, String name) {
        // The index and label variants for email, address, IM, website and relation below follow
        // the same split as the phone wrappers.
        AddEmailI(id, typeInt, value, name);
    }

    public static void addEmailByLabel(long id, String label, String value, String name) {
        AddEmailS(id, label, value, name);
    }

    public static int[] getPostalTypes() {
        return postalTypes;
    }

    public static void addAddressByType(long id, int typeInt, Address address, String name) {
        AddAddressI(id, typeInt, address, name);
    }

    public static void addAddressByLabel(long id, String label, Address address, String name) {
        AddAddressS(id, label, address, name);
    }

    public static String[] getImProtocols() {
        return imProtocols;
    }

    public static int[] getImTypes() {
        return imTypes;
    }

    public static void addImByType(long id, int typeInt, String protocol, String value, String name) {
        AddIMI(id, typeInt, protocol, value, name);
    }

    public static void addImByLabel(long id, String label, String protocol, String value, String name) {
        AddIMS(id, label, protocol, value, name);
    }

    public static int[] getWebsiteTypes() {
        return websiteTypes;
    }

    public static void addUrlByType(long id, int typeInt, String value, String name) {
        AddURLI(id, typeInt, value, name);
    }

    public static void addUrlByLabel(long id, String label, String value, String name) {
        AddURLS(id, label, value, name);
    }

    public static Date parseEventDate(String text) {
        // Event dates go through the general parseDate, with its pattern order and locale
        // fallback.
        return parseDate(text);
    }

    public static void setBirthday(long id, long timestamp, String name) {
        // The timestamp is in UTC milliseconds, as produced by parseDate.
        SetBirthday(id, timestamp, name);
    }

    public static String getEventLabel(int typeInt) {
        // Only types 1 and 2 are valid here, because birthday and custom rows are handled before
        // this is called.
        return getLabelByType(typeInt);
    }

    public static void addEventWithLabel(long id, String label, long millis, String name) {
        // The label is either the stored custom text or a localized word from getEventLabel.
        AddEvent(id, label, millis, name);
    }

    public static int[] getRelationTypes() {
        return relationTypes;
    }

    public static void addRelationByType(long id, int typeInt, String value, String name) {
        // This is also called with 14, the "other" index that lies past the end of relationTypes.
        AddRelationI(id, typeInt, value, name);
    }

    public static void addRelationByLabel(long id, String label, String value, String name) {
        AddRelationS(id, label, value, name);
    }

    /// Native methods

    private static native void AddAddressI(long id, int type, Address address, String name);

    private static native void AddAddressS(long id, String label, Address address, String name);

    private static native void AddEmailI(long id, int type, String value, String name);

    private static native void AddEmailS(long id, String label, String value, String name);

    private static native void AddEvent(long id, String label, long time, String name);

    private static native void AddIMI(long id, int type, String protocol, String value, String name);

    private static native void AddIMS(long id, String label, String protocol, String value, String name);

    private static native void AddPhoneNumberI(long id, int type, String value, String name);

    private static native void AddPhoneNumberS(long id, String label, String value, String name);

    /**
     * typeSpec is the provider phone code that had no table entry, which buildPhoneOperation later
     * reads back through GetElementTypeSpec.
     */
    private static native void AddPhoneNumberSpec(long id, int type, String value, String name, int typeSpec);

    private static native void AddRelationI(long id, int type, String value, String name);

    private static native void AddRelationS(long id, String label, String value, String name);

    private static native void AddURLI(long id, int type, String value, String name);

    private static native void AddURLS(long id, String label, String value, String name);
}
