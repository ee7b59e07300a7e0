/*
 * Turns AudioManager focus calls and callbacks into AudioService state. The service picks the API
 * by SDK level: requestFocus and abandonFocusRequest use the single AudioFocusRequest it builds,
 * while requestStreamFocus and abandonFocus register and unregister this object as the listener.
 * onAudioFocusChange writes the service's audioFocus and autoResume fields directly, so both
 * classes share that state.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for AudioService and gives it back, and pauses the service
 * when another app takes the focus. Each call returns whether the system granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * From API 26.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before API 26.
     */
    boolean requestStreamFocus(int streamType) {
        // The listener passed here has to be the same object that abandonFocus passes, which holds
        // because both pass this.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A lasting loss pauses the service for good; a passing loss pauses it until the focus comes
     * back, unless the user has taken over in the meantime (autoResume cleared).
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            if (service.autoResume && service.isPaused()) {
                service.resume();
            }
            // Cleared on every gain, so a gain resumes the track at most once per loss.
            service.autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.audioFocus = AudioService.AudioFocus.NoFocus;
            service.autoResume = false;
            service.pause(false);
        } else if (service.isPlaying()) {
            service.pause(false);
            service.autoResume = true;
        }
    }
}
