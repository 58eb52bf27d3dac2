/*
 * Keeps the app's messaging side running as a bound foreground service. Binding starts it in the
 * foreground with an ongoing notification that opens MainActivity, and unbinding takes it back
 * out. Clients reach the instance through MessageBinder. isRunning is set in onBind and cleared in
 * onUnbind and onDestroy, and both of those also clear MainActivity's stored instance.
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
import tw.com.gallerix.atone.activity.main.MainActivity;

public class MessageService extends Service {
    private final String TAG ="MessageService";
    /**
     * Every client gets this same binder and through it this service.
     */
    private final IBinder mBinder = new MessageBinder();
    private boolean isRunning = false;

    public class MessageBinder extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }

    public MessageService() {
        super();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG,"onDestroy @ CallService");
        isRunning = false;
        // Cleared both here and in onUnbind, so whichever of the two runs, MainActivity's stored
        // instance is dropped.
        MainActivity.clearInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG,"=== onBind成功!:" + this);
        isRunning = true;
        bindProcess();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG,"=== onUnbind成功!:" + this);
        isRunning = false;
        unbindProcess();
        MainActivity.clearInstance();
        // Returning false asks the system not to call onRebind when clients bind again.
        return false;
    }

    private void bindProcess(){
        Log.v(TAG,"bindProcess");
        // Calls this class's own no-argument startService, which builds the notification and
        // enters the foreground; Context.startService is not called.
        startService();
    }

    public void unbindProcess(){
        Log.v(TAG,"unbindProcess");
        stopForeground(true);
        // Likewise calls the private no-argument stopService, which only leaves the foreground;
        // Context.stopService is not called.
        stopService();
    }

    private void stopService(){
        Log.v(TAG,"stopService");
        stopForeground(true);
    }

    public void startService(){
        Log.v(TAG,"startTalking");
        Notification notification = buildNotification();
        Log.v(TAG,"{{startTalking 1}}");
        // Id 102 is kept apart from CallService's 101, so both ongoing notifications can show at
        // once.
        startForeground(102,notification);
        Log.v(TAG,"{{startTalking 2}}");
    }

    private Notification buildNotification(){
        Intent[] intents = new Intent[1];
        // No flags are added, so tapping starts MainActivity according to its own launch mode.
        intents[0] = new Intent(this,MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivities(this,0,intents,PendingIntent.FLAG_IMMUTABLE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String serviceTitle = getResources().getString(R.string.message_service);
        String serviceContent = getResources().getString(R.string.message_service_content);

        Notification notification = null;
        // Android 8 and up need a channel id; older versions get vibration set on the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this,createNotificationChannel())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(serviceTitle)
                    .setContentText(serviceContent)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        }else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(serviceTitle)
                    .setContentText(serviceContent)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE)//震動
                    .setOngoing(true)
                    .build();
        }
        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(){
        // A channel with this id is created on the first start; later calls reuse it rather than
        // adding another.
        String CHANNEL_ID = "message_service";
        String CHANNEL_NAME = "Message Service";
        String description = "Message";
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
