/*
 * Handles incoming SMS broadcasts while MainActivity.mbSupportSMS_MMS is true. It decodes every
 * PDU in the "pdus" extra, joins their bodies, and passes the sender with the joined text to a
 * static listener shared by all instances. Any exception, including one caused by a missing
 * listener, is only logged.
 */
package com.solronix.finemileagelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class PhoneSMSListener extends BroadcastReceiver {

    static final String TAG = "PhoneSMSListener";
    private static     ActionListener    mPhoneSMSActionListener;
    final SmsManager sms = SmsManager.getDefault();

    public interface ActionListener {
        void onPhoneSMSActionCommand(String number, String text);
    }

    public void setPhoneActionListener(ActionListener listener) {
        mPhoneSMSActionListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        if(MainActivity.mbSupportSMS_MMS == false) return;

        final Bundle bundle = intent.getExtras();
        try {

            if (bundle != null) {
                // Each element of the "pdus" extra is cast to a byte array and decoded separately.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                // A long SMS arrives as several PDUs; their texts are joined into one message.
                String phoneNumber = null;
                // With an empty PDU array, the listener gets a null number and empty text.
                String message = "";
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);

                    // Each PDU overwrites the number, so the last PDU's sender is the one passed
                    // on.
                    phoneNumber    = currentMessage.getDisplayOriginatingAddress();
                    message        += currentMessage.getDisplayMessageBody();
                }
                mPhoneSMSActionListener.onPhoneSMSActionCommand(phoneNumber, message);
            }
        } catch (Exception e) {
            // On failure the message is dropped after this log line.
            Log.e(TAG, "Exception smsReceiver : " + e);

        }
    }
}
