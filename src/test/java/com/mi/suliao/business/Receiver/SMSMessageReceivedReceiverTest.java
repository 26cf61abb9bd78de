/*
 * Wraps a message body in a raw SMS-DELIVER PDU and passes it to SMSMessageReceivedReceiver inside
 * an SMS_RECEIVED intent. Each code the receiver reports to its feedback callback is collected and
 * returned. One test expects only the last digit run of a verification message; the other expects
 * nothing from an unrelated message.
 */
package com.mi.suliao.business.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSMessageReceivedReceiverTest {

    /** An SMS-DELIVER PDU in UCS-2, as a phone receives it. */
    static byte[] deliverPdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character in the basic plane, which is the UCS-2 coding
        // that the data-coding byte declares. For example, "ab" becomes 4 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(4); // sender: 4 digits
        out.write(0x81);
        out.write(0x01);
        out.write(0x23);
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        for (int i = 0; i < 7; i++) {
            out.write(0x00); // time stamp
        }
        // For UCS-2 the user-data length counts octets. write keeps only the low 8 bits, so the
        // body must encode to at most 255 bytes.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static List<String> receive(String body) {
        List<String> codes = new ArrayList<String>();
        SMSMessageReceivedReceiver receiver = new SMSMessageReceivedReceiver();
        // codes::add collects each reported code in the order the receiver reports them.
        receiver.setFeedback(codes::add);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" extra is an array with one byte array per PDU; here there is a single PDU.
        intent.putExtra("pdus", new Object[] {deliverPdu(body)});
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
        return codes;
    }

    @Test
    public void verifyCodeSmsGivesTheLastCode() {
        // The body holds two digit runs, 1234 and 567890, and only the later one is expected.
        assertEquals(List.of("567890"), receive("多聊验证码 1234, ref 567890"));
    }

    @Test
    public void otherSmsIsIgnored() {
        assertTrue(receive("your parcel 123456 has arrived").isEmpty());
    }
}
