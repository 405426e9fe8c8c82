/*
 * Runs the app's network actions on background threads and reports each result to a Handler as a
 * Message whose Bundle holds an "action" int plus a result value. Each action constant doubles as
 * an index into a seven-slot thread array. Because startThread refuses to start an action whose
 * previous thread is still alive, at most one thread per action runs at a time. The balance action
 * repeats until interrupted and the others run once; interruptAll signals every thread started so
 * far.
 */
package com.lordelor.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lordelor.lordelor3g.APNManager;
import com.lordelor.trustivewifi.LordelorWifi;

public class UtilityThreads {
    
    private final static String TAG = "UtilityThreads"; 

    /**
     * Values 0 to 6 index the threads array; any other value passed to isAlive or startThread
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int CHECK_ONLINE = 0;
    public static final int CHECK_BALANCE = 1;
    public static final int LOGIN_WIFI = 2;
    public static final int LOGOUT_WIFI = 3;
    public static final int LOGIN_3G = 4;
    public static final int LOGOUT_3G = 5;
    public static final int UPDATE = 6;
    
    Thread[] threads;
    
    Handler handler;
    LordelorWifi tw;
    APNManager apnm;
    
    /**
     * Fixed at construction, so every thread started later uses these same credentials.
     */
    String username;
    String password;

    public UtilityThreads(Handler h, LordelorWifi tw, APNManager apnm,
            String username, String password) {
        Log.d(TAG, "Created UtilityThreads");
        threads = new Thread[7];
        handler = h;
        this.tw = tw;
        this.apnm = apnm;
        this.username = username;
        this.password = password;
    }
    
    public boolean isAlive(int action) {
        return (threads[action] != null && threads[action].isAlive());
    }
    
    public boolean startThread(int action) {
        boolean started = false;
        
        if (!isAlive(action)) {
            // apnm is not passed in: UtilityThread is a non-static inner class and reads the outer
            // field directly.
            threads[action] = new UtilityThread(action, handler, tw, username,
                    password);
            threads[action].start();
            started = true;
        }
        
        return started;
    }
    
    /**
     * Only a thread blocked in sleep, which in this code is the balance loop, ends here through
     * InterruptedException. The one-shot actions have no sleep, so the interrupt alone does not
     * stop them in this class.
     */
    public void interruptAll() {
        Log.d(TAG, "Interrupting all threads");
        for (Thread t: threads)
            if (t != null)
            t.interrupt();
    }

    private class UtilityThread extends Thread {
        Handler handler;
        LordelorWifi tw;
        String username;
        String password;

        int action;

        UtilityThread(int action, Handler h, LordelorWifi tw, String username,
                String password) {
            this.handler = h;
            this.tw = tw;
            this.username = username;
            this.password = password;

            this.action = action;
        }

        public void run() {
            try {
                if (action == CHECK_BALANCE) {
                    // A message is sent every round, including when getBalance returns null, so
                    // the handler also sees failures. The next round follows after 60 seconds when
                    // a result came back, or after 5 seconds when it did not.
                    while (true) {
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();

                        String result = tw.getBalance(username, password);
                        b.putString("balance", result);
                        b.putInt("action", action);

                        msg.setData(b);

                        handler.sendMessage(msg);

                        if (result != null)
                            sleep(60000);
                        else
                            // error, try again after some seconds
                            sleep(5000);
                    }
                } else {

                    // Result keys differ by action: isOnline for CHECK_ONLINE, isLoggedIn for both
                    // logins, isLoggedOut for both logouts and count for UPDATE.
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();

                    switch (action) {
                    case CHECK_ONLINE:
                        boolean result = tw.isOnline();

                        b.putBoolean("isOnline", result);
                        b.putInt("action", action);
                        break;
                    case LOGIN_3G:
                        // Wi-Fi is disconnected before the APN is enabled, and the reported result
                        // comes only from enableAPN.
                        tw.disconnect();

                        boolean result_3glogin = apnm.enableAPN(true);
                        b.putBoolean("isLoggedIn", result_3glogin);
                        b.putInt("action", action);
                        break;
                    case LOGIN_WIFI:
                        boolean result_login = tw.login(username, password);
                        b.putBoolean("isLoggedIn", result_login);
                        b.putInt("action", action);
                        break;
                    case LOGOUT_3G:
                        boolean result_3glogout = apnm.enableAPN(false);
                        b.putBoolean("isLoggedOut", result_3glogout);
                        b.putInt("action", action);
                        break;
                    case LOGOUT_WIFI:
                        boolean result_logout = tw.logout();
                        b.putBoolean("isLoggedOut", result_logout);
                        b.putInt("action", action);

                        // Disconnects after logging out; the message sent afterwards carries only
                        // the logout result.
                        tw.disconnect();
                        break;
                    case UPDATE:
                        int count = tw.updateSSIDList();
                        b.putInt("count", count);
                        b.putInt("action", action);
                        break;
                    }

                    msg.setData(b);

                    handler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                // keep the interrupted status and let the thread end
                Thread.currentThread().interrupt();
            }
        }
    }
}
