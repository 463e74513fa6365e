// Stand-in for devtodev's push listener (not served here; this is not the real library).
package com.devtodev.push.external;

import java.util.Map;

public interface DTDPushListener {
    void onPushNotificationReceived(Map<String, String> payload);

    void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton);

    void onPushServiceRegistrationSuccessful(String registrationToken);

    void onPushServiceRegistrationFailed(String error);
}
