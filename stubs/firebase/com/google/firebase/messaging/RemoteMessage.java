package com.google.firebase.messaging;

/**
 * Stand-in for Firebase messaging's message: only the notification title that the app reads.
 */
public class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String title) {
        notification = new Notification(title);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
