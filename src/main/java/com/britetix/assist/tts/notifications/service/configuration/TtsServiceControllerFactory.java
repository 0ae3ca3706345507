/*
 * Builds a new list on every call, holding one instance of each of the nine concrete controllers.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import java.util.ArrayList;
import java.util.List;

public class TtsServiceControllerFactory {

    public List<ITtsServiceController> createAllTtsServiceControllers() {
        // Five email and calendar controllers come first, then four social ones;
        // TtsServiceQqmailMail and TtsServiceQqmailCalendar share a package, but their consume
        // checks exclude each other.
        List<ITtsServiceController> l = new ArrayList<>();
        l.add(new TtsServiceGmail());
        l.add(new TtsServiceQqmailMail());
        l.add(new TtsServiceGoogleInbox());
        l.add(new TtsServiceGoogleCalendar());
        l.add(new TtsServiceQqmailCalendar());
        l.add(new TtsServiceFacebookMessenger());
        l.add(new TtsServiceGoogleHangouts());
        l.add(new TtsServiceWhatsAppMessenger());
        l.add(new TtsServiceWeChatMessenger());
        return l;
    }
}
