// Replacement of the messaging server for runs and tests: its SMS gateway. The phone the app runs
// on receives every text as the system's SMS_RECEIVED broadcast, an SMS-DELIVER PDU in UCS-2,
// DELAY ms after it is sent (on the main looper), as a real text comes after the answer.
package com.mi.suliao.stub.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mi.milink.sdk.base.Global;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Sms {
    static final long DELAY = 2000;

    private Sms() {
    }

    static void deliver(String body) {
        final Context context = Global.getContext();
        if (context == null) {
            return;
        }
        final Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(body)});
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(intent), DELAY);
    }

    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(4); // sender "1069", 4 digits in swapped semi-octets
        out.write(0x81);
        out.write(0x01);
        out.write(0x96);
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        for (int i = 0; i < 7; i++) {
            out.write(0x00); // time stamp
        }
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
