package io.jalberen.app.pilot;

import org.json.JSONObject;

/**
 * One connected account: a name, what it is, how to reach it, and what we last
 * saw of it. A plain holder.
 */
public final class Account {
  public String id = "";
  /** What kind of source this is, such as mail or sms. */
  public String kind = "";
  public String name = "";
  public String address = "";
  /** Per-source settings. */
  public JSONObject settings = new JSONObject();
  /**
   * The time of the last check that succeeded; a failed check leaves it as it was.
   */
  public long checked;
  public String error = "";
  public int unread;
}
