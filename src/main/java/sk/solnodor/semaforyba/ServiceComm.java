/*
 * Keeps one Messenger link to a service class on behalf of an Android component. resume starts and
 * binds the service, pause unbinds, and restart stops it and starts it afresh. call builds a
 * Message that carries the reply Messenger. It either sends the Message at once or queues it in
 * pending until onServiceConnected, which flushes the queue in order. sendIntent skips the binding
 * and goes straight through startService.
 */
package sk.solnodor.semaforyba;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Starts, binds and talks to a service. Messages sent before the connection is up are kept and
 * sent once it connects; replies arrive at the handler given to the constructor.
 */
public class ServiceComm {
    private Context context;
    private Class<?> serviceClass;
    private Messenger replies;
    private Messenger service = null;
    /**
     * Records whether bindService succeeded, so unbindService is only called for a binding that
     * exists.
     */
    private boolean bound = false;
    private ArrayList<Message> pending = new ArrayList<Message>();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Queued messages go out in the order call added them, and only then is the queue
            // emptied.
            service = new Messenger(binder);
            for (Message msg : pending) {
                send(msg);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made from now on queue again until the next connection.
            service = null;
        }
    };

    public ServiceComm(Context context, Class<?> serviceClass, Handler replies) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.replies = new Messenger(replies);
    }

    /** starts the service and binds to it */
    public void resume() {
        // The service is started as well as bound, so it keeps running after pause unbinds.
        context.startService(new Intent(context, serviceClass));
        if (!bound) {
            bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** unbinds, paired with resume() */
    public void pause() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // service is cleared even when nothing was bound, so any call after pause waits in pending
        // for the next resume.
        service = null;
    }

    public void destroy() {
        pause();
    }

    /** stops the service, starts it again and binds again */
    public void restart() {
        // pause comes first, because a started service with a BIND_AUTO_CREATE binding keeps
        // running through stopService.
        pause();
        context.stopService(new Intent(context, serviceClass));
        resume();
    }

    /** hands the intent to the service's onStartCommand */
    public void sendIntent(Intent intent) {
        intent.setClass(context, serviceClass);
        context.startService(intent);
    }

    public void call(int fn, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, fn, arg1, arg2);
        msg.replyTo = replies;
        if (data != null) {
            msg.setData(data);
        }
        // Without a connection the message is kept, with its replyTo already set, until
        // onServiceConnected sends it.
        if (service == null) {
            pending.add(msg);
        } else {
            send(msg);
        }
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            ALog.l("servicecomm", e);
        }
    }
}
