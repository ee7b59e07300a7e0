/*
 * A broadcast receiver that takes no action on any intent it is given.
 */
package com.mivorio.dev614087.app999044;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
