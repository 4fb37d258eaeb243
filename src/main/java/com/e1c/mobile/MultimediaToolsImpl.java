/*
 * Connects a native engine, addressed through nativePtr, to Android media services. It plays
 * files, assets and notification alerts on two MediaPlayer instances, vibrates, speaks text in
 * chunks through TextToSpeech, and records the microphone either with MediaRecorder (AAC in
 * MPEG-4) or with a WavAudioRecorder that writes PCM through a stream opened by native code.
 * Playback and speech request audio focus before starting and give it up when they end, and
 * AudioFocusListener reacts to focus changes by stopping, pausing, ducking or restarting.
 * Completion of audio, speech and recording is reported back through static native callbacks. The
 * constructor must run first, initTts must finish before text methods touch tts, and freeResources
 * releases everything and zeroes nativePtr.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Реализация функций мультимедийных возможностей устройства.
 */
public class MultimediaToolsImpl implements App.LifecycleListener {

  /**
   * Handle passed to every Native* callback; freeResources sets it to 0, which
   * notifyRecordingStopped checks before calling back.
   */
  private long nativePtr;

  private AudioManager audioManager;
  /**
   * Focus listener bound to audioPlayer; it must be the same object for request and abandon calls,
   * or the abandon has no effect.
   */
  private AudioFocusListener audioFocusListener;
  /**
   * Has no player, so any focus loss stops speech; it is only created inside the initTts callback.
   */
  private AudioFocusListener ttsFocusListener;
  private AudioFocusListener alertFocusListener;
  
  /**
   * Resolved once in the constructor by reflection; stays false if the lookup or call throws, and
   * then every vibration request is skipped.
   */
  private boolean hasVibrator;
  private Vibrator vibrator;
  
  MediaPlayer audioPlayer;
  private MediaPlayer alertPlayer;
  /**
   * Copied from suspensibleFile in playAudio; when false, onStop stops audio playback.
   */
  private boolean keepAudioOnStop;
  /**
   * Cache file made by requestTempFilePath; the path-less playAudio and getAudioDuration overloads
   * read it, and getAudioDuration deletes it.
   */
  private File tempFile;
  /**
   * Set only while tempFile itself is being played, so that file is deleted when playback
   * completes, is stopped or loses focus.
   */
  private File currentFile;
  
  private TextToSpeech tts;
  private Object ttsListener;
  private boolean keepTextOnStop;
  /**
   * Four-argument speak found by reflection on Lollipop and later; while null, speakNextUtterance
   * uses the HashMap form.
   */
  private Method speakMethod;

  /**
   * Sentence or word chunks of the current text, each no longer than 300 characters, spoken one by
   * one.
   */
  private List utterances;
  /**
   * Index of the next chunk to queue; its string form is also the utterance ID, so completion
   * callbacks can map an ID back to a chunk.
   */
  private int utteranceIndex;
  /**
   * ID of the final chunk; completion listeners stop chaining when they see it. stopTextPlayback
   * lowers it to the last queued index so no further chunk follows.
   */
  private int lastUtteranceIndex;

  private MediaRecorder recorder;
  /**
   * Only one of recorder and pcmRecorder is created per startAudioRecording call, chosen by
   * outputFormat.
   */
  private WavAudioRecorder pcmRecorder;
  private AudioForegroundService foregroundService;
  private boolean recordingPaused;
  /**
   * When set, onPause and onResume pause and resume the active recording.
   */
  private boolean recordInBackground;
  /**
   * Makes startAudioRecording bind AudioForegroundService; cleared if promoting the service to
   * foreground throws.
   */
  private boolean useForegroundService;

  /**
   * Creates the music player and the notification player, each with its own focus listener and
   * completion handler, checks for a vibrator, and registers for activity lifecycle events.
   */
  @Keep
  public MultimediaToolsImpl(long nativePtr) {
    audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);

    audioPlayer = new MediaPlayer();
    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    
    // On natural completion, releases focus and reports the end position in whole seconds: 12 750
    // ms becomes 12 by integer division. Then it deletes a played temp file.
    audioPlayer.setOnCompletionListener(mp -> {
      audioManager.abandonAudioFocus(audioFocusListener);
      NativePlayAudioComplete(MultimediaToolsImpl.this.nativePtr, mp.getCurrentPosition() / 1000);
      if (currentFile != null) {
        currentFile.delete();
        currentFile = null;
      }
    });
    
    audioFocusListener = new AudioFocusListener(audioPlayer);

    alertPlayer = new MediaPlayer();
    alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

    // Alerts only release focus when finished; no native callback is made for them.
    alertPlayer.setOnCompletionListener(mp ->
    audioManager.abandonAudioFocus(alertFocusListener));
    
    alertFocusListener = new AudioFocusListener(alertPlayer);

    vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);

    Method checkHasVibrator = null;
    hasVibrator = false;
    try {
      // hasVibrator is looked up by name, so a failed lookup or call leaves vibration disabled
      // instead of throwing.
      checkHasVibrator = Vibrator.class.getMethod("hasVibrator");
      hasVibrator = (boolean)checkHasVibrator.invoke(vibrator);
    } catch (Throwable e) { }

    this.nativePtr = nativePtr;
    
    tempFile = null;
    currentFile = null;
    
    // From here on, lifecycle callbacks reach this object until freeResources removes it.
    App.sActivity.addLifecycleListener(this);
  }
  
  /**
   * Queues the chunk at utteranceIndex with QUEUE_ADD, using its index as the utterance ID, then
   * advances the index. playText calls it once; the completion listeners call it again after each
   * chunk until the finished ID equals lastUtteranceIndex. A failed reflective call is swallowed,
   * but the index still advances.
   */
  private void speakNextUtterance() {
    String text = (String) utterances.get(utteranceIndex);
    if (speakMethod != null) {
      try {
        speakMethod.invoke(tts, text, TextToSpeech.QUEUE_ADD, null,
                String.valueOf(utteranceIndex));
      }
      catch (Throwable e) {
      }
    }
    else {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
              String.valueOf(utteranceIndex));
      tts.speak(text, TextToSpeech.QUEUE_ADD, params);
    }
    utteranceIndex++;
  }
  
  /**
   * Maps audio focus changes onto whichever player it was built for. The constructor without a
   * player builds the speech variant, which reacts to losses by stopping text playback.
   */
  @SuppressWarnings("ResultOfMethodCallIgnored")
  private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private MediaPlayer player;

    AudioFocusListener(MediaPlayer player) {
      this.player = player;
    }

    AudioFocusListener() {
      this.player = null;
    }
    
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        // A permanent loss ends playback for good, so native code gets its completion callback
        // through stopAudioPlayback or the speech stop.
        case (AudioManager.AUDIOFOCUS_LOSS) : {
          if (player != null) {
            stopAudioPlayback();
          }
          else {
            stopTextPlayback();
          }
          break;
        }
        // On a short loss, the music player is paused rather than stopped so a later gain can
        // restart it, but native code is still told playback ended at the current second, and the
        // temp file is deleted. The alert player is simply stopped.
        case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) : {
          if (player != null) {
            if (player == audioPlayer) {
              audioPlayer.pause();
              NativePlayAudioComplete(nativePtr, audioPlayer.getCurrentPosition() / 1000);
              if (currentFile != null) {
                currentFile.delete();
                currentFile = null;
              }
            }
            else {
              player.stop();
            }
          }
          else {
            stopTextPlayback();
          }
          break;
        }
        // Ducking lowers only the music player, to 20% on both channels.
        case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) : {
          if (player != null && player == audioPlayer) {
            player.setVolume(0.2f, 0.2f);
          }
          break;
        }
        // Regaining focus restores full volume and restarts the music player, including after a
        // transient pause.
        case (AudioManager.AUDIOFOCUS_GAIN) : {
          if (player != null && player == audioPlayer) {
            player.setVolume(1f, 1f);
            player.start();
          }
          break;
        }
      }
    }
  }
  
  /**
   * An empty name means the device default locale; otherwise Utils parses it. Returns null when
   * the engine lacks data or support for it, so tts must already exist.
   */
  private Locale resolveLocale(String searchLocale) {
    Locale result;
    if (searchLocale.isEmpty()) {
      result = Locale.getDefault();
    }
    else {
      result = Utils.localeFromString(searchLocale);
    }
    if (!isLocaleAvailable(result)) {
      result = null;
    }
    return result;
  }
  
  /**
   * Any result other than missing data or not supported counts as available, for example a match
   * on language only.
   */
  private boolean isLocaleAvailable(Locale searchLocale) {
    return tts.isLanguageAvailable(searchLocale) != TextToSpeech.LANG_MISSING_DATA 
     && tts.isLanguageAvailable(searchLocale) != TextToSpeech.LANG_NOT_SUPPORTED;
  }

  /**
   * Supplies the outer instance that initTts passes to the reflective constructor of the inner
   * listener class.
   */
  private MultimediaToolsImpl getSelf() {
    return this;
  }

  private boolean playSoundAsset(String soundAlias, MediaPlayer player) {
    return loadAndPrepareAsset(soundAlias, player, "sounds");
  }

  /**
   * Builds the asset path as baseUrl/alias.mp3, so alias "beep" under "sounds" opens
   * "sounds/beep.mp3". reset puts the player back in the idle state, which setDataSource requires.
   * prepare runs synchronously. Only IOException turns into false.
   */
  private boolean loadAndPrepareAsset(String resourceAlias, MediaPlayer player,
                              String baseUrl) {
    try {
      String filePath = String.format("%s/%s.mp3", baseUrl, resourceAlias);
      AssetFileDescriptor afd = App.sActivity.getAssets().openFd(filePath);
      player.reset();
      player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      player.prepare();
    }
    catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Same load sequence for a content or file Uri; any Throwable, including bad player state,
   * yields false.
   */
  private boolean loadAndPrepareUri(Uri uri, MediaPlayer player) {
    try {
      player.reset();
      player.setDataSource(App.sActivity, uri);
      player.prepare();
    }
    catch (Throwable e) {
      return false;
    }
    return true;
  }
  
  /**
   * "defaultSoundAlert" plays the system notification sound, "emptySoundAlert" plays nothing, and
   * any other name is an mp3 asset from platform_sounds or sounds. A missing asset returns false
   * before vibrating. A failed default sound only skips the sound. The sound starts only if
   * transient, duckable focus is granted, and the pattern always vibrates when a vibrator exists.
   */
  @SuppressLint("MissingPermission")
	@Keep
  @SuppressWarnings("deprecation")
  public boolean playSoundAlert(String alertName, long[] pattern, 
                                              boolean isPlatformSound) {
    // Stops an alert that is still sounding so the new one replaces it instead of overlapping.
    if (alertPlayer.isPlaying()) {
      alertPlayer.stop();
    }

    boolean needToPlay = false;
    if (alertName.equals("defaultSoundAlert")) {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      if (uri != null && loadAndPrepareUri(uri, alertPlayer)) {
        needToPlay = true;
      }
    }
    else if (!alertName.equals("emptySoundAlert")) {
      if (isPlatformSound) {
        if (!loadAndPrepareAsset(alertName, alertPlayer, "platform_sounds")) {
          return false;
        }
      }
      else {
        if (!playSoundAsset(alertName, alertPlayer)) {
          return false;
        }
      }
      needToPlay = true;
    }

    if (needToPlay) {
      if (audioManager.requestAudioFocus(alertFocusListener, AudioManager.STREAM_NOTIFICATION, 
                      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        alertPlayer.start();
    }
    
    // A repeat index of -1 plays the pattern once. On Lollipop and later, AudioAttributes and the
    // three-argument vibrate are reached by reflection ("[J" is the JVM name of long[]), with
    // notification usage; any failure silently skips vibration.
    if (hasVibrator) {
      if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          // Vibrate with notification usage audio attributes, resolved via reflection
          Class<?> audioAttributesClass = Class.forName("android.media.AudioAttributes");
          Class<?> audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");

          Object audioAttributes = audioAttributesBuilderClass.newInstance();
          audioAttributes = audioAttributesBuilderClass.getMethod("setUsage", int.class)
                  .invoke(audioAttributes, audioAttributesClass.getField("USAGE_NOTIFICATION").getInt(null));
          audioAttributes = audioAttributesBuilderClass.getMethod("build").invoke(audioAttributes);

          Method methodVibrate = Vibrator.class.getMethod("vibrate", Class.forName("[J"), int.class, audioAttributesClass);
          methodVibrate.invoke(vibrator, pattern, -1, audioAttributes);
        } catch (Throwable e) {
        }
      }
      else {
        vibrator.vibrate(pattern, -1);
      }
    }
    
    return true;
  }
  
  /**
   * Creates a new empty file in the app cache (null suffix gives ".tmp") and remembers it as
   * tempFile, replacing the previous reference. Returns its path, or null if creation fails.
   */
  @SuppressWarnings("unused")
	@Keep
  public String requestTempFilePath() {
    try {
      tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
    } catch (IOException e) {
      return null;
    }
    return tempFile.getAbsolutePath();
  }
  
  /**
   * Plays the file from requestTempFilePath, which must have been called first, since tempFile is
   * dereferenced directly.
   */
  @SuppressWarnings("unused")
	@Keep
  public boolean playAudio(int startSeconds, boolean suspensibleFile) {
    return playAudio(tempFile.getAbsolutePath(), startSeconds, suspensibleFile, false);
  }
  
  @SuppressWarnings("unused")
	@Keep
  public boolean playAudio(String soundFilePath, int startSeconds, boolean suspensibleFile) {
    return playAudio(soundFilePath, startSeconds, suspensibleFile, false);
  }
  
	/**
	 * Stops current playback first, which fires its completion callback, then loads either a
	 * platform_sounds asset or a Uri parsed from the path. Returns true when the source was
	 * prepared even if focus is refused, in which case nothing starts. startSeconds is converted
	 * to milliseconds, so 5 seeks to 5000.
	 */
	@Keep
  public boolean playAudio(String soundFilePath, int startSeconds, boolean suspensibleFile,
                           boolean isPlatformSound) {
    stopAudioPlayback();
    
    // Compares absolute path strings, so only the very file handed out by requestTempFilePath is
    // marked for deletion after playback.
    currentFile = tempFile != null && tempFile.getAbsolutePath().equals(soundFilePath) ? tempFile : null;
    keepAudioOnStop = suspensibleFile;
    boolean needToPlay = false;
    if (isPlatformSound) {
      needToPlay = loadAndPrepareAsset(soundFilePath, audioPlayer, "platform_sounds");
    }
    else {
      needToPlay = loadAndPrepareUri(Uri.parse(soundFilePath), audioPlayer);
    }
    if (needToPlay) {
      if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, 
          AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioPlayer.seekTo(startSeconds * 1000);
        audioPlayer.start();
      }
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Fixed 400 ms buzz; VibrationEffect is used from Oreo, the plain duration call before it.
   */
  @SuppressLint("MissingPermission") 
	@Keep
  public void playVibro() {
    if (hasVibrator) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(400);
      }
    }
  }
  
  /**
   * Acts only while the player is playing, so a player paused by a transient focus loss is left
   * alone. Reports the stop position in seconds and deletes a played temp file.
   */
  @SuppressWarnings("unused")
	@Keep
  public void stopAudioPlayback() {
    if (audioPlayer != null && audioPlayer.isPlaying()) {
      audioPlayer.stop();
      audioManager.abandonAudioFocus(audioFocusListener);
      NativePlayAudioComplete(nativePtr, audioPlayer.getCurrentPosition() / 1000);
      if (currentFile != null) {
        currentFile.delete();
        currentFile = null;
      }
    }
  }
  
  @SuppressWarnings("unused")
	@Keep
  public int getAudioDuration() {
    // Measures tempFile, which must exist; the three-argument overload then deletes it.
    return getAudioDuration(tempFile.getAbsolutePath(), false);
  }
  
  @SuppressWarnings("unused")
	@Keep
  public int getAudioDuration(String soundFilePath) {
    return getAudioDuration(soundFilePath, false);
  }
  
  /**
   * Uses a throwaway player, so current playback is untouched. Returns whole seconds, truncated
   * (61 500 ms gives 61), or -1 when the source can't be prepared. Deletes tempFile whatever path
   * was measured.
   */
  @SuppressWarnings("unused")
	@Keep
  public int getAudioDuration(String soundFilePath, boolean isPlatformSound) {
    MediaPlayer player = new MediaPlayer();
    int duration = -1;
    boolean needToPlay = false;
    if (isPlatformSound) {
      needToPlay = loadAndPrepareAsset(soundFilePath, player, "platform_sounds");
    }
    else {
      needToPlay = loadAndPrepareUri(Uri.parse(soundFilePath), player);
    }
    if (needToPlay) {
      duration = player.getDuration() / 1000;
      player.release();
    }
    if (tempFile != null) {
      tempFile.delete();
      tempFile = null;
    }
    return duration;
  }
  
  /**
   * Stops earlier speech, then asks for transient music focus. Text is cut into sentences; any
   * sentence over 300 characters is cut further at word boundaries. Only the first chunk is queued
   * here; the completion listeners chain the rest. Returns false for an unavailable locale, a
   * failed speak lookup or text with no chunks.
   */
  @SuppressWarnings("unused")
	@Keep
  public boolean playText(String text, String localeName, double speechRate, 
          double pitch, boolean suspensibleSpeech) {
    
    stopTextPlayback();
    
    if (audioManager.requestAudioFocus(ttsFocusListener, AudioManager.STREAM_MUSIC, 
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      
      // Read by onStop to decide whether leaving the screen ends the speech.
      keepTextOnStop = suspensibleSpeech;
      
      Locale locale = resolveLocale(localeName);
      
      utterances = new ArrayList();
      utteranceIndex = 0;
      
      if (locale == null) {
        return false;
      }
      
      tts.setLanguage(locale);
      
      tts.setSpeechRate((float)speechRate);
      tts.setPitch((float)pitch);
      
      BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
      // Newlines become spaces so a line break alone does not end a sentence and create an extra
      // utterance.
      text = text.replace('\n', ' ');
      iterator.setText(text);
      int start = iterator.first();
      for (int end = iterator.next();
         end != java.text.BreakIterator.DONE;
         start = end, end = iterator.next()) {
        
        // Walks word boundaries, keeping in previousEndInner the furthest one within 300
        // characters of startInner. When a boundary overshoots, the chunk up to previousEndInner
        // is emitted and the same boundary is tested again. With boundaries at 290 and 310, this
        // emits 0..290 and then continues from 290. If no boundary fits, as with one 650-character
        // word, hard cuts give 0..300, 300..600 and a tail of 600..650.
        final int MaxUtteranceLength = 300;
        if (end - start > MaxUtteranceLength) {
          BreakIterator wordIterator = BreakIterator.getWordInstance(locale);
          String sentence = text.substring(start, end);
          wordIterator.setText(sentence);
          int startInner = wordIterator.first();
          int endInner = wordIterator.next();
          int previousEndInner = -1;
          // After a chunk is cut, the same word boundary is checked again against the new chunk start
          while (endInner != java.text.BreakIterator.DONE) {
            if (endInner - startInner > MaxUtteranceLength) {
              if (previousEndInner != -1) {
                 utterances.add(sentence.substring(startInner, previousEndInner));
                 startInner = previousEndInner;
              }
              else {
                 utterances.add(sentence.substring(startInner, startInner + MaxUtteranceLength));
                 startInner = startInner + MaxUtteranceLength;
              }
              previousEndInner = -1;
            }
            else {
               previousEndInner = endInner;
               endInner = wordIterator.next();
            }
          }
          // Emits the remainder after the last cut, which the loop never adds itself.
          if (previousEndInner != -1) {
            utterances.add(sentence.substring(startInner, previousEndInner));
          }
        }
        else {
          utterances.add(text.substring(start, end));
        }
      }
      // Text that yields no chunks gives -1 here and is rejected below.
      lastUtteranceIndex = utterances.size() - 1;
      
      if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
        Class[] speakParams = new Class[4];
        speakParams[0] = CharSequence.class;
        speakParams[1] = Integer.TYPE;
        speakParams[2] = Bundle.class;
        speakParams[3] = String.class;
        try {
          speakMethod = TextToSpeech.class.getMethod("speak", speakParams);
        } catch (Throwable e) {
          return false;
        }
      }
      
      // An empty string is the usual case: first() is 0 and next() is DONE at once, so nothing was
      // added.
      if (utterances.isEmpty()) {
        audioManager.abandonAudioFocus(ttsFocusListener);
        return false;
      }
      speakNextUtterance();
    }
    
    return true;
  }
  
  /**
   * Acts only while the engine is speaking. Lowering lastUtteranceIndex first means a completion
   * for the chunk already queued is treated as the last, so no further chunk is queued.
   */
  @SuppressWarnings("ResultOfMethodCallIgnored")
	@Keep
  public void stopTextPlayback() {
    if (tts != null && tts.isSpeaking()) {
      lastUtteranceIndex = utteranceIndex - 1;
      tts.stop();
      audioManager.abandonAudioFocus(ttsFocusListener);
    }
  }
  
  /**
   * An empty name checks the default locale; requires initTts to have completed.
   */
  @SuppressWarnings("unused")
	@Keep
  public boolean isTextPlaybackSupported(String localeName) {
    return resolveLocale(localeName) != null;
  }
  
	/**
	 * The init callback ignores the status and, on API 15 and later, attaches the inner progress
	 * listener by reflection; otherwise it uses the older completion listener with the same
	 * chaining rule. It then creates the speech focus listener and tells native code the engine is
	 * ready.
	 */
	@Keep
  public void initTts() {
    tts = new TextToSpeech(App.sActivity, status -> {
      if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        try {
          // Looks up the inner class by its binary name and calls its constructor with the outer
          // instance, which is the hidden first parameter of an inner class.
          ttsListener = Class.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener").
                  getDeclaredConstructor(MultimediaToolsImpl.class).newInstance(getSelf());
          Method m = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
          m.invoke(tts, ttsListener);
        }
        catch (Throwable e) {
        }
      }
      else {
        TextToSpeech.OnUtteranceCompletedListener listener = new TextToSpeech.OnUtteranceCompletedListener() {
                    public void onUtteranceCompleted(String utteranceId) {
                      if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
                        utterances.clear();
                        audioManager.abandonAudioFocus(ttsFocusListener);
                        NativeOnPlayTextComplete(nativePtr);
                      }
                      else {
                        speakNextUtterance();
                      }
                    }
        };
        tts.setOnUtteranceCompletedListener(listener);
      }
      ttsFocusListener = new AudioFocusListener();

      NativeTtsInitialized(nativePtr);
    });
  }
  
  /**
   * Static natives that take the handle explicitly, so each call must pass the current nativePtr.
   */
  public static native void NativeTtsInitialized(long nativePtr);
  public static native void NativeOnPlayTextComplete(long nativePtr);
  public static native void NativePlayAudioComplete(long nativePtr, int actualPlayback);
  
  /**
   * Detaches the speech and player listeners before stopping, so stopping neither chains another
   * utterance nor reports completion. Both players are released, so the instance can't play again
   * afterwards. nativePtr is zeroed before recording is stopped without notification, and the
   * lifecycle registration is removed last.
   */
  @Keep
  public void freeResources() {
    Utils.logDebug(this + ".freeResources()");
    if (tts != null) {
      if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        try {
          Method m = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
          m.invoke(tts, new Object[]{null});
        }
        catch (Throwable e) {
        }
      }
      else {
        tts.setOnUtteranceCompletedListener(null);
      }
      
      audioManager.abandonAudioFocus(ttsFocusListener);
      stopTextPlayback();
      tts.shutdown();
    }
    
    if (audioPlayer != null) {
      audioPlayer.setOnCompletionListener(null);
      audioManager.abandonAudioFocus(audioFocusListener);
      audioPlayer.stop();
      audioPlayer.release();
      if (currentFile != null) {
        currentFile.delete();
        currentFile = null;
      }
    }
    
    if (alertPlayer != null) {
      alertPlayer.setOnCompletionListener(null);
      audioManager.abandonAudioFocus(alertFocusListener);
      alertPlayer.stop();
      alertPlayer.release();
    }
    
    nativePtr = 0;
    
    stopAudioRecording(false);

    App.sActivity.removeLifecycleListener(this);
  }
  
  @Override
  public void onPause() {
    // Background recording is suspended, or kept alive by a foreground service, when the activity
    // pauses.
    if (recordInBackground)
      pauseRecording(App.sActivity);
  }

  @Override
  public void onResume() {
    if (recordInBackground)
      resumeRecording(App.sActivity);
  }
  
  /**
   * Stops speech and audio unless the last play call marked them as able to continue.
   */
  @Override
  public void onStop() {
    if (!keepTextOnStop)
      stopTextPlayback();
    if (!keepAudioOnStop)
      stopAudioPlayback();
  }
  
  @Override
  public void onStart() {}

  /**
   * With a foreground service, removes its notification (stopForeground on Pie and later,
   * cancelling the shared notification ID before that) and stops recording without a completion
   * callback.
   */
  @Override
  public void onDestroy() {
    if (useForegroundService) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (foregroundService != null)
          foregroundService.stopForeground(true);
      }
      else
        hideNotification(App.sActivity);
      
      stopAudioRecording(false);
    }
  }

  /**
   * Keeps the bound service instance. It stays null until the connection completes, so an early
   * pauseRecording cannot promote the service yet.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      AudioForegroundService.LocalBinder localBinder = (AudioForegroundService.LocalBinder) binder;
      foregroundService = localBinder.getService();
    }

    public void onServiceDisconnected(ComponentName className) {
      foregroundService = null;
    }
  };
  
  @Override
  public void onRotate() {}
  
  /**
   * Status codes returned to native code by startAudioRecording.
   */
  private static final int STATUS_NO_ERROR = 0;
  private static final int STATUS_ERROR_RECORDING = 5;
  private static final int STATUS_ERROR_ALREADY_USED = 6;
  
  public static native boolean NativeTryLockDevices(int needForLock, int whatToClose);
  public static native void NativeUnlockDevices(int whatToOpen);
  public static native OutputStream NativeOpenAudioRecordStream(long nativePtr);
  public static native void NativeWriteAudioBuffer(long nativePtr, byte[] data, int length);
  public static native void NativeOnStopAudioRecording(long nativePtr);
  
  /**
   * Refuses to record during a call or communication session. Format 0 records AAC in MPEG-4 to
   * outputPath; format 1 records 16-bit PCM into a native stream and ignores outputPath; any other
   * value records nothing but reports success. An existing recorder of the same kind is left
   * running. On success the foreground service may be bound; on failure, stopAudioRecording cleans
   * up.
   */
  @Keep
  public int startAudioRecording(String outputPath, int outputFormat,
                                 boolean isStereo, int sampleRate,
                                 int bitRate, boolean recordInBackground,
                                 boolean useForegroundService) {

    Utils.logDebug(this + ".startAudioRecording(" + outputPath + ", " +
        outputFormat + ", " + isStereo + ", " + sampleRate + ", " +
        bitRate + ")");

    int mode = audioManager.getMode();
    if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL)
      return STATUS_ERROR_ALREADY_USED;
    
    this.recordInBackground = recordInBackground;
    this.useForegroundService = useForegroundService;
    recordingPaused = false;

    int status = STATUS_NO_ERROR;

    switch (outputFormat) {
      case 0:
        if (recorder == null) {
          try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setAudioChannels(isStereo ? 2 : 1);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
          }
          catch (IllegalStateException e) {
            // The recorder is already assigned when configuration throws, so the
            // stopAudioRecording call on failure releases it.
            status = STATUS_ERROR_ALREADY_USED;
          }
          catch (Exception e) {
            e.printStackTrace();
            status = STATUS_ERROR_RECORDING;
          }
        }
        break;
      case 1:
        if (pcmRecorder == null) {
          int channelConfig = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
          int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
          int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate,
              channelConfig,
              audioEncoding);
          // Rejects a sample rate and channel combination the device cannot capture before any
          // stream is opened.
          if (minInternalBufferSize == AudioRecord.ERROR_BAD_VALUE ||
              minInternalBufferSize == AudioRecord.ERROR) {
            status = STATUS_ERROR_RECORDING;
            break;
          }
          // The WavAudioRecorder receives this object together with the stream opened by native
          // code.
          OutputStream outputStream = NativeOpenAudioRecordStream(nativePtr);
          try {
            pcmRecorder = new WavAudioRecorder(this, outputStream, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minInternalBufferSize);
          }
          catch (IllegalStateException e) {
            status = STATUS_ERROR_ALREADY_USED;
          }
          catch (Exception e) {
            status = STATUS_ERROR_RECORDING;
          }
        }
        break;
      default:
        break;
    }
    if (status == STATUS_NO_ERROR) {
      if (useForegroundService) {
        Context applicationContext = App.sActivity.getApplicationContext();
        applicationContext.bindService(new Intent(applicationContext, AudioForegroundService.class),
            serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    else
      stopAudioRecording(recordInBackground);
    return status;
  }

  /**
   * Registers the channel on each notification build; recreating an existing channel with the same
   * values has no effect.
   */
  private static void createAudioNotificationChannel(final Context context) {
    // Notification channels exist only on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "1C Audio Channel";
      final String CHANNEL_ID = "1c_mobile_audio_channel";

      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
          NotificationManager.IMPORTANCE_DEFAULT);
      // Register the channel with the system
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Title is the app label and text the given message. The channel ID must match the one
   * registered in createAudioNotificationChannel for the notification to show on Oreo and later.
   */
  static Notification buildAudioNotification(final Context context, final String text) {
    createAudioNotificationChannel(context);

    Notification.Builder builder = new Notification.Builder(context)
            .setContentTitle(Utils.getAppLabel(context))
            .setContentText(text);
    final String CHANNEL_ID = "1c_mobile_audio_channel";

    PushNotificationService.applyIcons(context, builder);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(CHANNEL_ID);
    }
    return builder.build();
  }

  /**
   * Posts under the same ID as the foreground notification, so hideNotification removes whichever
   * of the two is showing.
   */
  private void showPausedNotification(final Context context) {
    final String PAUSED_TEXT
        = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED");

    Notification notification = buildAudioNotification(context, PAUSED_TEXT);

    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(0x70000000, notification);
  }

  private void hideNotification(final Context context) {
    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(0x70000000);
  }

  /**
   * In foreground mode the recording is not paused: the service is promoted with an in-progress
   * notification, and true is returned even if the service is not yet connected. If promotion
   * throws, foreground mode is dropped and the normal pause runs. Otherwise the WAV recorder
   * pauses, MediaRecorder pauses by reflection on Nougat and later, or is stopped outright before
   * Nougat with false returned.
   */
  public boolean pauseRecording(final Context context) {
    if (useForegroundService) {
      try {
        if (foregroundService != null) {
          final String IN_PROGRESS_TEXT = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS");

          Notification notification = buildAudioNotification(context, IN_PROGRESS_TEXT);

          // Android 11 and later need the microphone service type to keep capturing in the
          // background.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            foregroundService.startForeground(0x70000000, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            foregroundService.startForeground(0x70000000, notification);
          else {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0x70000000, notification);
          }
        }
        return true;
      }
      catch (Throwable e) {
        useForegroundService = false;
      }
    }

    if (pcmRecorder != null) {
      pcmRecorder.pause();
      showPausedNotification(context);
    }
    else if (recorder != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
          Method pauseMethod = recorder.getClass().getDeclaredMethod("pause");
          pauseMethod.invoke(recorder);
          showPausedNotification(context);
        }
        catch (Exception e) {
          return false;
        }
      }
      else {
        stopAudioRecording(recordInBackground);
        showPausedNotification(context);
        return false;
      }
    }
    else
      return false;

    recordingPaused = true;
    return true;
  }

  /**
   * In foreground mode, removing the notification is enough, since recording never paused.
   * Otherwise the paused notification is cleared and whichever recorder was paused resumes. A
   * MediaRecorder stopped before Nougat is already null here, so nothing resumes.
   */
  public void resumeRecording(final Context context) {
    if (useForegroundService) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (foregroundService != null)
          foregroundService.stopForeground(true);
      }
      else
        hideNotification(context);
    }
    else {
      hideNotification(context);
      if (recordingPaused) {
        if (pcmRecorder != null)
          pcmRecorder.resume();
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          try {
            Method resumeMethod = recorder.getClass().getDeclaredMethod("resume");
            resumeMethod.invoke(recorder);
          }
          catch (Exception e) {
          }
        }
        recordingPaused = false;
      }
    }
  }

  /**
   * Forwards a captured buffer unchanged to native code under the current handle.
   */
  public void writeAudioBuffer(byte[] data, int length) {
    NativeWriteAudioBuffer(nativePtr, data, length);
  }

  public void onStopAudioRecording() {
    Utils.logDebug(this + ".onStopAudioRecording()");
    NativeOnStopAudioRecording(nativePtr);
  }
  
  // Called on the WAV recorder's thread when it ends: tells the engine the recording stopped.
  public void notifyRecordingStopped() {
    // Skipped after freeResources has zeroed the handle; otherwise the callback is moved to the UI
    // thread.
    if (nativePtr != 0)
      App.sActivity.runOnUiThread(() -> {
        onStopAudioRecording();
      });
  }

  /**
   * Unbinds the service, stops the WAV recorder and stops and releases the MediaRecorder.
   * notifyComplete is honoured only in the MediaRecorder branch, where the callback is posted to
   * the UI thread.
   */
  @SuppressWarnings("ResultOfMethodCallIgnored")
	@Keep
  public void stopAudioRecording(boolean notifyComplete) {
    Utils.logDebug(this + ".stopAudioRecording()");

    // Unbinding is attempted only while connected, because unbinding a connection that is not
    // bound throws.
    if (useForegroundService && foregroundService != null) {
      Context applicationContext = App.sActivity.getApplicationContext();
      applicationContext.unbindService(this.serviceConnection);
      foregroundService = null;
    }

    if (pcmRecorder != null) {
      pcmRecorder.stop();
      pcmRecorder = null;
    }

    if (recorder != null) {
      try {
        // MediaRecorder.stop throws a RuntimeException when no data was captured; it is ignored so
        // release still runs.
        recorder.stop();
      }
      catch (RuntimeException e) { 
      }
      recorder.release();
      recorder = null;
      if (notifyComplete)
        App.sActivity.runOnUiThread(() -> {
          onStopAudioRecording();
        });
    }
  }
  
  /**
   * Public and kept so initTts can find it by name. onError ends the whole sequence and reports
   * completion; onDone either finishes at the last chunk ID or queues the next chunk.
   */
  @SuppressLint("NewApi")
  @Keep
  public class TTSUtteranceProgressListener extends UtteranceProgressListener {
    public void onStart(String utteranceId) {}

    public void onError(String utteranceId) {
      utterances.clear();
      audioManager.abandonAudioFocus(ttsFocusListener);
      NativeOnPlayTextComplete(nativePtr);
    }

    public void onDone(String utteranceId) {
      if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
        utterances.clear();
        audioManager.abandonAudioFocus(ttsFocusListener);
      	NativeOnPlayTextComplete(nativePtr);
      }
      else {
        speakNextUtterance();
      }
    }
  }
}
