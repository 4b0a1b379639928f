/*
 * Holds the keys used in the session preferences and the endpoint URLs, each formed by appending a
 * path to one base URL. Top-level vals are set once, when this file's class first loads, so the
 * live2.base_url property must be set before any of them is read.
 */
package com.obmerex.live2.constants

import com.obmerex.live2.BuildConfig

// Keys in the "session" preferences.
val PLATFORM = "platform"
val SESSION_TOKEN_STORAGE = "session_token"
val TOKEN_NOTIF = "token_notif"
val UID = "uid"
val USER_ID_STORAGE = "user_id"
val USER_PROFILE_STORAGE = "user_profile"

// The system property lets tests point the app at a local server; it ends with '/'.
private val BASE_URL: String = System.getProperty("live2.base_url") ?: BuildConfig.BASE_URL

val api_check_update_app = BASE_URL + "check_update_app"
val api_check_current_session = BASE_URL + "check_current_session"
val api_check_subscription = BASE_URL + "check_subscription"
val api_login = BASE_URL + "login"
val api_register = BASE_URL + "register"
val api_pair_tv = BASE_URL + "pair_tv"
val api_check_pair_tv = BASE_URL + "check_pair_tv"
val api_get_live_matches = BASE_URL + "get_live_matches"
val api_get_live_channels = BASE_URL + "get_live_channels"
val submit_watch_session = BASE_URL + "submit_watch_session"
val update_watch_session = BASE_URL + "update_watch_session"
val end_watch_session = BASE_URL + "end_watch_session"
