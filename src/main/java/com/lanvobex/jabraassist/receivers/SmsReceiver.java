/*
 * Handles incoming SMS broadcasts by decoding their PDUs and logging the first message's sender
 * and text. If general text-to-speech and the SMS read-out preference are both on, it groups all
 * PDUs by sender and speaks each text with a contact name or spaced-out digits. If the
 * speakerphone is connected, reply-to-SMS is enabled and SEND_SMS is granted, it sends a preset
 * reply to the sender. Each number gets at most one reply per ten minutes, tracked in the
 * "db_sms_sent" store; the reply's delivery broadcast goes to SmsDeliveredReceiver.
 */
package com.lanvobex.jabraassist.receivers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.permissions.PermissionRequestHandler;
import com.britetix.assist.tts.LocalizedTtsStrings;
import com.britetix.assist.tts.PhoneTtsFeature;
import com.britetix.assist.tts.service.TextToSpeechService;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.data.PendingIntentUID;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsReceiver extends BroadcastReceiver
{
    public static final String CLASS_NAME = "SmsReceiver";
    /**
     * Holds one record per reply sent; allowSmsSending reads these records back to enforce the
     * ten-minute gap.
     */
    private DataStore mDataStore = DataStore.getDB( "db_sms_sent" );

    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        if ( intent.getAction().equals( "android.provider.Telephony.SMS_RECEIVED" ) )
        {
            final Bundle bundle = intent.getExtras();

            if ( bundle != null )
            {
                // Each element is one raw PDU byte array; a long message arrives as several PDUs.
                final Object[] pdus = (Object[]) bundle.get( "pdus" );
                SmsMessage[] msgs = new SmsMessage[ pdus.length ];

                for ( int i = 0; i < pdus.length; i++ )
                {
                    msgs[ i ] = SmsMessage.createFromPdu( (byte[]) pdus[ i ] );
                }

                // Only the first PDU's sender and body are used here for logging and for the
                // reply; full texts are assembled in retrieveMessages.
                String senderNum = msgs[ 0 ].getOriginatingAddress();   
                String message = msgs[ 0 ].getMessageBody();

                AppLog.msg( "------------------------" );
                AppLog.msg( "RECEIVED SMS" );
                AppLog.msg( "Sender Number:", senderNum );
                AppLog.msg( "Message Text:", message );
                AppLog.msg( "------------------------" );

                boolean isTTSon = PhoneTtsFeature.isGeneralTextToSpeechSupportEnabled( context );
                // The SMS read-out preference counts as off when it is unset.
                boolean isTTSservicesSMSon = Preferences.isEnabled( R.string.tts_services_sms, false );

                if ( isTTSon && isTTSservicesSMSon ) {
                    final Map< String, String > messages = retrieveMessages( intent );

                    if ( messages != null ) {
                        for ( Map.Entry< String, String > sms : messages.entrySet() ) {
                            ttsReadOut( context, sms.getKey(), sms.getValue() );
                        }
                    }
                }

                boolean result = Preferences.isEnabled( "speakerphone_connected" );
                boolean replyToSms = Preferences.isEnabled( "reply_to_sms" );

                AppLog.msg( "Speakerphone connected", result );
                AppLog.msg( "Reply to sms", replyToSms );
                // The reply needs all three: speakerphone flag, reply preference and SEND_SMS
                // permission.
                if ( result && replyToSms
                        // permissions has been granted?
                        && PermissionRequestHandler.permissionsGranted( context, Manifest.permission.SEND_SMS ) ) {
                    sendSmsTo( context, senderNum );
                }
            }
        }
    }

    /**
     * Fills the SMS template with the spoken sender and the body, and passes the current time in
     * ms as the message time.
     */
    private void ttsReadOut( final Context context, final String number, final String message ) {
        final String toRead    = LocalizedTtsStrings.getString( R.string.tts_notification_template_sms_a,
                                                                ttsFromName( context, number ),
                                                                message );
        // The message time is the current time in ms, so two messages read in the same millisecond
        // share it.
        TextToSpeechService.Companion.talk( context.getApplicationContext(), toRead, System.currentTimeMillis() );
    }

    /** Try to speak as a human name if contacts permission has been given.
     *  Default back to spelling out a number if no contact name can be resolved. */
    private String ttsFromName(Context context, String number)
    {
        final String name;

        // Without READ_CONTACTS no lookup is made, so the sender is spelled out as digits.
        if (PermissionRequestHandler.permissionsGranted( context, Manifest.permission.READ_CONTACTS )) {
            name = tryLookupContactNameByNumber( context, number );
        }
        else {
            name = null;
        }

        // The regex adds a space after every character except the last; for example "+4912"
        // becomes "+ 4 9 1 2".
        if ( name == null ) {                 // add space char after each digit to speak out individual numbers
            // instead of grouped number such as forty thousand eight hundred twenty one for 40821
            return number.replaceAll(".(?!$)", "$0 ");
        } else {
            return name;
        }
    }

    /**
     * Replies only when the number passes the format check and the ten-minute limit. An empty
     * "sms_message" preference falls back to the built-in reply text. An IllegalArgumentException
     * from sending is logged and not rethrown.
     */
    private void sendSmsTo(Context context, String number)
    {
        if ( isNumberCorrect( number ) )
        {
            AppLog.msg( "Number is correct", number );

            if ( allowSmsSending( number ) )
            {
                try
                {
                    AppLog.msg( "Sending SMS reply to number", number );
                    String message = Preferences.getString( "sms_message", "" );

                    if ( message.equals( "" ) ) {
                        message = context.getResources().getString( R.string.panel_rd_reply_text );
                    }

                    Intent sentIntent = new Intent( "SMS_SENT" );
                    Intent deliveredIntent = new Intent( "SMS_DELIVERED" );
                    deliveredIntent.putExtra( "number", number );

                    
                    // Each PendingIntent gets a fresh request code, so repeated replies don't
                    // reuse one pending intent and the delivered intent keeps its own "number"
                    // extra.
                    PendingIntent sentPI = PendingIntent.getBroadcast( context, PendingIntentUID.generate(), sentIntent, 0 );
                    PendingIntent deliveredPI = PendingIntent.getBroadcast( context, PendingIntentUID.generate(), deliveredIntent, 0 );

                    // The record is stored before sendTextMessage runs, so a send that then throws
                    // still counts for the ten-minute gap.
                    DataRecord record = mDataStore.createRecord();
                    
                    record.put( "db_sms_sent_user_number", number );
                    record.put( "db_sms_sent_number", number );
                    record.put( "db_sms_sent_timestamp", System.currentTimeMillis() );

                    mDataStore.putRecord( record, true );

                    AppLog.msg( "Message text", message );

                    SmsManager.getDefault().sendTextMessage( number, null, message, sentPI, deliveredPI );
                }
                catch ( IllegalArgumentException ia )
                {
                    AppLog.msg( "Failed to send sms", ia.getMessage() );
                }
            }
        }
    }
    
    /**
     * Returns the display name of the first matching contact, or the number unchanged when there
     * is no match or the query returns null.
     */
    private String checkContacts(Context context, String phoneNumber)
    {
        Cursor cursor = context.getContentResolver().query( 
                Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode( phoneNumber ) ),
                new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null );

        if ( cursor != null ) {
            if ( cursor.moveToFirst() ) {
                phoneNumber = cursor.getString( 1 );
            }
            cursor.close();
        }
        return phoneNumber;
    }

    /**
     * Accepts an optional leading plus followed by 10 to 13 digits only; "+441234567890" (12
     * digits) passes, while "12345" or numbers with spaces or dashes fail.
     */
    private boolean isNumberCorrect( String number )
    {
        boolean result = false;

        if ( number.matches( "^[+]?[0-9]{10,13}$" ) ) {
            result = true;
        }

        return result;
    }

    /**
     * Walks the records from the last one back. The first record with the same number decides: a
     * send within ten minutes blocks the reply, an older one allows it. Records for other numbers
     * set true and keep going, and an empty store allows the reply.
     */
    private boolean allowSmsSending( String number )
    {
        boolean result = false;
        ArrayList< DataRecord > records = mDataStore.getRecords();

        if ( !records.isEmpty() )
        {
            for ( int i = records.size() - 1; i > -1; i-- )
            {
                DataRecord record = records.get(i);

                if ( record.get( "db_sms_sent_number" ).equals( number )
                        && !timePassed( record.getLong( "db_sms_sent_timestamp" ) ) )
                {
                    AppLog.msg( "Sms sending cancelled" );
                    result = false;
                    break;
                }
                else if ( record.get( "db_sms_sent_number" ).equals( number )
                        && timePassed( record.getLong( "db_sms_sent_timestamp" ) ) )
                {
                    AppLog.msg( "Sms sending allowed" );
                    result = true;
                    break;
                }
                else
                {
                    result = true;
                    AppLog.msg( "Sms sending allowed" );
                }
            }
        }
        else
        {
            AppLog.msg( "Sms sending allowed" );
            result = true;
        }

        return result;
    }

    /**
     * Both times are cut to whole seconds before subtracting, and the result is true only above
     * 600 s; a reply sent 600 s ago still blocks, one sent 601 s ago allows.
     */
    private boolean timePassed( long sentTime )
    {
        boolean result = false;

        final long currentTime = System.currentTimeMillis() / 1000L;
        final long smsTime = sentTime / 1000L;
        final long timeCap = currentTime - smsTime;
        final long ten_minutes = 600;

        if ( timeCap > ten_minutes )
            result = true;
        else
        {
            AppLog.msg( "Wont reply to SMS" );
            AppLog.msg( "Time passed from last reply", timeCap );
        }

        return result;
    }
    
    /**
     * Tries to lookup number and return contacts associated display name.
     * 
     * @param context
     * @param number
     *            number to be checked
     * @return null if no mapping, or display name string
     */
    private static String tryLookupContactNameByNumber(Context context, String number)
    {
        String ttsNumber = null;
        Cursor cur = context.getContentResolver().query(
                Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode( number ) ),
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null );

        // ContentResolver.query returns null when the provider can't be reached, which is treated
        // as no contact.
        if ( cur == null ) { return null; }

        try
        {
            if ( cur.moveToFirst() )
            {
                final int index = cur.getColumnIndex( ContactsContract.PhoneLookup.DISPLAY_NAME );

                // A missing column gives index -1 and leaves the name null, so the caller spells
                // out the number.
                if ( index != -1 ) {
                    ttsNumber = cur.getString( index );
                }
            }
        }
        finally
        {
            if ( cur != null && !cur.isClosed() ) {
                cur.close();
            }
        }
        return ttsNumber;
    }


    /**
     * Joins the bodies of all PDUs per sender in arrival order; for example, "Hel" then "lo" from
     * one number become "Hello". Returns null when the intent has no extras or no "pdus". The map
     * is a HashMap, so senders are read out in no set order.
     */
    private static Map< String, String > retrieveMessages( final Intent intent )
    {
        Map< String, String > myMessages = null;
        final Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;

        if ( bundle != null )
        {
            final Object[] pdus = (Object[]) bundle.get( "pdus" );  // android sms uses "pdus" keyword in a bundle

            if ( pdus != null )
            {
                final int nbrOfpdus = pdus.length;
                myMessages = new HashMap< String, String >( nbrOfpdus );
                msgs = new SmsMessage[ nbrOfpdus ];

                for ( int i = 0; i < nbrOfpdus; i++ ) {
                    msgs[i] = SmsMessage.createFromPdu( (byte[]) pdus[ i ] );
                    final String originator = msgs[ i ].getOriginatingAddress();
                    if ( ! myMessages.containsKey( originator )) {
                        myMessages.put( msgs[ i ].getOriginatingAddress(), msgs[ i ].getMessageBody() );
                    } else {
                        myMessages.put( originator, myMessages.get(originator) + msgs[ i ].getMessageBody());
                    }
                }
            }
        }
        return myMessages;
    }
}
