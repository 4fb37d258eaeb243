/*
 * Stand-in for the native engine: ContactManagerImpl's natives. The engine's contact lives in
 * Handles as an EngineObject: Set* and Add* fill it (lists of phones, e-mails, addresses, IMs, URLs,
 * relations and events hold element handles), Get* answer what was set (empty arrays, and
 * Long.MIN_VALUE for no date). Every call is recorded in the engine log.
 */
package engine;

import android.location.Address;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.ContactManagerImpl")
public class ShadowContactManagerImpl {
    private static final Class<?> CLS = EngineObject.type("com.e1c.mobile.ContactManagerImpl");

    private static EngineObject log(String method, long handle, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = handle;
        System.arraycopy(args, 0, all, 1, args.length);
        EngineLog.record(CLS, method, all);
        return EngineObject.of(handle);
    }

    /** Appends an element to a list of the contact: a String type is a label, an Integer an index. */
    private static EngineObject element(EngineObject contact, String list, Object type, Object value) {
        EngineObject element = contact.add(list);
        element.put(type instanceof String ? "TypeString" : "TypeInteger", type);
        element.put(value instanceof Address ? "Address" : "Value", value);
        return element;
    }

    @Implementation
    protected static void SetFirstName(long id, String value, String name) {
        log("SetFirstName", id, value, name).put("FirstName", value);
    }

    @Implementation
    protected static String GetFirstName(long id) {
        return log("GetFirstName", id).string("FirstName");
    }

    @Implementation
    protected static void SetMiddleName(long id, String value, String name) {
        log("SetMiddleName", id, value, name).put("MiddleName", value);
    }

    @Implementation
    protected static String GetMiddleName(long id) {
        return log("GetMiddleName", id).string("MiddleName");
    }

    @Implementation
    protected static void SetLastName(long id, String value, String name) {
        log("SetLastName", id, value, name).put("LastName", value);
    }

    @Implementation
    protected static String GetLastName(long id) {
        return log("GetLastName", id).string("LastName");
    }

    @Implementation
    protected static void SetPhoneticFirstName(long id, String value, String name) {
        log("SetPhoneticFirstName", id, value, name).put("PhoneticFirstName", value);
    }

    @Implementation
    protected static String GetPhoneticFirstName(long id) {
        return log("GetPhoneticFirstName", id).string("PhoneticFirstName");
    }

    @Implementation
    protected static void SetPhoneticMiddleName(long id, String value, String name) {
        log("SetPhoneticMiddleName", id, value, name).put("PhoneticMiddleName", value);
    }

    @Implementation
    protected static String GetPhoneticMiddleName(long id) {
        return log("GetPhoneticMiddleName", id).string("PhoneticMiddleName");
    }

    @Implementation
    protected static void SetPhoneticLastName(long id, String value, String name) {
        log("SetPhoneticLastName", id, value, name).put("PhoneticLastName", value);
    }

    @Implementation
    protected static String GetPhoneticLastName(long id) {
        return log("GetPhoneticLastName", id).string("PhoneticLastName");
    }

    @Implementation
    protected static void SetPrefix(long id, String value, String name) {
        log("SetPrefix", id, value, name).put("Prefix", value);
    }

    @Implementation
    protected static String GetPrefix(long id) {
        return log("GetPrefix", id).string("Prefix");
    }

    @Implementation
    protected static void SetSuffix(long id, String value, String name) {
        log("SetSuffix", id, value, name).put("Suffix", value);
    }

    @Implementation
    protected static String GetSuffix(long id) {
        return log("GetSuffix", id).string("Suffix");
    }

    @Implementation
    protected static void SetNickName(long id, String value, String name) {
        log("SetNickName", id, value, name).put("NickName", value);
    }

    @Implementation
    protected static String GetNickName(long id) {
        return log("GetNickName", id).string("NickName");
    }

    @Implementation
    protected static void SetOrganization(long id, String value, String name) {
        log("SetOrganization", id, value, name).put("Organization", value);
    }

    @Implementation
    protected static String GetOrganization(long id) {
        return log("GetOrganization", id).string("Organization");
    }

    @Implementation
    protected static void SetDepartment(long id, String value, String name) {
        log("SetDepartment", id, value, name).put("Department", value);
    }

    @Implementation
    protected static String GetDepartment(long id) {
        return log("GetDepartment", id).string("Department");
    }

    @Implementation
    protected static void SetJobTitle(long id, String value, String name) {
        log("SetJobTitle", id, value, name).put("JobTitle", value);
    }

    @Implementation
    protected static String GetJobTitle(long id) {
        return log("GetJobTitle", id).string("JobTitle");
    }

    @Implementation
    protected static void SetNote(long id, String value, String name) {
        log("SetNote", id, value, name).put("Note", value);
    }

    @Implementation
    protected static String GetNote(long id) {
        return log("GetNote", id).string("Note");
    }

    @Implementation
    protected static void AddPhoneNumberI(long id, int type, String value, String name) {
        element(log("AddPhoneNumberI", id, type, value, name), "PhoneNumbers", type, value);
    }

    @Implementation
    protected static void AddPhoneNumberS(long id, String label, String value, String name) {
        element(log("AddPhoneNumberS", id, label, value, name), "PhoneNumbers", label, value);
    }

    @Implementation
    protected static void AddEmailI(long id, int type, String value, String name) {
        element(log("AddEmailI", id, type, value, name), "Emails", type, value);
    }

    @Implementation
    protected static void AddEmailS(long id, String label, String value, String name) {
        element(log("AddEmailS", id, label, value, name), "Emails", label, value);
    }

    @Implementation
    protected static void AddURLI(long id, int type, String value, String name) {
        element(log("AddURLI", id, type, value, name), "URLs", type, value);
    }

    @Implementation
    protected static void AddURLS(long id, String label, String value, String name) {
        element(log("AddURLS", id, label, value, name), "URLs", label, value);
    }

    @Implementation
    protected static void AddRelationI(long id, int type, String value, String name) {
        element(log("AddRelationI", id, type, value, name), "Relations", type, value);
    }

    @Implementation
    protected static void AddRelationS(long id, String label, String value, String name) {
        element(log("AddRelationS", id, label, value, name), "Relations", label, value);
    }

    @Implementation
    protected static long[] GetPhoneNumbers(long id) {
        return log("GetPhoneNumbers", id).handles("PhoneNumbers");
    }

    @Implementation
    protected static long[] GetEmails(long id) {
        return log("GetEmails", id).handles("Emails");
    }

    @Implementation
    protected static long[] GetAddresses(long id) {
        return log("GetAddresses", id).handles("Addresses");
    }

    @Implementation
    protected static long[] GetIMs(long id) {
        return log("GetIMs", id).handles("IMs");
    }

    @Implementation
    protected static long[] GetURLs(long id) {
        return log("GetURLs", id).handles("URLs");
    }

    @Implementation
    protected static long[] GetRelations(long id) {
        return log("GetRelations", id).handles("Relations");
    }

    @Implementation
    protected static long[] GetEvents(long id) {
        return log("GetEvents", id).handles("Events");
    }

    @Implementation
    protected static void AddPhoneNumberSpec(long id, int type, String value, String name, int typeSpec) {
        element(log("AddPhoneNumberSpec", id, type, value, name, typeSpec), "PhoneNumbers", type, value).put("TypeSpec", typeSpec);
    }

    @Implementation
    protected static void AddAddressI(long id, int type, Address address, String name) {
        element(log("AddAddressI", id, type, address, name), "Addresses", type, address);
    }

    @Implementation
    protected static void AddAddressS(long id, String label, Address address, String name) {
        element(log("AddAddressS", id, label, address, name), "Addresses", label, address);
    }

    @Implementation
    protected static void AddIMI(long id, int type, String protocol, String value, String name) {
        element(log("AddIMI", id, type, protocol, value, name), "IMs", type, value).put("Protocol", protocol);
    }

    @Implementation
    protected static void AddIMS(long id, String label, String protocol, String value, String name) {
        element(log("AddIMS", id, label, protocol, value, name), "IMs", label, value).put("Protocol", protocol);
    }

    @Implementation
    protected static void AddEvent(long id, String label, long time, String name) {
        element(log("AddEvent", id, label, time, name), "Events", label, null).put("Time", time);
    }

    @Implementation
    protected static void SetBirthday(long id, long time, String name) {
        log("SetBirthday", id, time, name).put("Birthday", time);
    }

    @Implementation
    protected static long GetBirthday(long id) {
        return log("GetBirthday", id).date("Birthday");
    }

    @Implementation
    protected static void SetPhoto(long id, byte[] data, String name) {
        log("SetPhoto", id, data, name).put("Photo", data);
    }

    @Implementation
    protected static byte[] GetPhoto(long id) {
        return (byte[]) log("GetPhoto", id).get("Photo");
    }

    @Implementation
    protected static String GetElementValue(long element) {
        return log("GetElementValue", element).string("Value");
    }

    @Implementation
    protected static Address GetAddressElementValue(long element) {
        return (Address) log("GetAddressElementValue", element).get("Address");
    }

    @Implementation
    protected static long GetEventElementValue(long element) {
        return log("GetEventElementValue", element).date("Time");
    }

    @Implementation
    protected static boolean isElementStringType(long element) {
        return log("isElementStringType", element).containsKey("TypeString");
    }

    @Implementation
    protected static int GetElementTypeInteger(long element) {
        return (Integer) log("GetElementTypeInteger", element).getOrDefault("TypeInteger", 0);
    }

    @Implementation
    protected static String GetElementTypeString(long element) {
        return log("GetElementTypeString", element).string("TypeString");
    }

    @Implementation
    protected static int GetElementTypeSpec(long element) {
        return (Integer) log("GetElementTypeSpec", element).getOrDefault("TypeSpec", -1);
    }

    @Implementation
    protected static String GetImElementImType(long element) {
        return log("GetImElementImType", element).string("Protocol");
    }

    @Implementation
    protected static String GetImElementId(long element) {
        return log("GetImElementId", element).string("Value");
    }

    @Implementation
    protected static boolean isImElementStringType(long element) {
        return log("isImElementStringType", element).containsKey("TypeString");
    }

    @Implementation
    protected static int GetImElementTypeInteger(long element) {
        return (Integer) log("GetImElementTypeInteger", element).getOrDefault("TypeInteger", 0);
    }

    @Implementation
    protected static String GetImElementTypeString(long element) {
        return log("GetImElementTypeString", element).string("TypeString");
    }

    @Implementation
    protected static void SetContactAccount(long id, String accountName, String accountType) {
        EngineObject contact = log("SetContactAccount", id, accountName, accountType);
        contact.put("AccountName", accountName);
        contact.put("AccountType", accountType);
    }

    @Implementation
    protected static void SetAccountData(long id, String accountName, String accountType) {
        EngineObject account = log("SetAccountData", id, accountName, accountType);
        account.put("AccountName", accountName);
        account.put("AccountType", accountType);
    }

    @Implementation
    protected static void InsertAccountToArray(long id, int index, String accountName, String accountType) {
        EngineObject account = log("InsertAccountToArray", id, index, accountName, accountType).add("Accounts");
        account.put("AccountName", accountName);
        account.put("AccountType", accountType);
    }
}
