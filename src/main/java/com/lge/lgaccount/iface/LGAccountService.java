/*
 * Base Service that exposes the ILGAccountService binder. Each of the five incoming calls is
 * logged and then forwarded to an abstract hook that a subclass implements, and the hook's boolean
 * becomes the reply. Because Android creates services through a no-argument constructor, a
 * subclass must declare one that passes its log tag to this constructor.
 */
package com.lge.lgaccount.iface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

public abstract class LGAccountService extends Service {
    private String name = null;
    
    /**
     * msg is a format string, so a literal % in a message must be written as %%; the tag appears
     * both as the log tag and as a bracketed prefix.
     */
    private void print(String msg, Object...args) {
        Log.i(name, "[" + name + "] " + String.format(Locale.US, msg, args));
    }
    
    public LGAccountService(String tag) {
        this.name = tag;
    }
    
    /**
     * One Stub per service instance is returned from every onBind; remote calls reach it on binder
     * pool threads, so the hooks may run concurrently with the main thread.
     */
    private final ILGAccountService.Stub binder = new ILGAccountService.Stub() {
        @Override
        public boolean accountAdded() {
            print("LG account added");
            
            return onLGAccountAdded();
        }

        @Override
        public boolean accountRemoved() {
            print("LG account removed");
            
            return onLGAccountRemoved();
        }
        
        @Override
        public boolean tokenUpdated() {
            print("Token updated");
            
            return onTokenUpdated();
        }
        
        @Override
        public boolean tosUpdated() {
            print("TOS updated");
            
            return onTosUpdated();
        }
        
        @Override
        public boolean userInfoChanged() {
            print("User information changed");
            
            return onUserInfoChanged();
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        print("onBind");
        
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        print("onUnbind");
        
        return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy() {
        print("onDestroy");
    }
    
    @Override
    public void onCreate() {
        print("onCreate");
    }
    
    public abstract boolean onLGAccountAdded();
    
    public abstract boolean onLGAccountRemoved();
    
    public abstract boolean onTokenUpdated();
    
    public abstract boolean onTosUpdated();
    
    public abstract boolean onUserInfoChanged();
}
