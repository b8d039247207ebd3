/*
 * Adds bearer-token access on top of ServerCalendarWorker. Subclasses supply the sign-in call and
 * a check address. This class caches the access token with its expiry, renews it when needed, and
 * retries a request once after a 401. As a clock Observer, each update starts a background GET of
 * the check address and records the result in the error flag, with at most one check running at a
 * time.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * The push-type workers (Office 365, Google): they sign in with the room's refresh token for an
 * access token, fetch only when the room syncs (a push or the hour), and on each clock tick check
 * off the main thread that the calendar still answers, so the room's connection check sees an
 * outage between syncs.
 */
abstract class TokenCalendarWorker extends ServerCalendarWorker implements Observer {

	/**
	 * Guards the token and its expiry together, so fetch and check threads neither sign in twice
	 * nor read a half-updated pair.
	 */
	private final Object _tokenLock = new Object();
	private String _accessToken;
	private long _expires;
	/**
	 * Guarded by this object's monitor, not by the token lock.
	 */
	private boolean _checking;

	TokenCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String tag) {
		super(main, context, prefs, fetcherObservable, tag);
	}

	/**
	 * Asks the sign-in service for an access token: the answer holds access_token and expires_in.
	 */
	protected abstract JSONObject signIn() throws Exception;

	/**
	 * The address that tells whether the room's calendar answers.
	 */
	protected abstract String checkUrl();

	@Override
	public boolean isPush() {
		return true;
	}

	/**
	 * A GET with the access token; a refused token is dropped and the request tried once more
	 * with a new one (the service may have ended the old one).
	 */
	protected String get(String url) throws Exception {
		try {
			// If accessToken fails, that is, the sign-in itself fails, the request is not retried.
			return request("GET", url, null, null, "Authorization", "Bearer " + accessToken(), "Accept", "application/json");
		} catch (HttpError e) {
			if (e.status != 401) {
				throw e;
			}
			// Only a 401 leads to a retry, and only one. A second 401 propagates as HttpError.
			forgetToken();
			return request("GET", url, null, null, "Authorization", "Bearer " + accessToken(), "Accept", "application/json");
		}
	}

	private String accessToken() throws Exception {
		synchronized (_tokenLock) {
			// Example: expires_in 3600 lets the token be reused for 3540 s, and a missing
			// expires_in is taken as 3600. signIn runs while the lock is held, so other threads
			// wait for it and then reuse its token.
			if (_accessToken == null || System.currentTimeMillis() > _expires) {
				JSONObject answer = signIn();
				_accessToken = answer.getString("access_token");
				// renewed a minute before it runs out
				_expires = System.currentTimeMillis() + (answer.optLong("expires_in", 3600) - 60) * 1000;
			}
			return _accessToken;
		}
	}

	protected void forgetToken() {
		synchronized (_tokenLock) {
			// The expiry is left alone, since a null token already forces a new sign-in.
			_accessToken = null;
		}
	}

	/**
	 * A clock tick: checks the calendar unless stopped or a check is still running.
	 */
	@Override
	public void update(Observable observable, Object data) {
		synchronized (this) {
			// A tick that arrives while a check is running is skipped rather than queued, so a
			// slow server never piles up threads.
			if (_stopped || _checking) {
				return;
			}
			_checking = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					get(checkUrl());
					// A successful check clears the error flag even after a failed fetch, and a
					// failed check sets it. So the flag reflects whichever of fetch or check
					// finished last.
					setErrors(false);
				} catch (Exception e) {
					failed("check", e);
				} finally {
					// Reset in finally, so a failed check does not block later ticks.
					synchronized (TokenCalendarWorker.this) {
						_checking = false;
					}
				}
			}
		}).start();
	}
}
