package com.pelratro.mmc.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.Synchronize;

/**
 * Syncs plays for a logged-in user. With no authenticated user, it removes every account of this
 * app's type instead.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // don't synchronize when in the offline mode
        if (MyMusicCloud.getInstance().isOfflineMode()) {
            return;
        }

        // don't synchronize while JSON is still parsing
        if (JSONParser.isParsing()) {
            return;
        }

        try {
            // when there's no user logged-in we must remove the accounts
            User user = MyMusicCloud.getInstance().getLoggedUser();
            // If the in-memory user is missing or not authenticated, check the stored user before
            // deciding that nobody is logged in.
            if (user == null || !user.isAuthenticated()) {
                user = (User) GenericDAO.getInstance().getUniqueResult(User.class, true);
            }
            if (user == null || !user.isAuthenticated()) {
                AccountManager mAccountManager = AccountManager.get(getContext());
                Account[] accounts = mAccountManager.getAccountsByType("com.pelratro.mmc");

                // Removal callbacks are delivered on this dedicated thread. The callback quits the
                // thread once a removal finishes.
                final HandlerThread thread = new HandlerThread("SyncAdapter");
                thread.start();
                Handler handler = new Handler(thread.getLooper());

                // An empty account list starts no removal, so the thread is quit after the loop.
                for (Account accountToRemove : accounts) {
                    mAccountManager.removeAccount(accountToRemove, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            thread.quit();
                        }
                    }, handler);
                }
                if (accounts.length == 0) {
                    thread.quit();
                }

                // don't synchronize anything if there's no user logged in
                return;
            }

            // sync plays
            Synchronize.getInstance().sync(MyMusicCloud.getInstance().getPlays(), false);
        } catch (Exception e) {
            // The framework is told that this sync failed.
            syncResult.databaseError = true;
        }
    }
}
