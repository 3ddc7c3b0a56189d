package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (ringtone issue)
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
