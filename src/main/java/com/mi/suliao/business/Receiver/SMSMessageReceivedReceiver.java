/*
 * Picks verification codes out of incoming SMS. Each received message whose body contains one of
 * the fixed phrases checked by isMsgFromMiServer is passed to fetchCode. The digits found go to
 * the callback set with setFeedback. Without a callback, messages are parsed but nothing is
 * reported.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSMessageReceivedReceiver extends BroadcastReceiver {
    /**
     * Callback for a code extracted from a matching SMS. The code can be empty when no digit run
     * is found.
     */
    public interface SMSReceivedFeedBack {
        public void onSMSReceived(String code);
    }

    private SMSReceivedFeedBack feedback;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
        {
            SmsManager smsManager = SmsManager.getDefault();
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // Each PDU becomes one message part, so a long SMS split into parts is checked
                // part by part and may be reported once per matching part.
                Object[] myOBJpdus = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[myOBJpdus.length];
                for (int i = 0; i < myOBJpdus.length; i++)
                {
                    messages[i] = SmsMessage.createFromPdu((byte[]) myOBJpdus[i]);
                }
                for (SmsMessage msg : messages)
                {
                    if (msg != null)
                    {
                        String msgBody = msg.getMessageBody();

                        if (isMsgFromMiServer(msgBody) && feedback != null)
                        {
                            feedback.onSMSReceived(fetchCode(msgBody));
                        }
                    }
                }
            }
        }

    }

    public void setFeedback(SMSReceivedFeedBack value)
    {
        feedback = value;
    }

    /**
     * Returns the last run of 4 to 6 digits, or an empty string. Example: "code 123456, valid for
     * 10 minutes" yields 123456, since 10 is too short. A 7-digit run such as 1234567 yields its
     * first six digits, 123456.
     */
    private String fetchCode(String message)
    {
        String ret = "";
        if (TextUtils.isEmpty(message) == false)
        {
            try
            {
                ArrayList<String> nums = new ArrayList<String>();
                Pattern p = Pattern.compile("[0-9]{4,6}+");
                Matcher matcher = p.matcher(message);
                // 取最后一个匹配的数字串作为验证码
                while (matcher.find())
                {
                    ret = matcher.group(0);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * This is a plain substring match against four fixed phrases, so any message containing one of
     * them, from any sender, is treated as a code message.
     */
    private boolean isMsgFromMiServer(String message)
    {
        return !TextUtils.isEmpty(message)
                && (message.contains("多聊驗證碼")
                        || message.contains("多聊验证码")
                        || message.contains("小米帐号注册") || message.contains("XIAOMI V-Talk code"));
    }
}
