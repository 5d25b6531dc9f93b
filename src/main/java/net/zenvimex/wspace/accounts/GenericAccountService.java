/*
 * Binds the account system to an authenticator with no working operations, and builds the Account
 * value that sync runs under. The service creates the authenticator once in onCreate and hands out
 * its binder on each bind. GetAccount builds a new Account from the fixed name and type on each
 * call.
 */
package net.zenvimex.wspace.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hosts the authenticator of the app's one sync account. The account only lets the sync framework
 * run the sync adapters: there is nothing to sign in to.
 */
public class GenericAccountService extends Service {
    /**
     * Must equal the accountType of the sync-adapter and authenticator XML files.
     */
    public static final String ACCOUNT_TYPE = "net.zenvimex.wspace";
    /**
     * Together with ACCOUNT_TYPE, this name picks out the one account, so both must stay fixed
     * once the account exists on a device.
     */
    public static final String ACCOUNT_NAME = "sync";

    private Authenticator mAuthenticator;

    /**
     * Account equality goes by name and type, so the new instance each call returns matches the
     * stored account.
     */
    public static Account GetAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        // onCreate runs before onBind, so onBind always finds the authenticator set.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Supports no operation: the account is added by SyncUtils and has no credentials.
     */
    public static class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Calls that would need credentials or account settings throw
            // UnsupportedOperationException rather than return an empty result.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            // Returns no bundle and starts no sign-in screen. The account is never created through
            // this path.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) {
            // Returns no bundle, since there are no credentials to confirm.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                                  String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
