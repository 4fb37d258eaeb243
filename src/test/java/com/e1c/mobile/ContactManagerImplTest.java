/*
 * Round-trips contacts between engine objects and the contacts provider installed by
 * Providers.install. A contact is filled through its handle with the set and add calls, as the
 * engine does. addContact writes it as a raw contact and returns that raw contact's id.
 * getContactData then reads the raw contact into a fresh engine object. Separate tests cover
 * update in place, update of an unknown id, selection queries with count and delete, and account
 * listing.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Address;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import engine.EngineLog;
import engine.EngineObject;
import engine.Handles;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerImplTest {
    /**
     * One day in milliseconds, computed as long because of the 1000L factor. BIRTHDAY is 7000 days
     * (604,800,000,000 ms) and WEDDING is 15000 days, both whole days, and both are compared
     * exactly after the round trip.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long BIRTHDAY = 7000 * DAY;
    private static final long WEDDING = 15000 * DAY;
    /**
     * Arbitrary bytes, only compared byte for byte after being stored as the photo.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void setUp() {
        Providers.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        // Drops any content resolver kept in the static field from an earlier test before each
        // test runs.
        ContactManagerImpl.contentResolver = null;
        EngineLog.clear();
    }

    /** No half-made App is left behind for a later test's launch. */
    @After
    public void tearDown() {
        App.sActivity = null;
        ContactManagerImpl.contentResolver = null;
    }

    /** The engine's contact, filled as the engine fills it. */
    private static long engineContact(String firstName, String lastName, String phone) {
        long id = Handles.put(new EngineObject());
        ContactManagerImpl.setFirstName(id, firstName, "");
        ContactManagerImpl.setLastName(id, lastName, "");
        // Type 4 is what the first test expects back as TypeInteger for this first phone.
        ContactManagerImpl.addPhoneNumberByType(id, 4, phone, "");
        return id;
    }

    /**
     * The assertion fails the test right here when the raw contact is not found, instead of
     * handing back an empty object.
     */
    private static EngineObject read(long rawContactId) {
        long id = Handles.put(new EngineObject());
        assertTrue(ContactManagerImpl.getContactData(id, rawContactId));
        return EngineObject.of(id);
    }

    @Test
    public void addedContactReadsBackFieldByField() {
        long id = engineContact("Ann", "Lee", "+7 900 1");
        ContactManagerImpl.setMiddleName(id, "May", "");
        ContactManagerImpl.setPrefix(id, "Dr", "");
        ContactManagerImpl.setNickName(id, "Annie", "");
        ContactManagerImpl.setOrganization(id, "Acme", "");
        ContactManagerImpl.setDepartment(id, "Lab", "");
        ContactManagerImpl.setJobTitle(id, "Chemist", "");
        ContactManagerImpl.setNote(id, "met at a fair", "");
        ContactManagerImpl.setPhoto(id, PHOTO, "");
        ContactManagerImpl.setBirthday(id, BIRTHDAY, "");
        ContactManagerImpl.addPhoneNumberByLabel(id, "Boat", "+7 900 2", "");
        ContactManagerImpl.addPhoneNumberByType(id, 5, "+7 900 3", "");
        // This phone carries both the engine type 3 and the platform's own pager type; they read
        // back separately as TypeInteger and TypeSpec.
        ContactManagerImpl.addPhoneNumberWithType(id, 3, "+7 900 4", "", Phone.TYPE_PAGER);
        ContactManagerImpl.addEmailByType(id, 3, "ann@example.org", "");
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        address.setThoroughfare("Elm St 1");
        address.setPostalCode("12345");
        ContactManagerImpl.addAddressByType(id, 2, address, "");
        ContactManagerImpl.addImByType(id, 1, "SKYPE", "ann.lee", "");
        ContactManagerImpl.addImByLabel(id, "Chat", "Matrix", "@ann:example.org", "");
        ContactManagerImpl.addUrlByType(id, 3, "https://ann.example.org", "");
        ContactManagerImpl.addRelationByType(id, 7, "Bob", "");
        // An untyped relation (type 0) reads back with TypeInteger 14, as asserted below.
        ContactManagerImpl.addRelationByType(id, 0, "Carl", "");
        ContactManagerImpl.addEventWithLabel(id, "Anniversary", WEDDING, "");

        // The account name and type passed here are what getContactAccount reports at the end of
        // the test.
        long rawContactId = ContactManagerImpl.addContact(id, "ann@example.org", "com.example");
        EngineObject contact = read(rawContactId);

        assertEquals("Ann", contact.string("FirstName"));
        assertEquals("May", contact.string("MiddleName"));
        assertEquals("Lee", contact.string("LastName"));
        assertEquals("Dr", contact.string("Prefix"));
        assertEquals("Annie", contact.string("NickName"));
        assertEquals("Acme", contact.string("Organization"));
        assertEquals("Lab", contact.string("Department"));
        assertEquals("Chemist", contact.string("JobTitle"));
        assertEquals("met at a fair", contact.string("Note"));
        assertArrayEquals(PHOTO, (byte[]) contact.get("Photo"));
        assertEquals(BIRTHDAY, contact.date("Birthday"));

        // Phones come back in the order they were added: the one from engineContact, then the
        // labelled one, then type 5, then the pager.
        List<EngineObject> phones = contact.elements("PhoneNumbers");
        assertEquals(4, phones.size());
        assertEquals("+7 900 1", phones.get(0).string("Value"));
        assertEquals(4, phones.get(0).get("TypeInteger"));
        assertEquals("Boat", phones.get(1).string("TypeString"));
        assertEquals("iPhone type comes back", 5, phones.get(2).get("TypeInteger"));
        assertEquals("Android's own type is kept", Phone.TYPE_PAGER, phones.get(3).get("TypeSpec"));
        assertEquals(3, phones.get(3).get("TypeInteger"));

        EngineObject email = contact.elements("Emails").get(0);
        assertEquals("ann@example.org", email.string("Value"));
        assertEquals(3, email.get("TypeInteger"));
        Address readAddress = (Address) contact.elements("Addresses").get(0).get("Address");
        assertEquals("Springfield", readAddress.getLocality());
        assertEquals("Elm St 1", readAddress.getThoroughfare());
        assertEquals("12345", readAddress.getPostalCode());
        assertEquals(2, contact.elements("Addresses").get(0).get("TypeInteger"));

        List<EngineObject> ims = contact.elements("IMs");
        assertEquals("SKYPE", ims.get(0).string("Protocol"));
        assertEquals("ann.lee", ims.get(0).string("Value"));
        assertEquals(1, ims.get(0).get("TypeInteger"));
        assertEquals("custom protocol", "Matrix", ims.get(1).string("Protocol"));
        assertEquals("Chat", ims.get(1).string("TypeString"));

        assertEquals("https://ann.example.org", contact.elements("URLs").get(0).string("Value"));
        assertEquals(3, contact.elements("URLs").get(0).get("TypeInteger"));
        List<EngineObject> relations = contact.elements("Relations");
        assertEquals("Bob", relations.get(0).string("Value"));
        assertEquals(7, relations.get(0).get("TypeInteger"));
        assertEquals("untyped relation comes back as other", 14, relations.get(1).get("TypeInteger"));
        EngineObject event = contact.elements("Events").get(0);
        assertEquals("Anniversary", event.string("TypeString"));
        assertEquals(WEDDING, event.date("Time"));

        long account = Handles.put(new EngineObject());
        // The account is written into the object behind the handle passed in, not returned.
        ContactManagerImpl.getContactAccount(account, rawContactId);
        assertEquals("ann@example.org", EngineObject.of(account).string("AccountName"));
        assertEquals("com.example", EngineObject.of(account).string("AccountType"));
    }

    @Test
    public void updateReplacesTheDataOfAContactAddedHere() {
        long id = engineContact("Ann", "Lee", "+7 900 1");
        long rawContactId = ContactManagerImpl.addContact(id, "local", "local");

        long changed = engineContact("Anna", "Lee", "+7 900 9");
        // The update replaces the stored data rather than adding to it, so only the new phone
        // remains.
        ContactManagerImpl.updateContact(changed, rawContactId);

        EngineObject contact = read(rawContactId);
        assertEquals("Anna", contact.string("FirstName"));
        assertEquals(1, contact.elements("PhoneNumbers").size());
        assertEquals("+7 900 9", contact.elements("PhoneNumbers").get(0).string("Value"));
        // With no birthday in the updated data, the date reads as Long.MIN_VALUE, and the photo
        // reads as null.
        assertEquals("no photo, no birthday", Long.MIN_VALUE, contact.date("Birthday"));
        assertNull(contact.get("Photo"));
    }

    @Test
    public void updateOfAMissingContactWritesNothing() {
        // Raw contact 42 was never added, and the query below shows that updating it inserts no
        // rows.
        ContactManagerImpl.updateContact(engineContact("Ghost", "", "1"), 42);
        assertEquals(0, ContactManagerImpl.doFindQuery("raw_contact_id=42", null).length);
    }

    @Test
    public void findCountAndDelete() {
        long ann = ContactManagerImpl.addContact(engineContact("Ann", "Lee", "+7 900 1"), "local", "local");
        long bob = ContactManagerImpl.addContact(engineContact("Bob", "Lee", "+7 900 2"), "local", "local");
        ContactManagerImpl.addContact(engineContact("Cid", "Roe", "+44 1"), "local", "local");
        assertEquals(3, ContactManagerImpl.getContactsCount());

        // getFieldName(13) gives the column used in the selection; the LIKE pattern matches the
        // two numbers starting with +7 and not the +44 one.
        String byPhone = ContactManagerImpl.getFieldName(13) + " LIKE '+7%'";
        assertArrayEquals(new long[] {ann, bob}, ContactManagerImpl.doFindQuery(byPhone, null));
        String ann_ = ContactManagerImpl.getFieldName(0) + "='Ann'";
        // Rows matching the second selection are dropped from the first selection's result, so the
        // contact named in it is removed and only the other +7 contact remains.
        assertArrayEquals(new long[] {bob}, ContactManagerImpl.doFindQuery(byPhone, ann_));

        ContactManagerImpl.deleteContact(ann);
        assertEquals(2, ContactManagerImpl.getContactsCount());
        // An empty second selection drops nothing, so the one remaining +7 contact is returned.
        assertArrayEquals(new long[] {bob}, ContactManagerImpl.doFindQuery(byPhone, ""));
        // After deletion, reading the deleted raw contact reports false.
        assertFalse(ContactManagerImpl.getContactData(Handles.put(new EngineObject()), ann));
    }

    @Test
    public void accountsAreListedOnceEach() {
        // The account manager knows one account; the two contacts below use that account and one
        // only the contacts use.
        shadowOf(AccountManager.get(App.sActivity)).addAccount(new Account("ann@example.org", "com.example"));
        ContactManagerImpl.addContact(engineContact("Ann", "Lee", "1"), "ann@example.org", "com.example");
        ContactManagerImpl.addContact(engineContact("Bob", "Lee", "2"), "sim", "sim.type");

        long id = Handles.put(new EngineObject());
        ContactManagerImpl.getContactAccounts(id);
        List<EngineObject> accounts = EngineObject.of(id).elements("Accounts");
        // Three entries: the system account listed once even though a contact also uses it, the
        // account only a contact uses, and the local account last.
        assertEquals(3, accounts.size());
        assertEquals("ann@example.org", accounts.get(0).string("AccountName"));
        assertEquals("sim.type", accounts.get(1).string("AccountType"));
        assertEquals("localNameAccount", accounts.get(2).string("AccountName"));

        long local = Handles.put(new EngineObject());
        // The local account is written into the handle passed in.
        ContactManagerImpl.getLocalContactAccount(local);
        assertEquals("localTypeAccount", EngineObject.of(local).string("AccountType"));
    }
}
