/*
 * Switches audio to communication mode on start and restores the earlier mode on stop. In between,
 * it picks the call's output through AudioManager. start registers a receiver for headset-plug and
 * SCO-state broadcasts. Each broadcast, setDefaultToEarpiece and onResume run updateRoute again,
 * which does nothing unless the manager has been started.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Call audio routing: a Bluetooth headset when one is connected, else a wired headset, else the
 * loudspeaker or the earpiece as the call asks. Routes are checked again when a headset comes or
 * goes and on onResume (after the Bluetooth permission is granted).
 */
public class AudioDeviceManager {
    public boolean defaultToEarpiece = false;
    public boolean started = false;
    /**
     * Mode read by start before switching to communication mode; stop puts it back.
     */
    public int savedMode = AudioManager.MODE_NORMAL;
    public AudioManager audioManager;

    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRoute();
        }
    };

    public void start() {
        if (started)
            return;
        started = true;
        Context context = App.sActivity.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        savedMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(headsetReceiver, filter);
        updateRoute();
    }

    public void stop() {
        if (!started)
            return;
        started = false;
        App.sActivity.getApplicationContext().unregisterReceiver(headsetReceiver);
        // SCO is released only when it is on, leaving a Bluetooth link the manager never turned on
        // alone.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(savedMode);
    }

    public void setDefaultToEarpiece(boolean earpiece) {
        defaultToEarpiece = earpiece;
        updateRoute();
    }

    public void onResume() {
        updateRoute();
    }

    public boolean hasOutput(int... types) {
        // Before API 23 there is no device list, so only isWiredHeadsetOn can find a headset and
        // Bluetooth is never chosen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type)
                    return true;
            }
        }
        return false;
    }

    public void updateRoute() {
        if (!started)
            return;
        boolean bluetooth = hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        boolean wired = audioManager.isWiredHeadsetOn() || hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
        // Starts or stops SCO only when its state differs from what the devices call for, so
        // repeated broadcasts leave a matching route alone.
        if (bluetooth && !audioManager.isBluetoothScoOn()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (!bluetooth && audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // Loudspeaker only when there is no headset of either kind and the call has not asked for
        // the earpiece; e.g. no headset with defaultToEarpiece false turns the speaker on.
        audioManager.setSpeakerphoneOn(!bluetooth && !wired && !defaultToEarpiece);
    }
}
