/*
 * Runs a call as a bound foreground service. Binding a client puts it in the foreground with an
 * ongoing notification. Unbinding takes it out of the foreground and drops its state. Clients
 * reach the instance through CallBinder, then read or set the current CallEventItem and the
 * SharePool loaded at bind time. isRunning is set in onBind and cleared in onUnbind and onDestroy,
 * and tapping the notification returns the user to the existing call screen.
 */
package tw.com.gallerix.atone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.AudioHelper;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.item.CallEventItem;

public class CallService extends Service {
    private final String TAG ="CallService";
    /**
     * One binder per service instance; every client gets this same object and through it this
     * service.
     */
    private final IBinder mBinder = new CallBinder();
    private SharePool sharePool;
    private boolean isRunning = false;
    /**
     * Changed only by setCallEventItem and cleared on unbind, so it is null after binding until a
     * client sets it.
     */
    private CallEventItem callEventItem;
    //audio
    private AudioHelper ah;

    public class CallBinder extends Binder {
        public CallService getService() {
            return CallService.this;
        }
    }

    public CallService() {
        super();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG,"onDestroy @ CallService");
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG,"=== onBind成功!");
        // Set before bindProcess, so isRunning already reads true while the foreground setup runs.
        isRunning = true;
        bindProcess();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG,"=== onUnbind成功!");
        isRunning = false;
        unbindProcess();
        // Returning false asks the system not to call onRebind when clients bind again.
        return false;
    }

    /**
     * The pool and audio helper are loaded first, and only then does the service enter the
     * foreground.
     */
    public void bindProcess(){
        Log.v(TAG,"bindProcess");
        setSharePool();
        startTalking();
    }

    public void unbindProcess(){
        Log.v(TAG,"unbindProcess");
        // Leaves the foreground and removes the ongoing notification before the held references
        // are dropped.
        stopForeground(true);
        this.sharePool = null;
        this.callEventItem = null;
        this.ah = null;
        stopTalking();
    }

    private void setSharePool(){
        this.sharePool = new AppHelper().getSharePool(this);
        // Reads the audio helper from the current CallActivity instance, so that screen must exist
        // when the service binds.
        this.ah = CallActivity.getInstance().getAudioHelper();
    }

    public CallEventItem getCallEventItem() {
        return callEventItem;
    }

    public void setCallEventItem(CallEventItem callEventItem) {
        this.callEventItem = callEventItem;
    }

    public SharePool getSharePool() {
        return sharePool;
    }

    public void stopTalking(){
        Log.v(TAG,"stopTalking");
        stopForeground(true);
    }

    public void startTalking(){
        Log.v(TAG,"startTalking");
        Notification notification = buildNotification();
        Log.v(TAG,"{{startTalking 1}}");
        // Id 101 differs from MessageService's 102, so the two ongoing notifications don't replace
        // each other.
        startForeground(101,notification);
        Log.v(TAG,"{{startTalking 2}}");
    }

    private Notification buildNotification(){
        Intent[] intents = new Intent[1];
        // Brings the running call screen back to the front rather than opening a second one.
        Intent nIntent = new Intent(this,AgoraCallActivity.class);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intents[0] = nIntent;
        // FLAG_IMMUTABLE keeps the wrapped intent from being changed by whoever fires it; the
        // request code is 0 with a single intent.
        PendingIntent pendingIntent = PendingIntent.getActivities(this,0,intents,PendingIntent.FLAG_IMMUTABLE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String talking = getResources().getString(R.string.talking);
        Notification notification = null;
        // From Android 8 a builder needs a channel id, so the channel is created here; older
        // versions set vibration on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this,createNotificationChannel())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(talking)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(talking)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE)//震動
                    .setOngoing(true)
                    .build();
        }
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(){
        // Creating a channel whose id already exists doesn't add a second one, so this can run on
        // every start; high importance lets the notification show prominently.
        String CHANNEL_ID = "talking_service";
        String CHANNEL_NAME = "Talking Service";
        String description = "Talking";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(description);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL_ID;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
