/*
 * A full-screen activity captures a photo, a video or an audio clip for a native caller and hands
 * the outcome back through a native callback. The static show method packs the parameters for one
 * mode into intent extras, and onCreate reads them back. It then builds either the audio layout or
 * a camera screen driven by a CameraController implementation chosen by reflection. onClick moves
 * each mode from capturing to a review screen (photo preview, audio or video playback) and on to
 * one of the finish methods, which set outputPath, resultMimeType, resultCode and resultPath.
 * onDestroy releases the camera and reports those fields through NativeOnResult, then clears
 * nativeHandle. The static angle fields are shared by the orientation listener, the layout helpers
 * and the rotation animations, so controls created later match the current device angle.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureActivity extends Activity implements View.OnClickListener {

	static {
		// Enables AppCompat's support for vector drawables loaded from resources. It runs once
		// when the class loads, before any button fetches its icon through AppCompatResources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * The subdirectory paths below are concatenated once during static initialization, so
	 * reassigning mediaRootDir afterwards does not change them. onCreate deletes this whole cache
	 * directory, and startVideoRecording creates its output file under videoDir.
	 */
	public static String mediaRootDir = "multimedia";
	public static String audioDir = mediaRootDir + "/audio";
	public static String videoDir = mediaRootDir + "/video";
	public static String photoDir = mediaRootDir + "/photo";

	// Control angles in degrees: the last applied one and the one reported by the orientation listener.
	public static int previousAngle = 0;
	public static int currentAngle = 0;
	/**
	 * Set in onCreate from Utils.isPortraitOrientation. When false, adjustForPortrait adds 90
	 * degrees to every control rotation. Like the angle fields above, it is static and so keeps
	 * its value across activity instances.
	 */
	public static boolean isPortraitDevice = true;
	public OrientationEventListener orientationListener;

	public FrameLayout rootLayout;
	/**
	 * The native caller's handle. A non-zero value means the result has not been reported yet;
	 * onDestroy reports it once and then sets it to 0.
	 */
	public long nativeHandle;
	/**
	 * 0 marks success. onBackPressed sets 1, finishWithCameraError sets 2, finishWithSaveError
	 * sets 3 and finishWithFailure sets 4. finishWithResultCode passes through a non-zero start
	 * code from the native recorder, or 5 when no native tools object is available.
	 */
	public int resultCode = 0;
	/**
	 * The file produced by the current capture. Every failure and cancel path sets it to null, and
	 * releaseRecorder also clears it when stopping the recorder throws.
	 */
	public String outputPath;
	public String resultMimeType;
	/**
	 * Despite its name, it carries the error message passed to finishWithCameraError or
	 * finishWithSaveError, not a file path.
	 */
	public String resultPath;
	/**
	 * The last orientation applied by the multi-window layout listener. It starts at -1 so the
	 * first real orientation always differs and gets applied.
	 */
	public int sensorOrientation = -1;

	//common
	public int mode;
	//input parameters photo
	public int width;
	public int height;
	public int quality;
	public boolean monochrome;
	/**
	 * Cycled through 0, 1 and 2 by the flash button. updateFlashIcon treats 0 as off, 1 as on and
	 * any other value as auto.
	 */
	public int flashMode;
	public String photoStamp;
	public boolean autoRotate;

	//input parameters audio
	public String audioOutputPath;
	public int audioFormat;
	public boolean audioStereo;
	public int audioSampleRate;
	public int audioBitRate;
	/**
	 * When true, onCreate starts audio recording immediately instead of waiting for a tap on the
	 * capture button.
	 */
	public boolean startRecordingFlag;
	/**
	 * When true, finishRecording returns the audio straight away and skips the playback screen.
	 */
	public boolean disableListening;
	/**
	 * When true, the screen is not kept on while recording, and onPause leaves the chronometer
	 * running.
	 */
	public boolean backRecording;

	/**
	 * Photo/Video capture button.
	 */
	public ImageButton captureButton;
	/**
	 * Button allowing to switch from front camera to back camera.
	 */
	public ImageButton switchButton;
	public ImageButton closeButton;
	/**
	 * Shows preview image captured from camera.
	 */
	public PhotoPreviewView previewView;
	/**
	 * Contains preview image captured from camera.
	 */
	public RotatingFrameLayout previewContainer;
	/**
	 * Contains Close and OK buttons used on preview screen.
	 */
	public RotatingFrameLayout overlayContainer;
	/**
	 * OK button.
	 */
	public ImageButton okButton;
	/**
	 * Non-null while PhotoSaveTask is still processing the captured photo. A tap on OK during that
	 * time shows the spinner, and the task finishes the activity once it completes.
	 */
	public PhotoSaveTask saveTask;

	// Chronometer and flash
	public Chronometer chronometer;
	public ImageButton flashButton;

	//Audio
	public ImageView micIcon;

	//Video
	public MediaRecorder recorder;
	public ImageButton playButton;
	public MediaPlayer player;
	/**
	 * True between a successful start and the stop of an audio or video recording. onClick,
	 * onPause and onResume branch on it.
	 */
	public boolean recording;
	/**
	 * Drives the 50 ms ticker that advances the playback labels and seek bar. Removing its
	 * callbacks stops the ticker.
	 */
	public Handler progressHandler;
	/**
	 * Playback position in milliseconds.
	 */
	public long playedPosition;
	/**
	 * Whether the playback UI counts time as running. playStartTime is the wall-clock time of the
	 * last tick or resume, and the gap since then is added to playedPosition.
	 */
	public boolean playing;
	public long playStartTime;
	public SeekBar seekBar;
	/**
	 * Runs the blink of the capture button while audio is recording. stopAudioRecording cancels
	 * it.
	 */
	public Timer recordTimer;
	/**
	 * Set once the recorder has been prepared, so releaseRecorder knows it must reset the recorder
	 * before releasing it.
	 */
	public boolean recorderPrepared;
	/**
	 * The elapsedRealtime at which onPause froze the audio chronometer, or 0 when it is not
	 * frozen. onResume uses it to shift the chronometer base.
	 */
	public long pausedElapsed;

	/**
	 * Reused by formatTime, which sets its zone to UTC on every call before reading the hour
	 * field.
	 */
	public Calendar calendar = Calendar.getInstance();
	public TimeZone utcZone = TimeZone.getTimeZone("UTC");
	public CameraController cameraImpl;
	/**
	 * True while the live camera preview is the active screen, and false on the photo preview and
	 * the video playback screen. onClick uses it to decide whether a tap captures or reviews.
	 */
	public boolean cameraReady;
	/**
	 * Non-null only between showProgress and hideProgress. PhotoSaveTask checks it to decide
	 * whether to finish on its own, and tryResume refuses to leave the photo preview while it is
	 * shown.
	 */
	public ProgressBar progressSpinner;
	public TextView elapsedText;
	public TextView durationText;

	/**
	 * Returns the native multimedia tools object that records audio. A null return makes
	 * startAudioRecording finish with result code 5.
	 */
	public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long mobileApplicationHandle);

	public static Class cameraImplClass = null;
	/**
	 * Chooses the camera implementation once and caches the class in a static field, so the choice
	 * holds for the whole process. On API 22 and above it loads CameraNewImpl by name and asks its
	 * static isCamera2ApiSupported whether it can be used. It falls back to CameraOldImpl on older
	 * systems, when that method returns false, or on any exception, including a missing class.
	 */
	public static Class getCameraClass() {
		if (cameraImplClass == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					Class test = Class.forName("com.e1c.mobile.CameraNewImpl");
					// isCamera2ApiSupported is static, so the receiver passed to invoke is
					// ignored.
					Boolean supported = (Boolean)test.getDeclaredMethod("isCamera2ApiSupported").invoke(test);
					if (supported) {
						cameraImplClass = test;
					}
				}
				if (cameraImplClass == null) {
					cameraImplClass = CameraOldImpl.class;
				}
			} catch(Exception e) {
				e.printStackTrace();
				cameraImplClass = CameraOldImpl.class;
			}
		}
		return cameraImplClass;
	}

	/**
	 * Instantiates the chosen class through its declared no-argument constructor. It returns null
	 * on any exception, and onCreate then finishes with a camera error.
	 */
	public static CameraController createCameraImpl() {
		try {
			Class cls = getCameraClass();
			Constructor constructor = cls.getDeclaredConstructor();
			return (CameraController)constructor.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * requestWindowFeature only takes effect before content is set, so onCreate calls this ahead
	 * of setContentView.
	 */
	public final void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Keep
	public static boolean isCameraSupported() {
		DeviceToolsManager.turnFlashlightOff();
		try {
			return Camera.getNumberOfCameras() > 0;
		} catch(Exception e) {
			return false;
		}
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraType) {
		if (isCameraSupported()) {
			DeviceToolsManager.turnFlashlightOff();
			try {
				Class cls = getCameraClass();
				return (Boolean) cls.getDeclaredMethod("isSpecificDeviceCameraSupported", Integer.TYPE)
						.invoke(cls, cameraType);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Keep
	public static int[] getSupportedCameraResolutions(int cameraType) {
		if (isSpecificDeviceCameraSupported(cameraType)) {
			DeviceToolsManager.turnFlashlightOff();
			try {
				Class cls = getCameraClass();
				return (int[]) cls.getDeclaredMethod("getSupportedCameraResolutions", Integer.TYPE)
						.invoke(cls, cameraType);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Calls the implementation's static hasSeveralCameras by reflection and returns false on any
	 * error. With false, addControls leaves out the switch button.
	 */
	public static boolean hasSeveralCameras() {
		try {
			Class cls = getCameraClass();
			return (Boolean) cls.getDeclaredMethod("hasSeveralCameras").invoke(cls);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs both the system flash feature and an implementation that reports a flashlight. Before
	 * cameraImpl is created, it answers false.
	 */
	public final boolean hasFlash() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
			&& cameraImpl != null && cameraImpl.hasFlashlight();
	}

	/**
	 * Static entry point that starts the activity from App.sActivity. Only the extras for the
	 * given mode are written, under the same keys that readIntentExtras reads, so any key change
	 * must be made in both places. For an unknown mode, only the handle and the mode are sent.
	 * displayRotation is captured here, before the new activity exists, and onCreate turns it into
	 * the starting control angle.
	 */
	@Keep
	public static void show(long nativeHandle, int mode, int cameraType, int width, int height, int quality,
			boolean monochrome, int flashMode, String photoStamp
		, String audioOutputPath, int audioFormat, boolean audioStereo, int audioSampleRate, int audioBitRate
		, boolean startRecordingFlag, boolean disableListeningFlag ,boolean autoRotate, boolean backRecording) {
		DeviceToolsManager.turnFlashlightOff();
		displayRotation = Utils.getDisplayRotation();
		Activity parent = App.sActivity;
		Intent intent = new Intent(parent, CaptureActivity.class);
		Bundle extras = new Bundle();
		extras.putLong("native", nativeHandle);
		extras.putInt("mode", mode);

		switch (mode) {
			case MODE_PHOTO:
				extras.putInt("camera_type", cameraType);
				extras.putInt("width", width);
				extras.putInt("height", height);
				extras.putInt("quality", quality);
				extras.putBoolean("monochrome", monochrome);
				extras.putInt("flashlight", flashMode);
				extras.putString("photostamp", photoStamp);
				extras.putBoolean("autorotate", autoRotate);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				break;
			case MODE_AUDIO:
				extras.putString("audio_output_filepath", audioOutputPath);
				extras.putInt("audio_format", audioFormat);
				extras.putBoolean("audio_stereo", audioStereo);
				extras.putInt("audio_sample_rate", audioSampleRate);
				extras.putInt("audio_encoding_bit_rate", audioBitRate);
				extras.putBoolean("startrecording", startRecordingFlag);
				extras.putBoolean("disablelistening", disableListeningFlag);
				extras.putBoolean("back_recording", backRecording);
				// Audio uses SINGLE_TOP while photo and video are kept out of recents, so each
				// mode starts with different task flags.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case MODE_VIDEO:
				extras.putInt("camera_type", cameraType);
				extras.putInt("quality", quality);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				break;
		}

		intent.putExtras(extras);
		parent.startActivity(intent);
	}

	/**
	 * Returns true when it took the activity from a review screen back to capturing, and false
	 * when there was nothing to undo, which lets onBackPressed close the activity. In audio mode,
	 * a null captureButton means recording was stopped (removeControls cleared it), so playback is
	 * torn down and the capture controls and a zeroed chronometer are rebuilt. In video mode, a
	 * false cameraReady means the playback screen is showing. For photos it leaves the preview
	 * only while no save spinner is waiting.
	 */
	public final boolean tryResume() {
		if (mode == MODE_AUDIO) {
			if (captureButton == null) {
				releasePlayback();
				addCloseButton(rootLayout, false);
				addCaptureButton();
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.setVisibility(View.VISIBLE);
				micIcon.setImageResource(R.drawable.microphone_off);
				return true;
			}
		} else if(mode == MODE_VIDEO) {
			if (!cameraReady) {
				releaseVideoPlayback();
				addTimer();
				cameraImpl.onResume();
				cameraReady = true;
				return true;
			}
		} else if (!cameraReady && progressSpinner == null) {
			removePhotoPreview();
			cameraImpl.onResume();
			cameraReady = true;
			return true;
		}
		return false;
	}

	//region Layout construction
	/**
	 * Reads input extra values.
	 * @return camera type.
	 */
	public final int readIntentExtras() {
		// Stays -1 when there are no extras or the mode is audio, because only photo and video
		// read a camera type.
		int cameraType = -1;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			nativeHandle = extras.getLong("native");
			// mode is assigned inside the switch expression. Bundle.getInt returns 0 for a missing
			// key, so absent extras select MODE_PHOTO.
			switch(mode = extras.getInt("mode")) {
			case MODE_PHOTO:
				cameraType = extras.getInt("camera_type");
				width = extras.getInt("width");
				height = extras.getInt("height");
				quality = extras.getInt("quality");
				monochrome = extras.getBoolean("monochrome");
				flashMode = extras.getInt("flashlight");
				photoStamp = extras.getString("photostamp");
				autoRotate = extras.getBoolean("autorotate");
				break;
			case MODE_VIDEO:
				cameraType = extras.getInt("camera_type");
				quality = extras.getInt("quality");
				break;
			case MODE_AUDIO:
				audioOutputPath = extras.getString("audio_output_filepath");
				audioFormat = extras.getInt("audio_format");
				audioStereo = extras.getBoolean("audio_stereo");
				audioSampleRate = extras.getInt("audio_sample_rate");
				audioBitRate = extras.getInt("audio_encoding_bit_rate");
				startRecordingFlag = extras.getBoolean("startrecording");
				disableListening = extras.getBoolean("disablelistening");
				backRecording = extras.getBoolean("back_recording");
				break;
			}
		}
		return cameraType;
	}

	/**
	 * Builds the camera-screen controls. The switch button is added only with several cameras, the
	 * flash button only in photo mode when a flash exists, and the timer only in video mode. Each
	 * add method skips a control that already exists.
	 */
	public final void addControls() {
		Utils.logDebug(this + ".addButtons()");
		addCloseButton(rootLayout, true);
		addCaptureButton();
		if (hasSeveralCameras()) {
			addSwitchButton();
		}
		if (mode == MODE_PHOTO) {
			if (hasFlash()) {
				addFlashButton();
			}
		}
		if(mode == MODE_VIDEO) {
			addTimer();
		}
	}

	// Removes the close, capture, switch and flash buttons, and the video timer.
	public final void removeControls() {
		Utils.logDebug(this + ".removeControls()");
		if(closeButton != null) {
			closeButton.setOnClickListener(null);
			rootLayout.removeView(closeButton);
			closeButton = null;
		}
		if(captureButton != null) {
			captureButton.setOnClickListener(null);
			rootLayout.removeView(captureButton);
			captureButton = null;
		}
		if(switchButton != null) {
			switchButton.setOnClickListener(null);
			rootLayout.removeView(switchButton);
			switchButton = null;
		}
		if(flashButton != null) {
			flashButton.setOnClickListener(null);
			rootLayout.removeView(flashButton);
			flashButton = null;
		}
		if(mode == MODE_VIDEO && chronometer != null) {
			chronometer.stop();
			rootLayout.removeView(chronometer);
			chronometer = null;
		}
	}
	//endregion

	//region Buttons
	//region Capture button
	public final FrameLayout.LayoutParams getCaptureButtonLayout(int angle) {
		// A 64 dp square with 10 dp margins at the bottom centre, moved to the top centre when the
		// angle is 180.
		Utils.logDebug(this + ".getCaptureButtonLayout( " + angle + " )");
		final int dpImageSize = 64;
		final int dpSpace = 10;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(this, dpImageSize), Utils.dpToPx(this, dpImageSize));
		int space = Utils.dpToPx(this, dpSpace);
		params.setMargins(space, space, space, space);
		params.gravity = angle == 180 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return params;
	}

	public final void addCaptureButton() {
		Utils.logDebug(this + ".addCaptureButton() mCaptureButton = " + captureButton);
		if(captureButton == null) {
			captureButton = new ImageButton(this);
			// Audio gets the grey round background and every other mode the default one. The photo
			// icon is used for photo mode, and the record icon for audio and video.
			captureButton.setBackground(AppCompatResources.getDrawable(this, mode == MODE_AUDIO ? R.drawable.round_btn_back_grey : R.drawable.round_btn_back));
			captureButton.setImageDrawable(AppCompatResources.getDrawable(this, mode == MODE_PHOTO ? R.drawable.photo_capture : R.drawable.record_start));
			captureButton.setOnClickListener(this);
			if (mode == MODE_PHOTO) {
				// Photo mode adds 3 dp of padding and FIT_CENTER so the shutter icon scales inside
				// the round background.
				int p = Utils.dpToPx(this, 3);
				captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				captureButton.setPadding(p, p, p, p);
			}
			// Position and rotation come from currentAngle at creation time, so a button recreated
			// after the device turned matches the other controls.
			rootLayout.addView(captureButton, getCaptureButtonLayout(currentAngle));
			captureButton.setRotation(adjustForPortrait(currentAngle));
		}
	}
	//endregion Capture button

	//region Switch button
	public final FrameLayout.LayoutParams getSwitchButtonLayout(int angle) {
		final int dpImageSize = 56;
		final int dpSpace = 10;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(this, dpImageSize), Utils.dpToPx(this, dpImageSize));
		int space = Utils.dpToPx(this, dpSpace);
		params.setMargins(space, space, space, space);
		// Bottom right by default, and top left when the angle is 180.
		params.gravity = angle == 180 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
		return params;
	}

	public final void addSwitchButton() {
		if (switchButton == null) {
			switchButton = new ImageButton(this);
			switchButton.setBackgroundResource(R.drawable.round_btn_back);
			switchButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.camera_switch));
			rootLayout.addView(switchButton, getSwitchButtonLayout(currentAngle));
			switchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cameraImpl.switchCamera();
				}
			});
			switchButton.setRotation(adjustForPortrait(currentAngle));
		}
	}
	//endregion Switch button

	//region Flash button
	public final FrameLayout.LayoutParams getFlashButtonLayout(int angle) {
		final int dpImageSize = 56;
		final int dpSpace = 10;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(this, dpImageSize), Utils.dpToPx(this, dpImageSize));
		int space = Utils.dpToPx(this, dpSpace);
		params.setMargins(space, space, space, space);
		// Top right at 180 degrees and top left at 270. At 0 and 90 degrees it sits bottom left.
		params.gravity = angle == 180 ? Gravity.TOP | Gravity.RIGHT
			: angle == 270 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT;
		return params;
	}

	public final void addFlashButton() {
		if (flashButton == null) {
			flashButton = new ImageButton(this);
			flashButton.setBackgroundResource(R.drawable.round_btn_back);
			updateFlashIcon();
			flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rootLayout.addView(flashButton, getFlashButtonLayout(currentAngle));
			flashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cycles off, on, auto and back to off; for example, 2 becomes (2 + 1) % 3 =
					// 0. The icon is updated before the camera implementation receives the new
					// value.
					flashMode = (flashMode + 1) % 3;
					updateFlashIcon();
					cameraImpl.setFlashModeValue(flashMode);
				}
			});
			flashButton.setRotation(adjustForPortrait(currentAngle));
		}
	}

	/**
	 * Requires flashButton to exist. A mode that is neither 0 nor 1 shows the auto icon.
	 */
	public final void updateFlashIcon() {
		int iconId;
		switch (flashMode) {
			case FLASHLIGHT_MODE_OFF: {
				iconId = R.drawable.camera_flash_off_btn;
				break;
			}
			case FLASHLIGHT_MODE_ON: {
				iconId = R.drawable.camera_flash_on_btn;
				break;
			}
			default: {
				iconId = R.drawable.camera_flash_auto_btn;
				break;
			}
		}
		flashButton.setImageDrawable(AppCompatResources.getDrawable(this, iconId));
	}
	//endregion Flash button

	//region OK button
	public final FrameLayout.LayoutParams getOkButtonLayout() {
		// Anchored bottom-end regardless of angle; on preview screens the rotating container
		// around it turns the whole overlay instead.
		final int dpImageSize = 64;
		final int dpSpace = 10;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(this, dpImageSize), Utils.dpToPx(this, dpImageSize));
		int space = Utils.dpToPx(this, dpSpace);
		params.setMargins(space, space, space, space);
		params.gravity = Gravity.BOTTOM | Gravity.END;
		return params;
	}

	/**
	 * Always creates a new button, unlike addCloseButton, so callers that remove the OK button
	 * also clear okButton.
	 */
	public final void addOkButton(FrameLayout layout) {
		okButton = new ImageButton(this);
		okButton.setBackgroundResource(R.drawable.round_btn_back_green);
		okButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_ok));
		okButton.setOnClickListener(this);
		layout.addView(okButton, getOkButtonLayout());
	}
	//endregion OK button

	//region Close button
	public final FrameLayout.LayoutParams getCloseButtonLayout(int angle, boolean cam) {
		// The angle is applied only on the camera screen (cam true): 90 puts the button top right,
		// 270 bottom left and 180 bottom right. Every other case stays top left, because preview
		// containers rotate as a whole.
		final int dpImageSize = 48;
		final int dpSpace = 10;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.dpToPx(this, dpImageSize), Utils.dpToPx(this, dpImageSize));
		int space = Utils.dpToPx(this, dpSpace);
		params.setMargins(space, space, space, space);
		int gravity = Gravity.TOP | Gravity.LEFT;
		if (cam) {
			if (angle == 90) {
				gravity = Gravity.TOP | Gravity.RIGHT;
			} else if (angle == 270) {
				gravity = Gravity.BOTTOM | Gravity.LEFT;
			} else if (angle == 180) {
				gravity = Gravity.BOTTOM | Gravity.RIGHT;
			}
		}
		params.gravity = gravity;
		return params;
	}

	public final void addCloseButton(FrameLayout layout, boolean cam) {
		// Does nothing if a close button already exists, so callers must clear closeButton before
		// moving it to another container. For example, onPhotoCaptured calls removeControls before
		// showPhotoPreview adds a new one to the overlay.
		if(closeButton == null) {
			closeButton = new ImageButton(this);
			// Grey background on photo and video review screens, and the default background on the
			// camera screen and in every audio screen.
			closeButton.setBackgroundResource(!cam && mode != MODE_AUDIO ? R.drawable.round_btn_back_grey : R.drawable.round_btn_back);
			closeButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_close));
			closeButton.setOnClickListener(this);
			layout.addView(closeButton, getCloseButtonLayout(currentAngle, cam));
			// Only the camera-screen close button is rotated on its own; a review-screen button
			// turns with its container.
			if(cam) {
				closeButton.setRotation(adjustForPortrait(currentAngle));
			}
		}
	}
	//endregion Close button

	//region Auto rotation
	public final void initOrientationListener() {
		if (orientationListener == null) {
			// Created once per activity. onStart enables it and onStop disables it, so sensor
			// callbacks only arrive while the activity is visible.
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

				// The time of the last angle change still waiting to be applied, or 0 when none is
				// pending.
				public long mCurrentTime = 0;
				public int mCurrentOrientation = previousAngle;
				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
						// Turns the sensor degrees into a control angle running the opposite way,
						// with 45-degree boundaries. For example, 10 gives 395 / 90 * 90 = 360,
						// which normalizes to 0, and 100 gives 305 / 90 * 90 = 270. Sensor values
						// 46 to 135 map to 270, 136 to 225 map to 180, 226 to 315 map to 90, and
						// everything else maps to 0.
						currentAngle = normalizeAngle((405 - orientation) / 90 * 90);
						if(mCurrentOrientation != currentAngle) {
							// Remember when the angle changed; controls rotate once it stays for 150 ms.
							mCurrentTime = System.currentTimeMillis();
							mCurrentOrientation = currentAngle;
						}
					}
					// The new angle is applied only after it has held for more than 150 ms. The
					// check runs on every callback, including unknown-orientation ones, so the
					// change lands on the first callback after the delay has passed.
					if(mCurrentTime != 0 && (System.currentTimeMillis() - mCurrentTime) > 150) {
						mCurrentTime = 0;
						if (previousAngle != currentAngle) {
							Utils.logDebug(this + ".onOrientationChanged() mPreviousAngle = " + previousAngle + ", mCurrentAngle = " + currentAngle);
							// The old angle is passed first so the animation starts from where the
							// controls were. previousAngle is only updated afterwards.
							changeControlsOrientation(previousAngle, currentAngle);
							previousAngle = currentAngle;
						}
					}
				}
			};
		}
	}

	/**
	 * Only subtracts whole turns from values of 360 or more, and leaves negative values unchanged.
	 * The callers here pass at most 450, which needs a single subtraction.
	 */
	public final int normalizeAngle(int angle) {
		while(angle >= 360) {
			angle -= 360;
		}
		return angle;
	}

	/**
	 * For example, on a landscape device 270 becomes 360 and then 0, and 0 becomes 90.
	 */
	public final int adjustForPortrait(int angle) {
		// the button rotates to the angle provided
		// landscape devices get an extra 90 degrees
		return isPortraitDevice ? angle : normalizeAngle(angle + 90);
	}

	/**
	 * Changes angles values of buttons.
	 * @param prevAngle previous screen angle to animate from.
	 * @param angle screen angle.
	 */
	public final void changeControlsOrientation(int prevAngle, int angle) {
		// First it moves each control to its new position using the raw screen angle. It then
		// converts both angles to view rotations and animates the turn. Each button's rotation
		// property is reset to 0 before a fill-after RotateAnimation is started, so the final pose
		// comes only from the animation and the two rotations are not added together. The
		// chronometer and the preview containers are set directly, without animation.
		Utils.logDebug(this + ".changeControlsOnOrientationChange( " + prevAngle + ", " + angle + " )");
		if(captureButton != null) {
			captureButton.setLayoutParams(getCaptureButtonLayout(angle));
		}
		if(switchButton != null) {
			switchButton.setLayoutParams(getSwitchButtonLayout(angle));
		}
		if(flashButton != null) {
			flashButton.setLayoutParams(getFlashButtonLayout(angle));
		}
		if (mode == MODE_VIDEO && chronometer != null) {
			chronometer.setLayoutParams(getTimerLayout(angle));
		}
		// The close button follows the angle only on the photo or video camera screen; in audio
		// mode and on review screens it keeps its place.
		if (mode != MODE_AUDIO && previewContainer == null && closeButton != null) {
			closeButton.setLayoutParams(getCloseButtonLayout(angle, true));
		}

		// From here on, both values are view rotations that include the extra 90 degrees for
		// landscape devices.
		prevAngle = adjustForPortrait(prevAngle);
		angle = adjustForPortrait(angle);

		if(captureButton != null) {
			captureButton.setRotation(0);
			captureButton.startAnimation(createRotateAnimation(prevAngle, angle, captureButton.getWidth() >> 1, captureButton.getHeight() >> 1));
		}
		if(flashButton != null) {
			flashButton.setRotation(0);
			flashButton.startAnimation(createRotateAnimation(prevAngle, angle, flashButton.getWidth() >> 1, flashButton.getHeight() >> 1));
		}
		if(switchButton != null) {
			switchButton.setRotation(0);
			switchButton.startAnimation(createRotateAnimation(prevAngle, angle, switchButton.getWidth() >> 1, switchButton.getHeight() >> 1));
		}
		if (mode == MODE_VIDEO && chronometer != null) {
			chronometer.setPivotX(chronometer.getWidth() >> 1);
			chronometer.setPivotY(chronometer.getHeight() >> 1);
			// The pivot is centred first so the text turns in place.
			chronometer.setRotation(angle);
		}
		// Once a preview exists, its containers carry the rotation for everything inside them,
		// including the close button, so that button is not animated separately.
		if(previewContainer != null) {
			previewContainer.setRotation(angle); // Change image preview rotation.
			if(overlayContainer != null) {
				overlayContainer.setRotation(angle); // Change OK and Close buttons layout rotation.
			}
		} else if (closeButton != null) {
			closeButton.setRotation(0);
			closeButton.startAnimation(createRotateAnimation(prevAngle, angle, closeButton.getWidth() >> 1, closeButton.getHeight() >> 1));
		}
	}

	/**
	 * Makes the turn between 0 and 270 take the short way. 0 to 270 becomes 360 to 270, a turn of
	 * -90 instead of +270, and 270 to 0 becomes 270 to 360. The animation lasts 300 ms and keeps
	 * its final angle afterwards.
	 */
	public final Animation createRotateAnimation(int previous, int angle, float pivotX, float pivotY) {
		if(previous == 0 && angle == 270) {
			previous = 360;
		} else if(previous == 270 && angle == 0) {
			angle = 360;
		}
		Animation anim = new RotateAnimation(previous, angle, pivotX, pivotY);
		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		return anim;
	}
	//endregion Auto rotation

	//region Progress
	public final void showProgress() {
		// Shows a centred white spinner and makes the whole window ignore touches until
		// hideProgress. PhotoSaveTask treats the spinner's presence as the signal that OK was
		// already pressed.
		progressSpinner = new ProgressBar(this);
		progressSpinner.setIndeterminate(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		rootLayout.addView(progressSpinner, params);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		progressSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	}

	public final void hideProgress() {
		// Restores touch input and clears progressSpinner, which again allows tryResume to leave
		// the photo preview.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		rootLayout.removeView(progressSpinner);
		progressSpinner = null;
	}
	//endregion Progress

	//region Photo preview
	public final void showPhotoPreview(Bitmap image, PhotoTransform photoInfo) {
		// Adds two full-screen rotating containers: one for the photo, and one above it holding OK
		// and close. Both are turned to currentAngle. The rotation offset from photoInfo is
		// applied only when its matrix is non-null.
		previewContainer = new RotatingFrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		rootLayout.addView(previewContainer, params);

		previewView = new PhotoPreviewView(this);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params2.gravity = Gravity.CENTER;
		if (photoInfo.matrix != null) {
			previewContainer.setOffset(photoInfo.rotationDegrees);
		}
		previewContainer.addView(previewView, params2);
		// The mirrored flag flips the image horizontally inside the view.
		previewView.showPhoto(image, photoInfo.mirrored);
		previewContainer.setRotation(currentAngle);

		overlayContainer = new RotatingFrameLayout(this);
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params3.gravity = Gravity.CENTER;
		rootLayout.addView(overlayContainer, params3);
		addOkButton(overlayContainer);
		addCloseButton(overlayContainer, false);
		overlayContainer.setRotation(currentAngle);
	}

	public final void removePhotoPreview() {
		// Does nothing when no preview is showing. The overlay is removed in the same step because
		// showPhotoPreview always creates both containers together. Clearing okButton and
		// closeButton lets later add calls build fresh buttons.
		if(previewContainer != null) {
			previewContainer.removeAllViews();
			previewView = null;
			rootLayout.removeView(previewContainer);
			previewContainer = null;
			overlayContainer.removeAllViews();
			okButton = null;
			closeButton = null;
			rootLayout.removeView(overlayContainer);
			overlayContainer = null;
		}
	}
	//endregion Photo preview

	//region Audio
	public final void releaseRecorder() {
		// Stops the recorder only while recording. If stop throws, outputPath is cleared, so
		// stopVideoRecording goes back to the camera instead of playing an unusable file. It
		// resets only a prepared recorder, always releases it, and clears the keep-screen-on flag.
		// With no recorder, it returns at once, so it can be called again after a release.
		if(recorder != null) { //release resources from media recorder
			if (recording) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					outputPath = null; // Recording failed, no output file to return
				}
				recording = false;
			}
			if (recorderPrepared) {
				recorder.reset();
				recorderPrepared = false;
			}
			recorder.release();
			recorder = null;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * A centred vertical column holds a 256 dp wide microphone icon above a 50 dp black
	 * chronometer on a white background. The close and capture buttons sit directly on rootLayout.
	 */
	public final void buildAudioLayout() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		rootLayout.addView(linearLayout, param);

		micIcon = new ImageView(this);
		micIcon.setAdjustViewBounds(true);
		micIcon.setImageResource(R.drawable.microphone_off);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		linearLayout.addView(micIcon, params);

		chronometer = new Chronometer(this);
		chronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50.0f);
		chronometer.setGravity(Gravity.CENTER);
		chronometer.setTextColor(Color.BLACK);
		chronometer.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(chronometer, params2);

		addCloseButton(rootLayout, false);
		addCaptureButton();

		rootLayout.setBackgroundColor(Color.WHITE);
	}

	/**
	 * The native tools object performs the recording. Result 0 means it started: the path is kept,
	 * the icons switch to their recording state, and a timer starts blinking the capture button.
	 * Any other result stops the native recorder and finishes with that code. A missing tools
	 * object finishes with code 5.
	 */
	public final void startAudioRecording() {
		MultimediaToolsImpl mf = NativeGetMultimediaToolsImpl(nativeHandle);
		if(mf != null) {
			int result = mf.startAudioRecording(audioOutputPath, audioFormat, audioStereo, audioSampleRate, audioBitRate, false, backRecording);
			if (result == 0) {
				outputPath = audioOutputPath;
				recorderPrepared = true;
				recording = true;
				captureButton.setOnClickListener(this);
				micIcon.setImageResource(R.drawable.microphone_on);
				captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
				captureButton.setColorFilter(0xFFA62720);
				recordTimer = new Timer();
				// The Timer thread posts each blink to the UI thread, alternating between two reds
				// every 500 ms after an initial 500 ms delay.
				recordTimer.schedule(new TimerTask() {

					public boolean blink = false;

					@Override
					public void run() {
						CaptureActivity.this.runOnUiThread(() -> {
							if (captureButton == null) // the recording stopped after this blink was posted
								return;
							blink = !blink;
							captureButton.setColorFilter(blink ? 0xFFFD3B31 : 0xFFA62720);
							captureButton.postInvalidate();
						});
					}

				}, 500, 500);
				// Resetting the base to now makes the chronometer count from 00:00.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				// The screen is kept on only for foreground recording; finishRecording clears the
				// flag under the same condition.
				if (!backRecording) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

			} else {
				mf.stopAudioRecording(false);
				finishWithResultCode(result);
			}
		} else {
			finishWithResultCode(5);
		}
	}

	/**
	 * removeControls clears captureButton, which is the signal both tryResume and any late blink
	 * runnable check. The timer is cancelled and purged, the chronometer is hidden, and the native
	 * recorder is told to stop. outputPath is left unchanged.
	 */
	public final void stopAudioRecording() {
		removeControls();
		if(recordTimer != null) {
			recordTimer.cancel();
			recordTimer.purge();
			recordTimer = null;
		}
		chronometer.stop();
		chronometer.setVisibility(View.GONE);
		recording = false;
		MultimediaToolsImpl mf = NativeGetMultimediaToolsImpl(nativeHandle);
		if(mf != null) {
			mf.stopAudioRecording(false);
		}
	}

	/**
	 * There are three outcomes: return the audio at once when listening is disabled, open playback
	 * when a path exists, or rebuild the capture screen through tryResume. onPause also lands here
	 * when the native recorder cannot pause.
	 */
	public final void finishRecording() {
		if (!backRecording) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		stopAudioRecording();
		if (disableListening) {
			finishWithAudio();
		} else if (outputPath != null) {
			buildPlaybackUi();
		} else {
			tryResume();
		}
	}

	/**
	 * Builds a centred play button, OK and close buttons, elapsed and duration labels, and a seek
	 * bar, then prepares a MediaPlayer on outputPath synchronously. An IOException is only
	 * printed, and the screen stays. A 50 ms ticker measures progress with the wall clock instead
	 * of asking the player for its position.
	 */
	public final void buildPlaybackUi() {
		int margin = Utils.dpToPx(this, 10);
		playedPosition = 0;

		playButton = new ImageButton(this);
		playButton.setBackgroundResource(R.drawable.round_btn_back);
		playButton.setOnClickListener(this);
		// Valid both for play/pause image
		int btnSize = Utils.dpToPx(this, 96);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(btnSize, btnSize);
		params.gravity = Gravity.CENTER;
		rootLayout.addView(playButton, params);

		addOkButton(rootLayout);
		addCloseButton(rootLayout, false);

		elapsedText = new TextView(this);
		elapsedText.setTextSize(20.0f);
		elapsedText.setText("00:00");
		elapsedText.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams elapsedParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		elapsedParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		elapsedParams.rightMargin = elapsedParams.leftMargin = margin * 3;
		elapsedParams.bottomMargin = Utils.dpToPx(this, 100);
		rootLayout.addView(elapsedText, elapsedParams);

		durationText = new TextView(this);
		durationText.setTextSize(20.0f);
		durationText.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		durationParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		durationParams.rightMargin = durationParams.leftMargin = margin * 3;
		durationParams.bottomMargin = Utils.dpToPx(this, 100);
		rootLayout.addView(durationText, durationParams);

		seekBar = new SeekBar(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					// In audio the position jumps exactly to the dragged value; the video seek bar
					// rounds up to whole seconds instead.
					playedPosition = progress;
					playStartTime = System.currentTimeMillis();
					elapsedText.setText(formatTime(playedPosition));
					player.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		FrameLayout.LayoutParams paramsSeek = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsSeek.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		paramsSeek.rightMargin = paramsSeek.leftMargin = margin;
		paramsSeek.bottomMargin = Utils.dpToPx(this, 88);
		rootLayout.addView(seekBar, paramsSeek);
		showPlayIcon();

		player = new MediaPlayer();
		try {
			player.setDataSource(outputPath);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					int duration = player.getDuration();
					// The seek bar range is the duration in milliseconds, so its progress and
					// playedPosition use the same units.
					seekBar.setMax(duration);
					durationText.setText(formatTime(duration));
					player.seekTo(0);
				}

			});
			player.prepare();
		} catch(IOException e) {
			e.printStackTrace();
		}
		progressHandler = new Handler();
		progressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The ticker stops posting itself once the player is gone; releasePlayback also
				// removes any pending tick.
				if (player != null) {
					long time = System.currentTimeMillis();
					if (playing) {
						// For example, with playedPosition at 1000 and a tick 50 ms after the last
						// one, the position becomes 1050, capped at the duration. When the player
						// has stopped by itself, the position goes back to 0 and the play icon
						// returns.
						playedPosition += (time - playStartTime);
						playedPosition = Math.min(playedPosition, player.getDuration());
						elapsedText.setText(formatTime(playedPosition));
						seekBar.setProgress((int) playedPosition);
						if (!player.isPlaying()) {
							playedPosition = 0;
							showPlayIcon();
						}
					}
					// Updated on every tick even while paused, so time spent paused is never added
					// on resume.
					playStartTime = time;
					progressHandler.postDelayed(this, 50);
				}
			}
		}, 50);
	}

	public final void startPlayback() {
		if (player != null) {
			player.start();
			showPauseIcon();
		}
	}

	/**
	 * The ticker is stopped before the player is released so no tick reaches a released player.
	 * Playback views are removed only when the seek bar exists, and OK and close only when the OK
	 * button exists. Clearing closeButton lets tryResume add a new one.
	 */
	public final void releasePlayback() {
		playing = false;
		if (progressHandler != null) {
			progressHandler.removeCallbacksAndMessages(null);
			progressHandler = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (seekBar != null) {
			rootLayout.removeView(seekBar);
			seekBar = null;
			rootLayout.removeView(elapsedText);
			elapsedText = null;
			rootLayout.removeView(durationText);
			durationText = null;
			rootLayout.removeView(playButton);
			playButton = null;
		}
		if (okButton != null) {
			rootLayout.removeView(okButton);
			okButton = null;
			rootLayout.removeView(closeButton);
			closeButton = null;
		}
	}

	/**
	 * Adds the time since the last tick before pausing, so the label and seek bar show where
	 * playback actually stopped.
	 */
	public final void pausePlayback() {
		if (player != null) {
			long time = System.currentTimeMillis();
			playedPosition += (time - playStartTime);
			playedPosition = Math.min(playedPosition, player.getDuration());
			elapsedText.setText(formatTime(playedPosition));
			seekBar.setProgress((int) playedPosition);
			playStartTime = time;
			player.pause();
			showPlayIcon();
		}
	}

	/**
	 * Clearing playing stops the ticker from advancing, and the microphone image switches to the
	 * speaker icon.
	 */
	public final void showPlayIcon() {
		playing = false;
		micIcon.setImageResource(R.drawable.speaker_off);
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}

	/**
	 * Resetting playStartTime here keeps the time before the resume out of the next tick.
	 */
	public final void showPauseIcon() {
		playStartTime = System.currentTimeMillis();
		playing = true;
		micIcon.setImageResource(R.drawable.speaker_on);
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
	}

	@SuppressWarnings("MagicConstant")
	public final String formatTime(long time) {
		if (time < 0) {
			time = 0;
		}
		Date date = new Date(time);
		calendar.setTimeZone(utcZone);
		calendar.setTime(date);
		String template = calendar.get(Calendar.HOUR) != 0 ? "HH:mm:ss" : "mm:ss";
		SimpleDateFormat format = new SimpleDateFormat(template);
		format.setTimeZone(utcZone);
		return format.format(date);
	}
	//endregion Audio

	//region Video
	public final FrameLayout.LayoutParams getTimerLayout(int angle) {
		// Top centre by default, right centre at 90, left centre at 270 and bottom centre at 180.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		if (angle == 90) {
			gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else if (angle == 270) {
			gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		} else if (angle == 180) {
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
		params.gravity = gravity;
		return params;
	}

	/**
	 * Skips creation when a chronometer already exists, so tryResume and addControls can both call
	 * it. The new chronometer is placed and rotated for currentAngle.
	 */
	public final void addTimer() {
		if(chronometer == null) {
			chronometer = new Chronometer(this);
			chronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
			chronometer.setTextColor(Color.WHITE);
			rootLayout.addView(chronometer, getTimerLayout(currentAngle));
			chronometer.setPivotX(chronometer.getWidth() >> 1);
			chronometer.setPivotY(chronometer.getHeight() >> 1);
			chronometer.setRotation(adjustForPortrait(currentAngle));
		}
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public final boolean startVideoRecording() {
		boolean result;
		try {
			captureButton.setOnClickListener(null);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			recorder = new MediaRecorder();
			cameraImpl.configureRecorder(recorder);

			outputPath = Utils.cacheFilePath(videoDir, ".mp4");
			recorder.setOutputFile(outputPath);

			recorder.prepare();
			recorderPrepared = true;
			cameraImpl.onRecorderReady(recorder);
			result = true;
		} catch(Exception e) {
			e.printStackTrace();
			releaseRecorder();
			result = false;
		}
		return result;
	}

	/**
	 * cameraReady is cleared first so later taps are handled as playback-screen taps.
	 * releaseRecorder may clear outputPath, which chooses between the playback screen and a return
	 * to the camera.
	 */
	public final void stopVideoRecording() {
		cameraReady = false;
		removeControls();
		releaseRecorder();
		cameraImpl.onPause();
		rootLayout.removeAllViews();
		if(outputPath != null) {
			buildVideoPlaybackUi();
		} else {
			tryResume();
		}
	}

	/**
	 * Everything is placed in one rotating container so the playback screen turns as a unit with
	 * currentAngle. The video view is inserted at index 0 so it draws beneath the controls. The 50
	 * ms ticker works the same way as the audio one.
	 */
	public final void buildVideoPlaybackUi() {
		int margin = Utils.dpToPx(this, 10);
		playedPosition = 0;

		previewContainer = new RotatingFrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		rootLayout.addView(previewContainer, params);

		playButton = new ImageButton(this);
		playButton.setBackgroundResource(R.drawable.round_btn_back);
		playButton.setOnClickListener(this);
		// Valid both for play/pause image
		int btnSize = Utils.dpToPx(this, 96);
		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(btnSize, btnSize);
		btnParams.gravity = Gravity.CENTER;
		previewContainer.addView(playButton, btnParams);

		addOkButton(previewContainer);
		addCloseButton(previewContainer, false);

		elapsedText = new TextView(this);
		elapsedText.setTextSize(20.0f);
		elapsedText.setText("00:00");
		elapsedText.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams elapsedParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		elapsedParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		elapsedParams.rightMargin = elapsedParams.leftMargin = margin * 3;
		elapsedParams.bottomMargin = Utils.dpToPx(this, 108);
		previewContainer.addView(elapsedText, elapsedParams);

		durationText = new TextView(this);
		durationText.setTextSize(20.0f);
		durationText.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		durationParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		durationParams.rightMargin = durationParams.leftMargin = margin * 3;
		durationParams.bottomMargin = Utils.dpToPx(this, 108);
		previewContainer.addView(durationText, durationParams);

		seekBar = new SeekBar(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					// Rounds the position up to a whole second, for example 1234 to 2000, while
					// the label shows the exact dragged value.
					playedPosition = (progress + 999) / 1000 * 1000;
					playStartTime = System.currentTimeMillis();
					elapsedText.setText(formatTime(progress));
					player.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		FrameLayout.LayoutParams paramsSeek = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsSeek.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		paramsSeek.rightMargin = paramsSeek.leftMargin = margin;
		paramsSeek.bottomMargin = Utils.dpToPx(this, 96);
		previewContainer.addView(seekBar, paramsSeek);
		showVideoPlayIcon();

		final AspectTextureView videoView = new AspectTextureView(this);
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the video while playing restores the faded play button and clears
				// playing.
				if (playing) {
					showVideoPlayIcon();
				}
			}
		});
		videoView.setSurfaceTextureListener(new VideoSurfaceListener(this, videoView));
		FrameLayout.LayoutParams paramsVideo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT);
		paramsVideo.gravity = Gravity.CENTER;
		// Index 0 puts the video below the button, labels and seek bar already added.
		previewContainer.addView(videoView, 0, paramsVideo);

		progressHandler = new Handler();
		progressHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(player != null) {
					long time = System.currentTimeMillis();
					if (playing) {
						playedPosition += (time - playStartTime);
						playedPosition = Math.min(playedPosition, player.getDuration());
						elapsedText.setText(formatTime(playedPosition));
						seekBar.setProgress((int) playedPosition);
						if(!player.isPlaying()) {
							playedPosition = 0;
							showVideoPlayIcon();
						}
					}
					playStartTime = time;
					progressHandler.postDelayed(this, 50);
				}
			}

		}, 50);
		previewContainer.setRotation(currentAngle);
	}

	// Scales to the video's aspect ratio within the available space.
	public static class AspectTextureView extends TextureView {
		public int videoWidth;
		public int videoHeight;

		public AspectTextureView(Context context) {
			super(context);
		}

		/**
		 * Stores the video size and requests a new layout so onMeasure can fit it.
		 */
		public void setVideoSize(int width, int height) {
			videoWidth = width;
			videoHeight = height;
			requestLayout();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Scales by the smaller of the two ratios so the whole video fits. For example, a
			// 1920x1080 video in 1080x1920 of space uses min(0.5625, 1.78) = 0.5625 and measures
			// 1080x607. Until a positive size is set, the view measures 0x0.
			if (videoWidth > 0 && videoHeight > 0) {
				int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
				int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
				float ratio = Math.min((float)widthSpec/videoWidth, (float)heightSpec / videoHeight);
				setMeasuredDimension((int)(videoWidth * ratio), (int)(videoHeight * ratio));
			} else {
				setMeasuredDimension(0, 0);
			}
		}
	}

	public final void resumePlayback() {
		if (player != null) {
			player.start();
			showVideoPauseIcon();
		}
	}

	/**
	 * Stops the player before releasing it, then clears the container and drops the field
	 * references to views that lived inside it.
	 */
	public final void releaseVideoPlayback() {
		playing = false;
		if (progressHandler != null) {
			progressHandler.removeCallbacksAndMessages(null);
			progressHandler = null;
		}
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		if (previewContainer != null) {
			previewContainer.removeAllViews();
			okButton = null;
			closeButton = null;
			seekBar = null;
			elapsedText = null;
			durationText = null;
			playButton = null;

			rootLayout.removeView(previewContainer);
			previewContainer = null;
		}
	}

	/**
	 * Adds the time since the last tick before pausing so the labels match the pause point.
	 */
	public final void pauseVideoPlayback() {
		if (player != null) {
			long time = System.currentTimeMillis();
			playedPosition += (time - playStartTime);
			playedPosition = Math.min(playedPosition, player.getDuration());
			elapsedText.setText(formatTime(playedPosition));
			seekBar.setProgress((int) playedPosition);
			playStartTime = time;
			player.pause();
			showVideoPlayIcon();
		}
	}

	/**
	 * Clearing the animation undoes the fill-after fade, so the button becomes visible again.
	 */
	public final void showVideoPlayIcon() {
		playing = false;
		playButton.setAnimation(null);
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}

	/**
	 * After a 500 ms delay, the button fades out over one second and stays invisible while
	 * playing, but it still receives taps.
	 */
	public final void showVideoPauseIcon() {
		playStartTime = System.currentTimeMillis();
		playing = true;
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));

		Animation anim = new AlphaAnimation( 1.0f , 0.0f );
		anim.setStartOffset(500);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		playButton.setAnimation(anim);
	}
	//endregion Video

	// Accessors used by helper classes in other files.
	public static MediaPlayer setPlayer(CaptureActivity ca, MediaPlayer player) {
		ca.player = player;
		return player;
	}

	public static String getOutputPath(CaptureActivity ca) {
		return ca.outputPath;
	}

	public static MediaPlayer getPlayer(CaptureActivity ca) {
		return ca.player;
	}

	public static SeekBar getSeekBar(CaptureActivity ca) {
		return ca.seekBar;
	}

	public static TextView getDurationText(CaptureActivity ca) {
		return ca.durationText;
	}

	public static String formatTimeOf(CaptureActivity ca, int time) {
		return ca.formatTime(time);
	}

	// Called by the camera2 callbacks when the camera fails: closes with the camera-error result.
	public void onCameraError(final String message) {
		// runOnUiThread runs the block at once on the UI thread, or posts it there from another
		// thread, because it touches the recorder and finishes the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				releaseRecorder();
				finishWithCameraError(message);
			}
		});
	}

	// Called when the camera2 recording session is ready: starts the prepared recorder.
	public void onCameraSessionConfigured() {
		resumeVideoRecording();
	}

	//region OK button handlers
	@Override
	public void onBackPressed() {
		if (!tryResume()) {
			if (mode == MODE_AUDIO && recording) {
				stopAudioRecording();
			}
			outputPath = null;
			resultMimeType = null;
			resultCode = 1;
			removeControls();
			finish();
		}
	}

	public void finishWithCameraError(String message) {
		outputPath = null;
		resultMimeType = null;
		resultCode = 2;
		// The message travels to the native caller in the resultPath slot.
		resultPath = message;
		finish();
	}

	public void finishWithFailure() {
		outputPath = null;
		resultMimeType = null;
		resultCode = 4;
		finish();
	}

	public void finishWithSaveError(String message) {
		outputPath = null;
		resultMimeType = null;
		resultCode = 3;
		resultPath = message;
		finish();
	}

	/**
	 * Used for non-zero start codes from the native recorder and for code 5 when no tools object
	 * exists.
	 */
	public void finishWithResultCode(int code) {
		outputPath = null;
		resultMimeType = null;
		resultCode = code;
		finish();
	}
	//endregion OK button handlers

	public void onPhotoCaptured(Bitmap image, PhotoTransform photoInfo, byte[] byteArray) {
		// Only the first capture while the camera is ready is accepted, because cameraReady is
		// cleared before posting and a second callback is ignored. On the UI thread, the camera is
		// paused, the preview is shown, and the save task runs in the background while the user
		// reviews.
		if(cameraReady) {
			cameraReady = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					cameraImpl.onPause();
					removeControls();
					rootLayout.removeAllViews();
					showPhotoPreview(image, photoInfo);

					saveTask = new PhotoSaveTask(cameraImpl, image, photoInfo, byteArray);
					saveTask.execute();
				}

			});
		}
	}

	// Processes the captured photo in the background and keeps the resulting path.
	public class PhotoSaveTask extends AsyncTask {
		public CameraController cameraImpl;
		public Bitmap photo;
		public PhotoTransform photoInfo;
		public byte[] jpegData;
		public final CaptureActivity owner;

		public PhotoSaveTask(CameraController cameraImpl, Bitmap photo, PhotoTransform photoInfo, byte[] jpegData) {
			this.owner = CaptureActivity.this;
			this.cameraImpl = cameraImpl;
			this.photo = photo;
			this.photoInfo = photoInfo;
			this.jpegData = jpegData;
		}

		@Override
		public Object doInBackground(Object[] objects) {
			return cameraImpl.processPhoto(photo, photoInfo, jpegData);
		}

		@Override
		public void onPostExecute(Object path) {
			owner.saveTask = null;
			owner.outputPath = (String)path;
			if (owner.progressSpinner != null) {
				hideProgress();
				removePhotoPreview();
				finishWithJpeg();
			}
		}
	}

	/**
	 * setRotation only records the angle and asks for layout. onLayout applies the sum of offset
	 * and angle about the centre through the superclass. For a quarter turn, onMeasure swaps the
	 * width and height specs so the turned content still fills the screen; for example, an offset
	 * of 90 plus a rotation of 180 gives 270 and swaps them.
	 */
	public static class RotatingFrameLayout extends FrameLayout {
		public float offsetAngle;
		public float rotationAngle;

		public RotatingFrameLayout(Context context) {
			super(context);
		}

		public void setOffset(float angle) {
			this.offsetAngle = angle;
			requestLayout();
		}

		@Override
		public void setRotation(float angle) {
			rotationAngle = angle;
			requestLayout();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A quarter turn swaps width and height.
			float rotation = (offsetAngle + rotationAngle) % 360.0f;
			if (rotation == 90 || rotation == 270) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			super.setPivotX(getWidth() >> 1);
			super.setPivotY(getHeight() >> 1);
			super.setRotation((offsetAngle + rotationAngle) % 360.0f);
		}
	}

	// Shows the captured photo fit to the view, mirrored when asked.
	public static class PhotoPreviewView extends ImageView {
		public PhotoPreviewView(Context context) {
			super(context);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		public void showPhoto(Bitmap photo, boolean mirrored) {
			// A negative X scale mirrors the image about the view's centre.
			setScaleX(mirrored ? -1.0f : 1.0f);
			setImageBitmap(photo);
		}
	}

	/**
	 * Filled in by the camera implementation. Here the matrix is only checked for null, to decide
	 * whether rotationDegrees becomes the preview container's offset.
	 */
	public static class PhotoTransform {
		public float rotationDegrees;
		public boolean mirrored;
		public Matrix matrix;
	}

	/**
	 * Keeps the outputPath that PhotoSaveTask stored.
	 */
	public void finishWithJpeg() {
		resultMimeType = "image/jpeg";
		resultCode = 0;
		finish();
	}

	public void finishWithAudio() {
		// Format 0 is reported as MP4 audio and any other value as WAV.
		resultMimeType = (audioFormat == 0) ? "audio/mp4" : "audio/wav";
		resultCode = 0;
		finish();
	}

	public void finishWithVideo() {
		resultMimeType = "video/mp4";
		resultCode = 0;
		finish();
	}

	/**
	 * Both directions can be repeated, because every add method skips a control that exists and
	 * every removal skips one that is missing.
	 */
	public void setControlsVisible(boolean visible) {
		if (visible) {
			addControls();
		} else {
			removeControls();
		}
	}

	//region Activity events
	public static int displayRotation = 0;
	private static final int MODE_PHOTO = 0;
	private static final int MODE_AUDIO = 1;
	private static final int MODE_VIDEO = 2;
	private static final int FLASHLIGHT_MODE_OFF = 0;
	private static final int FLASHLIGHT_MODE_ON = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			PushNotificationService.NativeFake(); // Fails if the native library is not available
		} catch (Throwable t) {
			super.finish();
			return;
		}
		setFullscreen();
		int cameraType = readIntentExtras();

		rootLayout = new FrameLayout(this);
		setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		//delete all old files for photo, video and audio
		Utils.deleteCacheFile(mediaRootDir);
		if (mode == MODE_AUDIO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			buildAudioLayout();
			if (startRecordingFlag) {
				startAudioRecording();
			}
		} else {
			currentAngle = displayRotation * 90;
			// Locking to portrait keeps the activity from relaying out on rotation, so the
			// orientation listener's control rotation is what follows the device.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			previousAngle = currentAngle;
			isPortraitDevice = Utils.isPortraitOrientation();
			if (!isPortraitDevice) {
				previousAngle = 270;
			}
			rootLayout.setBackgroundColor(Color.BLACK);
			cameraImpl = createCameraImpl();
			if (cameraImpl != null) {
				cameraImpl.setup(this, rootLayout, cameraType, mode, quality, width, height, monochrome, flashMode, photoStamp, autoRotate);
			} else {
				finishWithCameraError(null);
			}
			// A null implementation already finished with a camera error, and cameraReady stays
			// false so the lifecycle methods do not call into it.
			cameraReady = cameraImpl != null;
			initOrientationListener();// Listens to orientation changes and rotate buttons
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// In multi-window mode the root layout is rotated to follow the current orientation.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (isInMultiWindowMode()) {
						int realOrientation = Utils.currentOrientation();
						// Global layout fires often, so the root is turned only when the
						// orientation actually differs from the last one applied.
						if (sensorOrientation != realOrientation){
							switch (realOrientation) {
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
									rootLayout.setRotation(-270f);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
									rootLayout.setRotation(-180f);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
									rootLayout.setRotation(0f);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
									rootLayout.setRotation(-90f);
									break;
							}
							sensorOrientation = realOrientation;
						}
					}
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		if (cameraImpl != null) {
			cameraImpl.releaseCamera();
			cameraImpl = null;
		}
		super.onDestroy();
		if(nativeHandle != 0) {
			NativeOnResult(nativeHandle, outputPath, resultMimeType, resultCode, resultPath);
			nativeHandle = 0;
		}
	}

	/**
	 * Only on API 24 and below. Passing the same angle twice repositions the controls and gives
	 * zero-length rotation animations.
	 */
	public void applyOrientation() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			// Re-applies the control layout for the current angle.
			changeControlsOrientation(currentAngle, currentAngle);
		}
	}

	/**
	 * Combines the control angle, the device's natural orientation and the camera facing. For
	 * example, a portrait device at angle 0 gives 90 for the back camera and 270 for the front; an
	 * angle that is not 0, 90, 180 or 270 gives 0.
	 */
	public int getTargetRotation(boolean backCamera) {
		int targetRotation = 0;
		switch (currentAngle) {
			case 0: targetRotation = isPortraitDevice ? (backCamera ? 90 : 270) : 0; break;
			case 90: targetRotation = isPortraitDevice ? 0 : (backCamera ? 270 : 90); break;
			case 180: targetRotation = isPortraitDevice ? (backCamera ? 270 : 90) : 180; break;
			case 270: targetRotation = isPortraitDevice ? 180 : (backCamera ? 90 : 270); break;
		}
		return targetRotation;
	}

	@Override
	public void onClick(View v) {
		if(v == closeButton) {
			onBackPressed();
			return;
		}
		switch(mode) {
		case MODE_PHOTO:
			if (cameraReady) {
				if (cameraImpl.canCapture()) {
					removeControls();
					cameraImpl.capturePhoto();
				}
			} else if(v == okButton) {
				if (saveTask != null) {
					showProgress();
				} else {
					removePhotoPreview();
					finishWithJpeg();
				}
			}
			break;
		case MODE_VIDEO:
			if (cameraReady) {
				if (v == captureButton && cameraImpl.canCapture()) {
					if (recording) {
						stopVideoRecording();
					} else {
						if (startVideoRecording()) {
							// The switch button is dropped once recording starts, so the camera
							// cannot be switched mid-recording.
							if (switchButton != null) {
								rootLayout.removeView(switchButton);
								switchButton = null;
							}
							captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
							captureButton.setColorFilter(0xFFFF0000);// Opaque red
						}
					}
				}
			} else {
				if (v == playButton) {
					// Both flags are checked, so a player that ended by itself is started again
					// instead of paused.
					if (playing && player.isPlaying()) {
						pauseVideoPlayback();
					} else {
						resumePlayback();
					}
				} else if (v == okButton) {
					releaseVideoPlayback();
					finishWithVideo();
				}
			}
			break;
		case MODE_AUDIO:
			// In audio mode the capture button toggles between starting and finishing a recording,
			// while play and OK act on the playback screen.
			if(v == captureButton) {
				if (recording) {
					finishRecording();
				} else {
					startAudioRecording();
				}
			} else if (v == playButton) {
				if (playing && player.isPlaying()) {
					pausePlayback();
				} else {
					startPlayback();
				}
			} else if(v == okButton) {
				releasePlayback();
				finishWithAudio();
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mode == MODE_AUDIO) {
			if (recording) {
				if (pausedElapsed > 0) {
					chronometer.setBase(chronometer.getBase() + SystemClock.elapsedRealtime() - pausedElapsed);
					pausedElapsed = 0;
					chronometer.start();
				}
				MultimediaToolsImpl mf = NativeGetMultimediaToolsImpl(nativeHandle);
				if(mf != null) {
					mf.resumeRecording(this);
				}
			}
		} else if(cameraReady) {
			cameraImpl.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mode == MODE_AUDIO) {
			if (recording) {
				if (!backRecording) {
					pausedElapsed = SystemClock.elapsedRealtime();
					chronometer.stop();
				}
				MultimediaToolsImpl mf = NativeGetMultimediaToolsImpl(nativeHandle);
				if (mf == null || !mf.pauseRecording(this)) {
					finishRecording();
				}
			}
		} else {
			releaseRecorder();
		}
		if (cameraReady) {
			cameraImpl.onPause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		if(orientationListener != null) {
			orientationListener.disable();
		}
		super.onStop();
	}

	/**
	 * Sets recording, starts the recorder prepared by startVideoRecording, restores the capture
	 * listener removed there, and starts the chronometer from zero.
	 */
	public void resumeVideoRecording() {
		recording = true;
		recorder.start();
		captureButton.setOnClickListener(this);
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}
	//endregion

	public interface CameraController {
		void setup(CaptureActivity activity, FrameLayout previewContainer, int cameraType, int mode, int quality
				, int width, int height, boolean monochrome, int flashMode, String photoStamp, boolean autoRotate);
		void releaseCamera();
		boolean canCapture();
		void switchCamera();
		void capturePhoto();
		String processPhoto(Bitmap photo, PhotoTransform photoInfo, byte[] byteArray);
		void onResume();
		void onPause();
		boolean hasFlashlight();
		void setFlashModeValue(int value);
		void configureRecorder(MediaRecorder recorder);
		void onRecorderReady(MediaRecorder recorder);
	}

	/**
	 * Called once from onDestroy with the final path, MIME type, result code and message.
	 */
	public static native void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int resultCode, String resultPath);
}
