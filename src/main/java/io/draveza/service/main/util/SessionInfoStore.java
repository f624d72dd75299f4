package io.draveza.service.main.util;

import android.content.Context;
import android.content.SharedPreferences;

import io.draveza.service.UserInfo;
import io.draveza.service.main.EventBus;
import io.draveza.service.main.transfer.Tracker;

/**
 * What the SDK keeps between starts, in its SharedPreferences.
 */
public class SessionInfoStore {
    private static final SessionInfoStore instance = new SessionInfoStore();

    public static SessionInfoStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return EventBus.getInstance().getContext().getSharedPreferences("io.draveza", Context.MODE_PRIVATE);
    }

    /** A new session's tracker: no session, nothing sent yet. */
    public Tracker getTracker() {
        return new Tracker(null, null, 0, 0, new int[3]);
    }

    public void saveSessionKey(String sessionKey) {
        preferences().edit().putString("sessionKey", sessionKey).apply();
    }

    /** The number of the next session, counting from 1. */
    public synchronized int nextSequence() {
        int sequence = preferences().getInt("sequence", 0) + 1;
        preferences().edit().putInt("sequence", sequence).apply();
        return sequence;
    }

    public void saveUserInfo(UserInfo userInfo) {
        preferences().edit().putInt("age", userInfo.getAge()).putInt("gender", userInfo.getGender()).apply();
    }

    /** -1 for a value never saved. */
    public UserInfo loadUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setAge(preferences().getInt("age", -1));
        userInfo.setGender(preferences().getInt("gender", -1));
        return userInfo;
    }
}
