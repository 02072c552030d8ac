/*
 * Keeps the current conversation id, assignment id and customer name, email and id as strings in
 * one private SharedPreferences file, so they outlive the process. Each property reads its key on
 * every get and writes through its own edit on set, and clear wipes the whole file at once.
 */
package cloud.zentalia.liveandaichat.session

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists active conversation/assignment state and customer details
 * in `SharedPreferences` so they survive SDK restarts.
 */
class SessionManager(context: Context) {
  /**
   * Uses the application context so an Activity passed in is not kept alive; MODE_PRIVATE limits
   * the file to this app.
   */
  private val prefs: SharedPreferences = context.applicationContext
    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  var conversationId: String?
    get() = prefs.getString(KEY_CONVERSATION_ID, null)
    set(value) {
      // Assigning null removes the key so the getter falls back to null; apply writes to disk in
      // the background while the new value is readable at once.
      prefs.edit().apply {
        if (value == null) remove(KEY_CONVERSATION_ID) else putString(KEY_CONVERSATION_ID, value)
        apply()
      }
    }
  var assignmentId: String?
    get() = prefs.getString(KEY_ASSIGNMENT_ID, null)
    set(value) {
      prefs.edit().apply {
        if (value == null) remove(KEY_ASSIGNMENT_ID) else putString(KEY_ASSIGNMENT_ID, value)
        apply()
      }
    }
  var customerName: String?
    get() = prefs.getString(KEY_CUSTOMER_NAME, null)
    set(value) {
      prefs.edit().apply {
        if (value == null) remove(KEY_CUSTOMER_NAME) else putString(KEY_CUSTOMER_NAME, value)
        apply()
      }
    }
  var customerEmail: String?
    get() = prefs.getString(KEY_CUSTOMER_EMAIL, null)
    set(value) {
      prefs.edit().apply {
        if (value == null) remove(KEY_CUSTOMER_EMAIL) else putString(KEY_CUSTOMER_EMAIL, value)
        apply()
      }
    }
  var customerId: String?
    get() = prefs.getString(KEY_CUSTOMER_ID, null)
    set(value) {
      prefs.edit().apply {
        if (value == null) remove(KEY_CUSTOMER_ID) else putString(KEY_CUSTOMER_ID, value)
        apply()
      }
    }

  /**
   * Also removes the customer details, not only the conversation and assignment ids.
   */
  fun clear() {
    prefs.edit().clear().apply()
  }

  companion object {
    /**
     * Renaming the file or any key leaves previously stored values unreachable, since the getters
     * look up these exact names.
     */
    private const val PREFS_NAME = "live_and_ai_chat_session"
    private const val KEY_CONVERSATION_ID = "nisdk_conversationId"
    private const val KEY_ASSIGNMENT_ID = "nisdk_assignmentId"
    private const val KEY_CUSTOMER_NAME = "nisdk_customerName"
    private const val KEY_CUSTOMER_EMAIL = "nisdk_customerEmail"
    private const val KEY_CUSTOMER_ID = "nisdk_customerId"
  }
}
