/*
 * Runs soundboard playback on top of AudioService. Action intents that arrive through
 * onStartCommand, or that the audio-becoming-noisy receiver builds, are dispatched to the
 * inherited play, pause, skip, stop, rewind and URL handlers. The noisy receiver is registered in
 * onCreate and unregistered in onDestroy. Audio focus goes through audioFocusHelper, using one
 * cached AudioFocusRequest on Android O and later and stream-based calls before that.
 */
package com.mivorio.dev614087.app999044;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// headphones were disconnected: pause playback
				Intent pauseIntent = new Intent("com.mivorio.dev614087.app999044.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev614087.app999044.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The intent is never sent to the system: calling onStartCommand directly runs the
				// same action dispatch as an external PAUSE command, synchronously on the
				// receiver's thread.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// Registered on the application context, so onDestroy must unregister from that same
			// context; if registration throws, the exception is caught and the service runs
			// without the receiver.
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Unregistering a receiver that is not registered throws, and catching it lets
			// destruction finish.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an action matching none of the strings below does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app999044.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev614087.app999044.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service unless start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public final String getPlayAction()
	{
		// The action getters return the same strings onStartCommand matches, so an intent built
		// from one of them reaches the matching handler.
		return "com.mivorio.dev614087.app999044.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev614087.app999044.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev614087.app999044.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev614087.app999044.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev614087.app999044.soundboard.action.REWIND";
	}

	@Override
	final int getNotificationId()
	{
		return 1;
	}

	@Override
	final int getServiceType()
	{
		return 2;
	}

	@Override
	final void play(Intent playIntent)
	{
		// restart the current sound from the beginning when it is already playing
		if (currentState == AudioService.State.Playing && player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO))
		{
			player.seekTo(0);
		}
		super.play(playIntent);
	}

	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final AudioFocusRequest createAudioFocusRequest()
	{
		// Built once and cached, so requestFocus and releaseFocus pass the same AudioFocusRequest,
		// since abandoning focus on Android O and later takes the request that was used to gain
		// it.
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(this.getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(this.audioFocusHelper)
					.build();
		}

		return audioFocusRequest;
	}

	@Override
	final void requestFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Skipped when focus is already held or there is no helper, and audioFocus becomes
			// Focused only when the helper reports success.
			if (this.audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && this.audioFocusHelper.requestFocus(createAudioFocusRequest()))
			{
				this.audioFocus = AudioService.AudioFocus.Focused;
			}
		}
		else
		{
			if (this.audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && this.audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))
			{
				this.audioFocus = AudioService.AudioFocus.Focused;
			}
		}
	}

	@Override
	final void releaseFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// If abandoning fails, audioFocus stays Focused, so a later release can try again.
			if (this.audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null && this.audioFocusHelper.abandonFocusRequest(createAudioFocusRequest()))
			{
				this.audioFocus = AudioService.AudioFocus.NoFocus;
			}
		}
		else
		{
			if (this.audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null && this.audioFocusHelper.abandonFocus())
			{
				this.audioFocus = AudioService.AudioFocus.NoFocus;
			}
		}
	}

	@Override
	protected final void selectTrack(String uri)
	{
	}

	@Override
	protected final void remoteStop()
	{
	}

	@Override
	protected final void remotePause()
	{
	}

	@Override
	protected final void remotePlay()
	{
	}

	@Override
	protected final void loadTrack(String uri, long startPosition)
	{
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state becomes Playing and the notification shows the current title followed by the
		// playing label in parentheses, both before startPlayback runs.
		setState(AudioService.State.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	protected final void refreshSession()
	{
	}
}
