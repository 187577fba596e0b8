package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;
import java.util.Collection;

/**
 * Stands in for Google sign-in's GoogleAccountCredential (google-api-client-android). Each request
 * carries "Authorization: Bearer <token>", the token being the one the device's AccountManager
 * holds for the selected account and the OAuth2 scopes. Without a token the request fails with a
 * UserRecoverableAuthIOException whose intent lets the user confirm the account for those scopes;
 * a 401 answer drops the token so that the next request asks again.
 */
public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor,
        HttpUnsuccessfulResponseHandler {

    private final Context context;
    private final String scope;
    private Account selectedAccount;
    private String token;

    private GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2:" + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
        request.setUnsuccessfulResponseHandler(this);
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        try {
            token = AccountManager.get(context).blockingGetAuthToken(selectedAccount, scope, false);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (token == null) {
            throw new UserRecoverableAuthIOException("No consent for " + scope,
                    AccountManager.newChooseAccountIntent(selectedAccount, null,
                            new String[]{selectedAccount.type}, false, null, scope, null, null));
        }
        request.getHeaders().setAuthorization("Bearer " + token);
    }

    @Override
    public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
        if (response.getStatusCode() == 401 && token != null) {
            AccountManager.get(context).invalidateAuthToken(selectedAccount.type, token);
        }
        return false;
    }
}
