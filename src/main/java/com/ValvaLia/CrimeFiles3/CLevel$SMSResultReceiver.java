package com.ValvaLia.CrimeFiles3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.GameView;

public class CLevel$SMSResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Only the send action updates the status, but the tracking flag below is cleared for
			// any broadcast that reaches this receiver.
			if (intent.getAction().equals("ACTION_SMS_SEND")) {
				int resultCode = getResultCode();
				// -1 is Activity.RESULT_OK: 2 marks the SMS as sent, 3 as failed
				if (resultCode == -1) {
					CLevel.smsSendStatus = 2;
				} else {
					CLevel.smsSendStatus = 3;
				}
			}
			// Any exception, including a null action, is swallowed, which also skips clearing this
			// flag.
			GameView.trackingFlag = false;
		} catch (Exception e) {
		}
	}
}
