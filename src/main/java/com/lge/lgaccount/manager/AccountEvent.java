/*
 * Fans an account-state change out to other apps in two independent ways, one enum constant per
 * event. `broadcast` builds an action intent carrying the result, description and app ids. It
 * first sends an explicit WAKEUP intent to every receiver registered for that action, then sends
 * the action broadcast itself. `notifyServices` looks up each listed app's binder service, binds
 * to it and, once connected, calls the AIDL method for the event through whichever of the two
 * service interfaces the binder reports, then unbinds. Binding is asynchronous, so
 * `notifyServices` returns before any service has been called.
 */
package com.lge.lgaccount.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.lgaccount.app.AppInfo;
import com.lge.lgaccount.ex.iface.IExLGAccountService;
import com.lge.lgaccount.iface.ILGAccountService;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;

import java.util.List;

/**
 * Each constant overrides both abstract methods; the constants differ only in the action string
 * they broadcast and the AIDL method their `ServiceInvoker` calls.
 */
public enum AccountEvent {

    ACCOUNT_ADDED {

        @Override
        public Intent broadcast(Context context, boolean result, String alert, List<String> appIds) {

            Logger.verbose("Broadcast ACCOUNT_ADDED");

            // Returns the intent that was sent, or null when `sendBroadcast` rejected its
            // arguments or threw.
            return AccountEvent.sendBroadcast(
                    context, result, alert, appIds, new BroadcastAction() {
                        @Override
                        public String getAction() {
                            return "com.lge.lgaccount.action.ACCOUNT_ADDED";
                        }});
        }

        @Override
        public void notifyServices(Context context, List<String> appIds) {

            Logger.verbose("Invoke ACCOUNT_ADDED");

            // Both overloads are filled in because `bindAndInvoke` only learns which interface the
            // remote binder implements after it connects.
            ServiceInvoker invoker = new ServiceInvoker() {

                @Override
                public boolean invoke(IExLGAccountService extService) throws RemoteException {

                    return extService.accountAdded();
                }

                @Override
                public boolean invoke(ILGAccountService intService) throws RemoteException {

                    return intService.accountAdded();
                }
            };

            // One bind is started per `AppInfo`, and the loop does not wait for any of them; an
            // app whose `binderService` is null is only logged as having no service.
            for (AppInfo app : AppInfo.findByAppIds(context, appIds)) {

                AccountEvent.bindAndInvoke(context, app.binderService, invoker);
            }
        }
    },

    ACCOUNT_REMOVED {

        @Override
        public Intent broadcast(Context context, boolean result, String alert, List<String> appIds) {

            Logger.verbose("Broadcast ACCOUNT_REMOVED");

            return AccountEvent.sendBroadcast(
                    context, result, alert, appIds, new BroadcastAction() {
                        @Override
                        public String getAction() {
                            return "com.lge.lgaccount.action.ACCOUNT_REMOVED";
                        }});
        }

        @Override
        public void notifyServices(Context context, List<String> appIds) {

            Logger.verbose("Invoke ACCOUNT_REMOVED");

            ServiceInvoker invoker = new ServiceInvoker() {

                @Override
                public boolean invoke(IExLGAccountService extService) throws RemoteException {

                    return extService.accountRemoved();
                }

                @Override
                public boolean invoke(ILGAccountService intService) throws RemoteException {

                    return intService.accountRemoved();
                }
            };

            for (AppInfo app : AppInfo.findByAppIds(context, appIds)) {

                AccountEvent.bindAndInvoke(context, app.binderService, invoker);
            }
        }
    },

    TOKEN_UPDATED {

        @Override
        public Intent broadcast(Context context, boolean result, String alert, List<String> appIds) {

            Logger.verbose("Broadcast TOKEN_UPDATED");

            return AccountEvent.sendBroadcast(
                    context, result, alert, appIds, new BroadcastAction() {
                        @Override
                        public String getAction() {
                            return "com.lge.lgaccount.action.TOKEN_UPDATED";
                        }});
        }

        @Override
        public void notifyServices(Context context, List<String> appIds) {

            Logger.verbose("Invoke TOKEN_UPDATED");

            ServiceInvoker invoker = new ServiceInvoker() {

                @Override
                public boolean invoke(IExLGAccountService extService) throws RemoteException {

                    return extService.tokenUpdated();
                }

                @Override
                public boolean invoke(ILGAccountService intService) throws RemoteException {

                    return intService.tokenUpdated();
                }
            };

            for (AppInfo app : AppInfo.findByAppIds(context, appIds)) {

                AccountEvent.bindAndInvoke(context, app.binderService, invoker);
            }
        }
    },

    TOS_UPDATED {

        @Override
        public Intent broadcast(Context context, boolean result, String alert, List<String> appIds) {

            Logger.verbose("Broadcast TOS_UPDATED");

            return AccountEvent.sendBroadcast(
                    context, result, alert, appIds, new BroadcastAction() {
                        @Override
                        public String getAction() {
                            return "com.lge.lgaccount.action.TOS_UPDATED";
                        }});
        }

        @Override
        public void notifyServices(Context context, List<String> appIds) {

            Logger.verbose("Invoke TOS_UPDATED");

            ServiceInvoker invoker = new ServiceInvoker() {

                @Override
                public boolean invoke(IExLGAccountService extService) throws RemoteException {

                    return extService.tosUpdated();
                }

                @Override
                public boolean invoke(ILGAccountService intService) throws RemoteException {

                    return intService.tosUpdated();
                }
            };

            for (AppInfo app : AppInfo.findByAppIds(context, appIds)) {

                AccountEvent.bindAndInvoke(context, app.binderService, invoker);
            }
        }
    },

    USERINFO_CHANGED {

        @Override
        public Intent broadcast(Context context, boolean result, String alert, List<String> appIds) {

            Logger.verbose("Broadcast USERINFO_CHANGED");

            return AccountEvent.sendBroadcast(
                    context, result, alert, appIds, new BroadcastAction() {
                        @Override
                        public String getAction() {
                            return "com.lge.lgaccount.action.USERINFO_CHANGED";
                        }});
        }

        @Override
        public void notifyServices(Context context, List<String> appIds) {

            Logger.verbose("Invoke USERINFO_CHANGED");

            ServiceInvoker invoker = new ServiceInvoker() {

                @Override
                public boolean invoke(IExLGAccountService extService) throws RemoteException {

                    return extService.userInfoChanged();
                }

                @Override
                public boolean invoke(ILGAccountService intService) throws RemoteException {

                    return intService.userInfoChanged();
                }
            };

            for (AppInfo app : AppInfo.findByAppIds(context, appIds)) {

                AccountEvent.bindAndInvoke(context, app.binderService, invoker);
            }
        }
    };

    /**
     * Sends this event's broadcast and returns the sent intent, or null if the context, the app
     * ids or the action is null, or if any step throws.
     */
    public abstract Intent broadcast(Context context, boolean result, String alert, List<String> appIds);

    /**
     * Asynchronously calls this event's method on the binder service of each app found for the
     * given ids; failures are only logged, never reported to the caller.
     */
    public abstract void notifyServices(Context context, List<String> appIds);

    /**
     * Shared by all constants; the `BroadcastAction` only supplies the action string, so every
     * event's intent carries the same three extras and flag.
     */
    private static Intent sendBroadcast(Context context, boolean result, String alert, List<String> appIds,
                                        BroadcastAction action) {

        Intent intent = null;

        try {
            // Null arguments are turned into an exception so that the single catch below logs them
            // and returns null; a null `alert` is allowed and is put into the extra as null.
            if (context == null || appIds == null || action == null) {
                throw new Exception("Invalid arguments");
            }

            intent = new Intent(action.getAction());
            intent.putExtra("com.lge.lgaccount.extra.result", result);
            intent.putExtra("com.lge.lgaccount.extra.description", alert);
            // The list is copied into a `String[]` extra; an empty list yields a zero-length
            // array, not a missing extra.
            intent.putExtra("com.lge.lgaccount.extra.app_ids", appIds.toArray(new String[appIds.size()]));
            // 0x01000000: Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            intent.addFlags(16777216);

            Logger.verbose("Send broadcast [%s]", intent.getAction());
            Logger.verbose("com.lge.lgaccount.extra.result: " + result);
            Logger.verbose("com.lge.lgaccount.extra.description: " + alert);
            Logger.verbose("com.lge.lgaccount.extra.app_ids: " + StringUtil.toString(appIds, ","));

            // For each receiver resolved for this action, an explicit WAKEUP intent naming its
            // package and class is sent before the action broadcast. If no receiver is resolved,
            // only the action broadcast goes out.
            for(ResolveInfo info : AppUtil.getReceivers(context, intent.getAction()))
            {
                Intent intentWakeup = new Intent("com.lge.lgaccount.action.WAKEUP");
                intentWakeup.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intentWakeup.addFlags(16777216);

                context.sendBroadcast(intentWakeup);
            }

            context.sendBroadcast(intent);

        } catch (Exception e) {
            Logger.logException(e);
            // Cleared so that an intent built before a later step threw, such as a failing
            // `sendBroadcast`, is not returned as if it had been sent.
            intent = null;
        }

        return intent;
    }

    /**
     * Binds to `cn` with the IBINDER action and lets the connection callback run the invoker once,
     * then unbind; the method itself returns as soon as the bind request is made.
     */
    private static void bindAndInvoke(final Context context, ComponentName cn, final ServiceInvoker invoker) {

        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName serviceComponentName, IBinder binder) {

                try {
                    boolean result = false;
                    // The descriptor picks which overload runs; if it matches neither interface
                    // name, no method is called and `result` stays false.
                    String ifaceName = binder.getInterfaceDescriptor();
                    String packageIfaceName = ILGAccountService.class.getName();
                    String packageExternalIfaceName = IExLGAccountService.class.getName();

                    Logger.verbose("Connected to [%s]", serviceComponentName.getPackageName());
                    Logger.verbose("getInterfaceDescriptor :" + ifaceName);
                    if (ifaceName.equals(packageIfaceName)) {
                        Logger.verbose("getPackageifaceName : " + packageIfaceName);
                        ILGAccountService intService = ILGAccountService.Stub.asInterface(binder);
                        result = invoker.invoke(intService);
                        Logger.verbose("Returned [%s] from [%s]", result, serviceComponentName.getPackageName());

                    } else if (ifaceName.equals(packageExternalIfaceName)) {
                        Logger.verbose("getPackageExternalifaceName : " + packageExternalIfaceName);
                        IExLGAccountService extService = IExLGAccountService.Stub.asInterface(binder);
                        result = invoker.invoke(extService);
                        Logger.verbose("Returned [%s] from [%s]", result, serviceComponentName.getPackageName());
                    }


                    Logger.verbose("Returned [%s] from [%s]", result, serviceComponentName.getPackageName());

                } catch (Exception e) {
                    Logger.logException(e);
                }

                Logger.verbose("Unbind [%s]", serviceComponentName.getPackageName());
                // Reached after the call or after a logged exception, so each connection serves
                // exactly one invocation. It unbinds on the application context, the same context
                // the bind used.
                context.getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName serviceComponentName) {

                // Only logged; nothing is retried, and the connection is not unbound here.
                Logger.error("Unbinded unexpectedly");
            }
        };


        try {
            // The connection object is created before this check, but when the context or invoker
            // is null nothing is bound.
            if (context == null || invoker == null) {
                throw new Exception("Invalid arguments");
            }


            if (cn != null) {
                Logger.verbose("Bind [%s]", cn.getPackageName());

                Intent intent = new Intent("com.lge.lgaccount.action.IBINDER").setComponent(cn);
                // A false return means the service could not be bound; the connection is unbound
                // and the failure is rethrown into the catch below, which only logs it.
                if (context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE) == false) {
                    context.getApplicationContext().unbindService(connection);
                    throw new Exception("Failed to bind [" + cn.getPackageName() + "]");
                }
            } else {
                Logger.error("No binder service found");
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Supplies the intent action for `sendBroadcast`; each constant passes an anonymous
     * implementation returning its own action string.
     */
    public interface BroadcastAction {

        String getAction();
    }

    /**
     * Has one overload per service interface so a single object can serve either kind of binder;
     * the boolean each returns is only logged by `bindAndInvoke`.
     */
    public interface ServiceInvoker {

        boolean invoke(IExLGAccountService extService) throws RemoteException;

        boolean invoke(ILGAccountService intService) throws RemoteException;
    }
}
