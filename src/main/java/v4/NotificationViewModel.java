/*
 * Passes the unread count held by Analytics to views as LiveData; it keeps no state of its own.
 */
package v4;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import app.analytics.Analytics;

/**
 * Gives the home's badge the number of unread notifications.
 */
public class NotificationViewModel extends ViewModel {

    public LiveData<Integer> getCount() {
        return Analytics.unreadCount();
    }
}
