/*
 * Runs a foreground audio service that plays the microphone back into a headset after a set delay
 * and, when enabled, saves the same audio to an AAC file. startRecording checks the headsets and
 * the microphone, optionally creates a temporary .m4a file, then starts either the native
 * LiveEffectEngine or, when the voice-recognition preference is on, a Java RecordingThread. A
 * FileWriterThread pulls audio about 30 times a second, sends level data to ServiceHandler and
 * writes it to the encoder. stopRecording stops the source before the writer, then moves the file
 * into the record folder. Broadcast receivers track the wired headset, Bluetooth headset and SCO
 * state, stop recording on disconnect, and report to bound listeners as ServiceEvent codes.
 */
package com.belberio.app.daf;

import a.b.k.v;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.audio.encode.AacEncoder;
import app.audio.encode.AudioSink;
import app.file.entry.FileEntry;
import app.audio.level.VolumeMeter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All recording state lives on this single instance. Clients reach it through LocalBinder, and the
 * bound flag decides whether messages go to listeners or to a Toast.
 */
public class DafService extends Service {
    public static final String TAG = DafService.class.getSimpleName();
    static {
        // Runs when the class is first initialised, so the native methods declared below are bound
        // before any instance can call them.
        System.loadLibrary("native-lib");
    }

    public final LocalBinder binder = new LocalBinder();
    public final List<EventListener> listeners = new ArrayList<>();
    public SharedPreferences preferences;
    public AudioManager audioManager;
    public boolean headsetConnected;
    /**
     * Holds the last EXTRA_SCO_AUDIO_STATE seen by handleScoIntent. It is never queried from
     * AudioManager, so it can lag until the next broadcast arrives.
     */
    public int scoState = 0;
    public final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    public final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();
    /**
     * Starts outside the BluetoothProfile connection states 0 to 3, so the first connection
     * broadcast always counts as a change in handleBluetoothIntent.
     */
    public int bluetoothState = 10;
    public PreferenceListener prefListener = new PreferenceListener();
    public VolumeMeter levelMeter = new VolumeMeter();
    /**
     * Filled by the writer thread on each pass, either by the native engine or by draining queued
     * chunks. Its 48000-byte length caps how much audio one pass can hand to the encoder.
     */
    public byte[] audioBuffer = new byte[48000];
    public FileEntry recordingFile = null;
    public FileWriterThread writerThread;
    public RecordingThread recordThread;
    public long startTime;
    /**
     * Frozen duration of the last recording, returned by elapsedSince while not recording.
     */
    public long lastElapsed;
    /**
     * Created during field initialisation, so its messages run on the thread that constructed the
     * service. The writer thread posts to it so that level-meter updates and disk-full stops run
     * there instead of on the writer thread.
     */
    public Handler handler = new ServiceHandler(this);
    public BroadcastReceiver storageReceiver;
    public boolean storageReadable = false;
    public boolean storageWritable = false;
    /**
     * Counts SCO restarts after a failed connect attempt. handleScoIntent gives up and resets it
     * on the third failure in a row.
     */
    public int scoRetries;
    public boolean voiceRecognition;

    public Boolean recording = false;
    /**
     * True between onBind or onRebind and onUnbind. It decides whether messages and saved files
     * are reported through listeners or as a Toast.
     */
    public boolean bound;

    public static native byte[] dev_key();
    public static native byte[] ad_unit_id();
    public static native byte[] ad_unit_id_banner();
    public static native byte[] ad_unit_id_fullscreen();

    /**
     * Returns the free bytes on primary external storage, or -1 when it is not mounted. Callers
     * compare the result against fixed thresholds, so -1 counts as no space. Example: 1000
     * available blocks of 4096 bytes give 4,096,000.
     */
    public final long getFreeSpace() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            return -1;
        }
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so hr 1, min 2 and sec 5, formatted as "01:02:05". Hours
     * are not wrapped, so 100 hours prints as "100:00:00".
     */
    public String formatDuration(long duration) {
        int unit = 1000;
        int seconds = (int) (duration / unit);
        int hr = seconds / 3600;
        int min = seconds / 60 % 60;
        int sec = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (hr < 10) {
            sb.append('0');
        }
        sb.append(hr).append(":");
        if (min < 10) {
            sb.append('0');
        }
        sb.append(min).append(":");
        if (sec < 10) {
            sb.append('0');
        }
        sb.append(sec);
        return sb.toString();
    }

    /**
     * While recording, returns the time since startTime, clamped to 0 if the clock moved back.
     * Otherwise it returns the value stored by stopRecording.
     */
    public long elapsedSince(long t) {
        if (!isRecording()) {
            return lastElapsed;
        }
        long elapsed = t - startTime;
        return elapsed < 0 ? 0 : elapsed;
    }

    public VolumeMeter getLevelMeter() {
        return levelMeter;
    }

    public long getElapsedMillis() {
        return elapsedSince(System.currentTimeMillis());
    }

    public String getElapsedText() {
        return formatDuration(getElapsedMillis());
    }

    /**
     * Null listeners are ignored. The list is guarded by its own monitor, which the dispatch
     * methods also hold.
     */
    public void addListener(EventListener l) {
        if (l == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(EventListener l) {
        if (l == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public final void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Events are delivered synchronously on the caller's thread while the listener lock is held,
     * so a slow listener delays the caller.
     */
    public final void postEvent(int eventCode) {
        synchronized (listeners) {
            dispatchEvent(new ServiceEvent(eventCode, null));
        }
    }

    public final void postEventWithPayload(int eventCode, Object payload) {
        synchronized (listeners) {
            dispatchEvent(new ServiceEvent(eventCode, payload));
        }
    }

    /**
     * Calls each registered listener in the order it was added.
     */
    public final void dispatchEvent(ServiceEvent event) {
        synchronized (listeners) {
            for (EventListener l : listeners) {
                l.onEvent(event);
            }
        }
    }

    /**
     * Bound clients receive a SHOW_MESSAGE event with the text as payload. When no client is
     * bound, a short Toast is shown from the service instead.
     */
    public final void showMessage(String message) {
        if (bound) {
            postEventWithPayload(EventListener.SHOW_MESSAGE, message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showMessageRes(int resId) {
        showMessage(getString(resId));
    }

    public boolean isWiredHeadsetConnected() {
        return headsetConnected;
    }

    /**
     * Based only on the last SCO broadcast: 0 until one arrives, and -1 if the broadcast lacked
     * the extra.
     */
    public boolean isScoAudioConnected() {
        return scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    public boolean isScoConnected() {
        return isScoAudioConnected();
    }

    /**
     * Queries the adapter on every call. A device without Bluetooth has a null adapter and gives
     * false.
     */
    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() &&
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                        BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isVoiceRecognitionEnabled() {
        return voiceRecognition;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Returning true makes the system call onRebind on a later bind. The service shuts itself down
     * when clients leave, unless a recording keeps it running in the foreground.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (!isRecording()) {
            shutdownService();
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel must exist before startRecording calls startForeground with its id.
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }

        lastElapsed = 0L;
        scoRetries = 0;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(prefListener);

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // For a sticky broadcast such as ACTION_HEADSET_PLUG, registerReceiver returns the last
        // intent, so the current plug state is read at once. It returns null when there is none.
        Intent plugIntent = registerReceiver(headsetReceiver, filter);
        handleHeadsetIntent(plugIntent);

        filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The intent returned here, if any, is passed to handleScoIntent only after SCO has been
        // requested, so scoState starts from the last SCO broadcast.
        Intent connectIntent = registerReceiver(bluetoothReceiver, filter);
        if (isBluetoothHeadsetConnected()) {
            startBluetoothSco();
            handleScoIntent(connectIntent);
        }

        loadVoicePreference();
        registerStorageReceiver();

        // The engine is configured with this context before it is created. onDestroy deletes it
        // last, after recording has stopped.
        LiveEffectEngine.configureStreams(this);
        LiveEffectEngine.create();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped. The three actions come from this service's own intents, such
        // as the notification's exit action.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.example.app.daf.action.start.daf".equals(action)) {
                startRecording();
            } else if ("com.example.app.daf.action.stop.daf".equals(action)) {
                stopRecording();
            } else if ("com.example.app.daf.action.destroy.daf".equals(action)) {
                shutdownService();
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are cleared first, so the events posted by stopRecording during teardown reach
        // no one.
        clearListeners();
        stopRecording();
        preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterStorageReceiver();
        resetAudioMode();

        resetAudioMode();

        // Deletes the regular files left in the temp folder, such as unsaved recordings, but does
        // not descend into subfolders.
        File tempDir = v.getTempDir(this);
        if (tempDir != null) {
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        }

        LiveEffectEngine.delete();
    }

    /**
     * IMPORTANCE_LOW posts the notification without sound. The id must match the one passed to
     * Notification.Builder in startRecording.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        CharSequence name = getString(R.string.foreground_notification_channel_name);
        String id = "daf_channel_id";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setShowBadge(true);
        mChannel.enableLights(true);
        mChannel.setLightColor(getColor(R.color.daf_dark_red));
        mChannel.enableVibration(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * The receiver re-reads the storage state on each mount or removal broadcast. The direct call
     * afterwards sets the flags before any broadcast arrives.
     */
    public void registerStorageReceiver() {
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStorageState();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);

        registerReceiver(storageReceiver, filter);
        updateStorageState();
    }

    public void unregisterStorageReceiver() {
        unregisterReceiver(storageReceiver);
    }

    /**
     * MEDIA_MOUNTED makes storage readable and writable, and MEDIA_MOUNTED_READ_ONLY makes it
     * readable only. Any other state clears both flags. The writable flag alone is passed on.
     */
    public void updateStorageState() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            storageReadable = storageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            storageReadable = true;
            storageWritable = false;
        } else {
            storageReadable = storageWritable = false;
        }
        onStorageStateChanged(storageWritable);
    }

    /**
     * Acts only when a file is being written. A recording without an output file keeps running
     * when storage goes away.
     */
    public void onStorageStateChanged(boolean available) {
        if (!available && isRecording() && recordingFile != null) {
            shutdownService();
            showMessageRes(R.string.media_unmounted);
        }
    }

    /**
     * stopRecording can return early within the first 500 ms, but stopSelf is still requested.
     */
    public void shutdownService() {
        stopRecording();
        stopSelf();
    }

    /**
     * Steps run in this order: checks, voice preference, output file, writer thread, audio source,
     * flag and meter reset, then the foreground notification and START event. Any early failure
     * shows a message and leaves recording false.
     */
    public void startRecording() {
        if (isRecording()) {
            return;
        }

        StartResult startResult = checkRecordingPreconditions();

        if (!startResult.succeeded) {
            showMessage(startResult.errorMessage);
            return;
        }

        // Safe to call here because recording is still false. It fixes which audio path
        // startAudioEffect takes for this whole recording.
        loadVoicePreference();

        File output = null;

        // An output file is created only when v.m(this) is true. Otherwise the writer gets no
        // encoder, and audio still feeds the level meter.
        if (v.m(this)) {
            if (writerThread == null) {
                FileResult result = createOutputFile();
                if (!result.succeeded) {
                    showMessage(result.errorMessage);
                    return;
                }
                output = result.file;
            } else {
                throw new IllegalStateException("mMediaThread != null");
            }
        }

        // A null file yields a writer with no encoder. Null comes back only when the encoder
        // failed to open.
        writerThread = createFileWriter(output);

        if (writerThread == null) {
            showMessageRes(R.string.cannot_write_to_file);
            return;
        }

        // The source is started before recording is set, and recordThread is set here in
        // voice-recognition mode, ahead of being handed to the writer below.
        startAudioEffect();

        recording = true;
        // Clears the meter's data, count and history so the graph starts empty for the new
        // recording.
        levelMeter.data = null;
        levelMeter.count = 0;
        Arrays.fill(levelMeter.history, 0.0F);
        levelMeter.notifyListener();

        startTime = System.currentTimeMillis();

        if (output != null) {
            recordingFile = new FileEntry(output);
        }

        // A null recordThread tells the writer to read from the native engine instead of the Java
        // queue.
        writerThread.recordThread = recordThread;
        writerThread.start();

        // On API 26 and above, a service started with startForegroundService must call
        // startForeground soon after, which happens at the end of this method.
        Intent serviceIntent = new Intent(this, DafService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // Recording is already true at this point, so the play icon and the running title are the
        // ones used.
        int notificationResId = R.drawable.ic_daf_stop;

        if (isRecording()) {
            notificationResId = R.drawable.ic_daf_play;
        } else {
            notificationResId = R.drawable.ic_daf_stop;
        }

        ArrayList<NotificationCompat.Action> actionList = new ArrayList<>();
        List<Bundle> mActionExtrasList = new ArrayList<>();
        ArrayList<NotificationCompat.Action> mInvisibleActionList = new ArrayList<>();
        ArrayList<String> mPeople = new ArrayList<>();
        Notification.Builder builder;
        Bundle mExtras = new Bundle();

        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        notification.icon = notificationResId;

        int color = getResources().getColor(R.color.daf_dark_dark_red);

        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT replaces the extras of
        // an existing intent with request code 1.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence notificationTitle = null;
        CharSequence notificationMessage = null;

        if (isRecording()) {
            notificationTitle = limitCharSequenceLength(getString(R.string.daf_running));

            if (recordingFile != null) {
                String message = recordingFile.file.getName() + " " + getString(R.string.recording);
                notificationMessage = limitCharSequenceLength(message);
            }
        } else if (isRecording()) {
            notificationTitle = null;
        } else {
            notificationTitle = limitCharSequenceLength(getString(R.string.app_title));
        }

        // When v.g(this) is true, the exit action sends the destroy action to this service. The
        // same intent is stored as the deleteIntent, so dismissing the notification also shuts the
        // service down.
        if(v.g(this)) {
            PendingIntent action = notification.deleteIntent = PendingIntent.getService(this, 2, new Intent(this, DafService.class).setAction("com.example.app.daf.action.destroy.daf"), PendingIntent.FLAG_UPDATE_CURRENT);
            String title = getString(R.string.action_exit);

            actionList.add(new NotificationCompat.Action(R.drawable.ic_close_black_24dp, title, action));
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id must match the one created in createNotificationChannel.
            builder = new Notification.Builder(this, "daf_channel_id");
        } else {
            builder = new Notification.Builder(this);
        }

        // Most of these values are copied from a freshly created Notification and so keep its
        // defaults. Only the time, icon, title, text and the two intents carry real values.
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setContentInfo(null)
                .setContentIntent(mainIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap)null)
                .setNumber(0)
                .setProgress(0, 0, false);
        if (Build.VERSION.SDK_INT < 21) {
            builder.setSound(notification.sound, notification.audioStreamType);
        }
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_MAX);
        // On API 20 and above, each compat action is rebuilt as a platform action with its extras
        // keys. Older versions add a plain action and keep its extras for buildActionExtrasMap.
        Iterator<NotificationCompat.Action> iterator = actionList.iterator();
        while (iterator.hasNext()) {
            NotificationCompat.Action mAction = iterator.next();
            if (Build.VERSION.SDK_INT >= 20) {
                Notification.Action.Builder mActionBuilder = new Notification.Action.Builder(mAction.icon, mAction.title, mAction.actionIntent);
                androidx.core.app.RemoteInput[] remoteInputs = mAction.getRemoteInputs();
                if (remoteInputs != null) {
                    RemoteInput[] input = new RemoteInput[remoteInputs.length];
                    if (remoteInputs.length > 0) {
                        androidx.core.app.RemoteInput mRemoteInput = remoteInputs[0];
                        throw null;
                    }
                    for (RemoteInput i : input) {
                        mActionBuilder.addRemoteInput(i);
                    }
                }
                Bundle actionExtras = mAction.getExtras() != null ? new Bundle(mAction.getExtras()) : new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", mAction.getAllowGeneratedReplies());
                if (Build.VERSION.SDK_INT >= 24) {
                    mActionBuilder.setAllowGeneratedReplies(mAction.getAllowGeneratedReplies());
                }
                actionExtras.putInt("android.support.action.semanticAction", mAction.getSemanticAction());
                if (Build.VERSION.SDK_INT >= 28) {
                    mActionBuilder.setSemanticAction(mAction.getSemanticAction());
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", mAction.getShowsUserInterface());
                mActionBuilder.addExtras(actionExtras);
                builder.addAction(mActionBuilder.build());
                continue;
            }
            builder.addAction(mAction.icon, mAction.title, mAction.actionIntent);
            mActionExtrasList.add(mAction.getExtras());
        }
        if (Build.VERSION.SDK_INT >= 19) {
            builder.setShowWhen(true);
            if ( Build.VERSION.SDK_INT < 21 && !mPeople.isEmpty()) {
                mExtras.putStringArray("android.people", mPeople.toArray(new String[mPeople.size()]));
            }
        }
        if (Build.VERSION.SDK_INT >= 20) {
            builder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
        }
        Notification mPublicNotification = null;
        Bundle builderExtras = null;
        // On API 21 and above, the color and private lock-screen visibility are applied, and any
        // people or invisible actions are copied into extras.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(null)
                    .setColor(color)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(mPublicNotification)
                    .setSound(notification.sound, notification.audioAttributes);
            Iterator<String> peopleIterator = mPeople.iterator();
            while (peopleIterator.hasNext()) {
                String person = peopleIterator.next();
                builder.addPerson(person);
            }
            if (mInvisibleActionList.size() > 0) {
                builderExtras = new Bundle();
                Bundle bundle = builderExtras.getBundle("android.car.EXTENSIONS");
                Bundle extras = bundle == null ? new Bundle() : bundle;
                Bundle mActionExtrasMap = new Bundle();
                for (int i = 0; i < mInvisibleActionList.size(); ++i) {
                    mActionExtrasMap.putBundle(Integer.toString(i), ((NotificationCompat.Action)mInvisibleActionList.get(i)).getExtras());
                }
                extras.putBundle("invisible_actions", mActionExtrasMap);
                builderExtras.putBundle("android.car.EXTENSIONS", extras);
                mExtras.putBundle("android.car.EXTENSIONS", extras);
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setExtras(builderExtras)
                    .setRemoteInputHistory((CharSequence[]) null);
        }
        // On API 26 and above, sound, defaults, lights and vibration are cleared on the builder,
        // so the channel's settings apply.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setShortcutId(null)
                    .setTimeoutAfter(0L)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            if (!TextUtils.isEmpty("daf_channel_id")) {
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }
        Notification mNotification;

        // Below API 19, extras are merged after build, and keys already present in the built
        // notification keep their built values. Versions 19 and 20 set the extras on the builder
        // first, and 24 and above build directly.
        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT < 24) {
            if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT < 20) {
                if (Build.VERSION.SDK_INT < 19) {
                    mNotification = builder.build();
                    Bundle bundle = NotificationCompat.getExtras(mNotification);
                    Bundle bundle2 = new Bundle(mExtras);
                    Iterator<String> iterator2 = mExtras.keySet().iterator();
                    while (iterator2.hasNext()) {
                        String string2 = iterator2.next();
                        if (!bundle.containsKey(string2)) continue;
                        bundle2.remove(string2);
                    }
                    bundle.putAll(bundle2);
                    SparseArray<Bundle> bundles = buildActionExtrasMap(mActionExtrasList);
                    if (bundles != null) {
                        NotificationCompat.getExtras(mNotification).putSparseParcelableArray("android.support.actionExtras", bundles);
                    }
                } else {
                    SparseArray<Bundle> bundles = buildActionExtrasMap(mActionExtrasList);
                    if (bundles != null) {
                        mExtras.putSparseParcelableArray("android.support.actionExtras", bundles);
                    }
                    builder.setExtras(mExtras);
                    mNotification = builder.build();
                }
            } else {
                builder.setExtras(mExtras);
                mNotification = builder.build();
            }
        } else {
            mNotification = builder.build();
        }

        // Notification id 1 marks this as a foreground service until stopRecording calls
        // stopForeground.
        startForeground(1, mNotification);

        postEvent(EventListener.START);
    }

    /**
     * Stops in the order source, writer, file, state and notification. It returns without doing
     * anything when not recording or when less than 500 ms have passed, so a stop that quick
     * leaves the recording running.
     */
    public void stopRecording() {
        if (!isRecording()) {
            return;
        }

        long diff = getElapsedMillis();
        if (diff < 500) {
            return;
        }

        // The source stops first so the writer's final drain below picks up every chunk it queued.
        stopRecordingThread();

        if (writerThread != null) {
            // Setting stopped ends the loop, and interrupt wakes a pending sleep. After join, one
            // more processAudioChunk flushes audio queued since the last pass, and only then is
            // the encoder closed.
            writerThread.stopped = true;
            writerThread.interrupt();
            try {
                writerThread.join();
            } catch (InterruptedException e) {
            }
            writerThread.processAudioChunk();
            if (writerThread.writer != null) {
                writerThread.writer.close();
                writerThread.writer = null;
            }
            writerThread = null;
        }

        // Moves the finished file from the temp folder to the record folder, deleting any file
        // with the same name there first. When renameTo returns false, the file stays in the temp
        // folder and a save-failed message is shown.
        if (recordingFile != null) {
            File targetFile = new File(v.getRecordDir(this),
                    recordingFile.file.getName());

            if (targetFile.exists()) {
                targetFile.delete();
            }

            if (recordingFile.file.renameTo(targetFile)) {
                FileEntry saved = new FileEntry(targetFile);

                if (bound) {
                    postEventWithPayload(EventListener.SAVE_AUDIO_FILE, saved);
                } else {
                    Toast.makeText(this,
                            "Save to " + saved.file.getName(), Toast.LENGTH_SHORT).show();
                }
            } else {
                showMessage("Save failed " + recordingFile.file.getName());
            }
            recordingFile = null;
        }

        // Computed while recording is still true, so the elapsed time freezes at the stop moment.
        lastElapsed = getElapsedMillis();
        recording = false;

        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }

        // Requests SCO again after recording when a Bluetooth headset is connected, then re-reads
        // the voice preference. That read works only now that recording is false.
        if (isBluetoothHeadsetConnected()) {
            startBluetoothSco();
        }

        loadVoicePreference();

        postEvent(EventListener.STOP);
    }

    /** The notification builder's length limit on title and text. */
    private static CharSequence limitCharSequenceLength(CharSequence cs) {
        // Keeps at most 5120 characters. Example: a 6000-character title is cut to its first 5120,
        // and null passes through.
        if (cs != null && cs.length() > 5120) {
            cs = cs.subSequence(0, 5120);
        }
        return cs;
    }

    /** The action extras by index, or null when there are none. */
    private static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> actionExtrasList) {
        SparseArray<Bundle> actionExtrasMap = null;
        for (int i = 0; i < actionExtrasList.size(); i++) {
            Bundle actionExtras = actionExtrasList.get(i);
            if (actionExtras != null) {
                if (actionExtrasMap == null) {
                    actionExtrasMap = new SparseArray<>();
                }
                actionExtrasMap.put(i, actionExtras);
            }
        }
        return actionExtrasMap;
    }

    /**
     * In native mode, only the engine effect is switched off. In Java mode, the thread is
     * interrupted and waited on for up to 5000 ms, then its AudioRecord and AudioTrack are
     * released and the field is cleared.
     */
    public final void stopRecordingThread() {
        RecordingThread thread = recordThread;

        if (thread == null) {
            LiveEffectEngine.setEffectOn(false);
        } else {
            thread.interrupt();
            try {
                thread.join(500 * 10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (thread.audioRecord != null) {
                thread.audioRecord.release();
                thread.audioRecord = null;
            }
            if (thread.audioTrack != null) {
                thread.audioTrack.release();
                thread.audioTrack = null;
            }
            recordThread = null;
        }
    }

    /**
     * A negative delay is clamped to 0. The native path applies the boost with forceUpdate true,
     * since recording is not yet set, and then the delay. The Java path starts a RecordingThread
     * that reads the delay itself. It always returns true.
     */
    public final boolean startAudioEffect() {
        int delayInMs = v.getDelay(this);
        if (delayInMs < 0) {
            delayInMs = 0;
        }

        if (!isVoiceRecognitionEnabled()) {
            applyBoost(true);
            LiveEffectEngine.setDelayInMs(delayInMs);
            LiveEffectEngine.setEffectOn(true);
        } else {

            recordThread = new RecordingThread();
            recordThread.start();
        }
        return true;
    }

    /**
     * The encoder runs at the engine's sample rate. An IOException while opening it returns null,
     * which startRecording reports as cannot_write_to_file.
     */
    public FileWriterThread createFileWriter(File file) {
        FileWriterThread thread;

        try {
            AacEncoder encoder = null;

            if (file != null) {
                encoder = new AacEncoder(file,
                        LiveEffectEngine.sampleRate);
            }

            thread = new FileWriterThread(encoder);
        } catch (IOException e) {
            e.printStackTrace();
            thread = null;
        }

        return thread;
    }

    /**
     * Checks run in order and the first failure wins. Exactly one headset must be connected.
     * Bluetooth also needs v.h(this), SCO available off-call and SCO audio connected. Finally the
     * microphone must open.
     */
    public StartResult checkRecordingPreconditions() {
        if (!isWiredHeadsetConnected() && !isBluetoothHeadsetConnected()) {
            return new StartResult(
                    getString(R.string.please_connect_headset));
        }

        // Reached only with at least one headset connected, so equality here means both are
        // connected, which is rejected.
        if (isWiredHeadsetConnected() == isBluetoothHeadsetConnected()) {
            return new StartResult(
                    getString(R.string.uses_either_wired_or_bluetooth_headset));
        }

        if (isBluetoothHeadsetConnected() && !v.h(this)) {
            return new StartResult(getString(R.string.purchases_a_bluetooth_headset_feature));
        }

        if (isBluetoothHeadsetConnected()) {
            if (!audioManager.isBluetoothScoAvailableOffCall()) {
                return new StartResult(getString(R.string.bluetooth_is_not_available_during_a_call));
            }

            if (!isScoAudioConnected()) {
                return new StartResult(
                        getString(R.string.reconnects_your_bluetooth_headset));
            }
        }

        boolean isMicOK = false;

        int sampleRate = LiveEffectEngine.sampleRate;
        int bufferSize = LiveEffectEngine.framesPerBuffer;
        AudioRecord r = null;

        // Test-opens the MIC source. It must be stopped before startRecording and recording after
        // it. If another app holds the mic, it does not reach the recording state. An exception
        // shows its own message and then also fails with the microphone message.
        try {
            r = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            boolean micReady = (r.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
            r.startRecording();

            if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                micReady = false;
                r.stop();
            }
            r.stop();
            isMicOK = micReady;
        } catch (Exception exception) {
            showMessage(exception.getLocalizedMessage());
        } finally {
            if (r != null) {
                r.release();
            }
        }

        if (!isMicOK) {
            return new StartResult(getString(R.string.other_app_is_using_the_microphone));
        }

        return new StartResult();
    }

    /**
     * Returns a temp file named yyyyMMdd-HHmmss.m4a. It fails when the temp folder is missing,
     * storage is not writable, or 80 MiB (83,886,080 bytes) or less is free. Two starts in the
     * same second give the same name and are rejected by the exists check, which also covers the
     * record folder.
     */
    public FileResult createOutputFile() {
        File recordFolder = v.getTempDir(this);

        if (recordFolder == null || !storageWritable) {
            return new FileResult(getString(R.string.cannot_write_to_file));
        }

        long freeSpace = getFreeSpace();

        if (freeSpace <= 0x5000000) {
            return new FileResult(
                    getString(R.string.not_enough_your_device_space));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date = dateFormat.format(new Date());
        File file = new File(recordFolder, date + ".m4a");
        File savedFile = new File(v.getRecordDir(this),
                file.getName());

        if (file.exists() || savedFile.exists()) {
            return new FileResult(
                    getString(R.string.already_exists_file_name));
        }

        return new FileResult(file);
    }

    /**
     * An extra state of 1 means plugged in. An unchanged state is ignored, so a repeated sticky
     * intent posts nothing. On unplug, SCO is restarted when a Bluetooth headset is present, and
     * any recording stops.
     */
    public final void handleHeadsetIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean oldState = headsetConnected;

        headsetConnected = (intent.getIntExtra("state", 0) == 1);

        if (oldState == headsetConnected) {
            return;
        }

        int eventCode = EventListener.WIRED_HEADSET_CONNECTED;

        if (headsetConnected) {
            eventCode = EventListener.WIRED_HEADSET_CONNECTED;
        } else {
            if (isBluetoothHeadsetConnected()) {
                resetAudioMode();
                startBluetoothSco();
            }
            eventCode = EventListener.WIRED_HEADSET_DISCONNECTED;
            stopOnHeadsetDisconnect();
        }

        postEvent(eventCode);
    }

    /**
     * Transitional states update bluetoothState without an event. Only CONNECTED and DISCONNECTED
     * post events, which reuse the SCO event codes. A disconnect resets the audio mode and stops
     * any recording.
     */
    public final void handleBluetoothIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
        if (bluetoothState == newState) {
            return;
        }

        int eventCode = -1;

        bluetoothState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            startBluetoothSco();
            eventCode = EventListener.BLUETOOTH_SCO_STATE_CONNECTED;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            resetAudioMode();
            eventCode = EventListener.BLUETOOTH_SCO_STATE_DISCONNECTED;
            stopOnHeadsetDisconnect();
        } else {
            return;
        }

        postEvent(eventCode);
    }

    public final void stopOnHeadsetDisconnect() {
        if (isRecording()) {
            shutdownService();
            showMessageRes(R.string.headset_disconnected);
        }
    }

    /**
     * scoState takes the new value, or -1 when the extra is missing. A disconnect right after
     * connecting is retried. Trace: failure with scoRetries 0 gives 1 and a retry, 1 gives 2 and a
     * retry, and 2 resets to 0 and shows the reconnect message.
     */
    public final void handleScoIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
        int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

        scoState = newState;

        if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            postEvent(EventListener.BLUETOOTH_SCO_STATE_CONNECTED);

        } else if (newState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            stopOnHeadsetDisconnect();
            postEvent(EventListener.BLUETOOTH_SCO_STATE_DISCONNECTED);

            if (prevState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                if (scoRetries > 1) {
                    scoRetries = 0;
                    showMessageRes(R.string.reconnects_your_bluetooth_headset);

                } else {
                    ++scoRetries;
                    resetAudioMode();
                    startBluetoothSco();
                }
            }
        }
    }

    /**
     * Does nothing unless forced or recording. The boost value is pushed to the native engine only
     * when no RecordingThread is running.
     */
    public final void applyBoost(boolean forceUpdate) {
        if (!forceUpdate && !isRecording()) {
            return;
        }

        if (recordThread == null) {
            LiveEffectEngine.setBoost(v.getBoost(this));
        } else {
            v.getBoost(this);
        }
    }

    /**
     * Throws while recording, so the audio path chosen at start cannot change mid-recording.
     * Preference changes made during a recording are picked up by stopRecording.
     */
    public final void loadVoicePreference() {
        if (isRecording()) {
            throw new IllegalStateException();
        }
        voiceRecognition = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref.UsingVoiceRecognition", false);
    }

    /**
     * Needs a connected Bluetooth headset and SCO available off-call. The outcome arrives later as
     * ACTION_SCO_AUDIO_STATE_UPDATED and is handled by handleScoIntent.
     */
    public final void startBluetoothSco() {
        if (!isBluetoothHeadsetConnected()) {
            return;
        }

        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            return;
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * Undoes startBluetoothSco: normal mode, SCO stopped and SCO routing off.
     */
    public final void resetAudioMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * onEvent runs on whatever thread posted the event, with the listener lock held.
     */
    public static interface EventListener {
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int WIRED_HEADSET_CONNECTED = 2;
        public static final int WIRED_HEADSET_DISCONNECTED = 3;
        public static final int SAVE_AUDIO_FILE = 12;
        public static final int SHOW_MESSAGE = 13;
        public static final int BLUETOOTH_SCO_STATE_CONNECTED = 14;
        public static final int BLUETOOTH_SCO_STATE_DISCONNECTED = 15;

        void onEvent(ServiceEvent e);
    }

    /**
     * In the shown code, payload is a String for SHOW_MESSAGE, a FileEntry for SAVE_AUDIO_FILE,
     * and null for every other code.
     */
    static public class ServiceEvent {
        public final int what;
        public final Object payload;

        public ServiceEvent(int what, Object payload) {
            this.what = what;
            this.payload = payload;
        }
    }

    /**
     * The no-argument constructor means success. The message constructor means failure with text
     * ready to show.
     */
    public static class StartResult {
        public final boolean succeeded;
        public final String errorMessage;

        public StartResult() {
            succeeded = true;
            errorMessage = null;
        }

        public StartResult(String errorMessage) {
            succeeded = false;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Either a file and success, or a message and no file.
     */
    public static class FileResult {
        public final boolean succeeded;
        public final File file;
        public final String errorMessage;

        public FileResult(File file) {
            succeeded = true;
            this.file = file;
            errorMessage = null;
        }

        public FileResult(String errorMessage) {
            succeeded = false;
            this.file = null;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * A Java delay line used when voice recognition is on. buffer holds preRollSize bytes of
     * delayed audio followed by one chunk. Each new read lands after the pre-roll and playback
     * starts at the front, so the output lags the input by preRollSize bytes.
     */
    public class RecordingThread extends Thread {
        public int sampleRate;
        public int bufferSize;
        public AudioRecord audioRecord;
        public AudioTrack audioTrack;
        public byte[] buffer;
        /**
         * pendingChunks is drained by FileWriterThread, which returns emptied arrays to chunkPool
         * for reuse here.
         */
        public Queue<byte[]> pendingChunks;
        public Queue<byte[]> recentChunks;
        public Queue<byte[]> chunkPool;

        public final int preRollSize;
        public final int chunkSize;
        public final int totalSize;

        public RecordingThread() {
            pendingChunks = new ConcurrentLinkedQueue<>();
            recentChunks = new ConcurrentLinkedQueue<>();
            chunkPool = new ConcurrentLinkedQueue<>();

            sampleRate = LiveEffectEngine.sampleRate;
            bufferSize = LiveEffectEngine.framesPerBuffer;

            setPriority(Thread.MAX_PRIORITY);

            int preRollMs = v.getDelay(DafService.this);
            // Worked example: preRollMs 150 and sampleRate 44100 give 150 * 44100 / 1000 =
            // 6615 samples, 13230 bytes of 16-bit audio. A value of 0 or less gives no pre-roll.
            int preRoll = preRollMs > 0 ? (int) (preRollMs * LiveEffectEngine.sampleRate / 1000.0f) * 2 : 0;
            // need even size
            if (preRoll % 2 == 1) {
                ++preRoll;
            }

            preRollSize = preRoll;
            chunkSize = bufferSize;
            totalSize = preRollSize + chunkSize;

            if (buffer == null) {
                buffer = new byte[totalSize];
            }

            // Opened with the VOICE_RECOGNITION source and played on STREAM_VOICE_CALL, both mono
            // 16-bit at the engine rate with bufferSize bytes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
        }

        public void run() {
            // Process.setThreadPriority applies to the calling thread, so it is set here, on the
            // audio thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Playback starts before recording, and the first read primes the front chunk, so the
            // first pass has something to play.
            audioTrack.play();
            audioTrack.flush();
            audioRecord.startRecording();

            audioRecord.read(buffer, 0, chunkSize);

            int head = 0;

            do {
                audioRecord.read(buffer, head + preRollSize, chunkSize);

                // Plays the chunk that is preRollSize bytes old. The same delayed bytes are copied
                // to the queues, so the file holds the delayed signal.
                audioTrack.write(buffer, head, chunkSize);
                audioTrack.flush();

                if (recentChunks.size() < 20) {
                    byte[] chunk = chunkPool.poll();
                    if (chunk == null || chunk.length != chunkSize) {
                        chunk = new byte[chunkSize];
                    }
                    System.arraycopy(buffer, head, chunk, 0, chunkSize);
                    recentChunks.add(chunk);
                }

                // Once 1000 chunks are waiting, new chunks are dropped from the file and meter but
                // are still played.
                if (pendingChunks.size() < 1000) {
                    byte[] chunk = chunkPool.poll();
                    if (chunk == null || chunk.length != chunkSize) {
                        chunk = new byte[chunkSize];
                    }
                    System.arraycopy(buffer, head, chunk, 0, chunkSize);
                    pendingChunks.add(chunk);
                }

                // Moves the newest preRollSize bytes to the front so they are played on later
                // passes. With no pre-roll, each chunk is played straight from the front.
                if (preRollSize != 0) {
                    head += chunkSize;

                    if (head >= chunkSize) {
                        System.arraycopy(buffer, chunkSize,
                                buffer, 0,
                                totalSize - chunkSize);
                        head = 0;
                    }
                }
            } while (!Thread.interrupted());
        }
    }

    /**
     * stopped is set by stopRecording, which then interrupts and joins this thread before one last
     * processAudioChunk call of its own.
     */
    public class FileWriterThread extends Thread {
        public AudioSink writer;
        public RecordingThread recordThread;
        public boolean stopped = false;

        /**
         * @return <code>true</code> if disk is full
         */
        public final boolean processAudioChunk() {
            // At 8 MiB (8,388,608 bytes) or less, including -1 for unmounted storage, it asks the
            // handler to stop and ends the loop without reading.
            long freeSpace = getFreeSpace();

            if (8 * 1024 * 1024 >= freeSpace) {
                handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_DISC_FULL));
                return true;
            }

            int len = 0;

            try {
                if (recordThread == null) {
                    // In native mode, the engine copies recorded bytes into audioBuffer and
                    // reports their length.
                    len = LiveEffectEngine.readRecording(audioBuffer);
                } else {
                    // drains every chunk queued by the recording thread so far
                    RecordingThread r = recordThread;
                    byte[] data = audioBuffer;
                    // The queue size is read once, so chunks the recording thread adds during this
                    // drain wait for the next pass. One pass drains only the chunks that fit in
                    // audioBuffer (48000 bytes); the rest wait for the next pass too.
                    int size = Math.min(r.pendingChunks.size(), data.length / r.chunkSize);
                    for (int i = 0; i < size; i++) {
                        byte[] chunk = r.pendingChunks.remove();

                        if (chunk != null) {
                            System.arraycopy(chunk,
                                    0, data, len, chunk.length);
                            len += chunk.length;
                            r.chunkPool.add(chunk);
                        }
                    }
                }

                if (len <= 0) {
                    return false;
                }

                // When the meter count is a multiple of 6, a copy of this pass's audio is sent.
                // The copy is needed because audioBuffer is overwritten on the next pass while the
                // handler may still be reading. Other passes re-feed the meter's stored data.
                boolean drawGraph = levelMeter.count % 6 == 0;

                Message msg;

                if (drawGraph) {
                    msg = handler.obtainMessage(ServiceHandler.MSG_DRAW_GRAPH);
                    msg.obj = Arrays.copyOf(audioBuffer, len);
                } else {
                    msg = handler.obtainMessage(ServiceHandler.MSG_VOLUME);
                }

                handler.sendMessage(msg);

                if (writer != null) {
                    writer.write(audioBuffer, 0, len);
                }
            } catch (Exception e) {
                // Any read or write failure is rethrown unchecked and escapes run, which does not
                // catch it.
                throw new RuntimeException(e);
            }

            return false;
        }

        public FileWriterThread(AudioSink writer) {
            this.writer = writer;
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    long start = System.nanoTime();

                    if (processAudioChunk()) {
                        return;
                    }
                    long diff = (System.nanoTime() - start) / (1000 * 1000);

                    long delay = 1000 / 30;

                    if (diff < delay) {
                        Thread.sleep(delay - diff);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the service's thread. MSG_DISC_FULL stops only an active recording, so a repeat
     * after the stop is ignored.
     */
    public static class ServiceHandler extends Handler {
        static public final int MSG_DISC_FULL = 1;
        static public final int MSG_DRAW_GRAPH = 0;
        static public final int MSG_VOLUME = 2;

        public DafService service;

        public ServiceHandler(DafService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAW_GRAPH:
                    service.levelMeter.feed((byte[]) msg.obj);
                    break;
                case MSG_DISC_FULL:
                    if (service.isRecording()) {
                        service.stopRecording();
                        service.showMessage(
                                service.getString(R.string.not_enough_your_device_space));
                    }
                    break;
                case MSG_VOLUME:
                    service.levelMeter.feed(service.levelMeter.data);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * A delay change while recording restarts the audio source and re-points the writer at the new
     * RecordingThread. Boost applies only while recording. The SCO and voice preferences take
     * effect only while idle.
     */
    public class PreferenceListener implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref,
                                              String key) {
            if ("pref.DafDelayTime".equals(key)) {
                if (isRecording()) {
                    stopRecordingThread();
                    startAudioEffect();
                    writerThread.recordThread = recordThread;
                }
            } else if ("pref.Boost".equals(key)) {
                applyBoost(false);
            } else if ("pref.UseBluetoothSco".equals(key)) {
                if (!isRecording() && isBluetoothHeadsetConnected()) {
                    startBluetoothSco();
                }
            } else if ("pref.UsingVoiceRecognition".equals(key)) {
                if (!isRecording()) {
                    loadVoicePreference();
                }
            }
        }
    }


    /**
     * Forwards plug broadcasts to handleHeadsetIntent, which ignores unchanged states.
     */
    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                handleHeadsetIntent(intent);
            }
        }
    }

    /**
     * Splits the two registered actions between handleBluetoothIntent and handleScoIntent.
     */
    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                    .equals(action)) {
                handleBluetoothIntent(intent);
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                    .equals(action)) {
                handleScoIntent(intent);
            }
        }
    }

    /**
     * Returns the service instance itself, so bound clients in the same process call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public DafService getService() {
            return DafService.this;
        }
    }
}
