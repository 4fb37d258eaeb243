/*
 * Stand-in for an NFC tag in the field (a device; Robolectric has no Tag or Ndef shadows): an
 * NDEF tag that holds one message in memory. tag() makes the android.nfc.Tag that the NFC service
 * would deliver, with the Ndef technology and its extras, talking to this object as its INfcTag:
 * connect, read, write and make read-only work on the held message.
 */
package nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NfcTagDevice implements InvocationHandler {
    /** The message on the tag, null when the tag is blank. */
    public NdefMessage message;
    public boolean readOnly;
    private final byte[] id;

    public NfcTagDevice(byte[] id, NdefMessage message) {
        this.id = id;
        this.message = message;
    }

    public Tag tag() {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, readOnly ? Ndef.NDEF_MODE_READ_ONLY : Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, this);
        Tag tag = new Tag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 1, service);
        // Robolectric's ShadowBasicTagTechnology fakes connect() without selecting the technology
        // on the Tag, which Ndef's reads and writes check: select it here, as a connect would.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "ndefRead":
                return message;
            case "ndefWrite":
                if (readOnly)
                    return -1;
                message = (NdefMessage) args[1];
                return 0;
            case "ndefMakeReadOnly":
                readOnly = true;
                return 0;
            case "ndefIsWritable":
                return !readOnly;
            case "toString":
                return "NFC tag";
            case "asBinder":
                return new Binder();
            default:
                // connect, reconnect, timeouts: success; isNdef, isPresent, canMakeReadOnly, isTagUpToDate: yes
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
        }
    }
}
