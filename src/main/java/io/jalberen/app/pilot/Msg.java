package io.jalberen.app.pilot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One message as a Source hands it over. A plain holder; no field starts out null. */
public final class Msg {
  public String account = "";
  public String id = "";
  /** The conversation's key on its account. */
  public String thread = "";
  public String fromName = "";
  public String fromAddr = "";
  /** The addresses it went to. */
  public List<String> to = new ArrayList<>();
  public String subject = "";
  public String text = "";
  /** When it was sent, in epoch milliseconds. */
  public long at;
  /** Whether the user wrote it. */
  public boolean mine;
  /** Whether more than two people are in the conversation. */
  public boolean group;
  /** The app it came through, for chats. */
  public String app = "";
  /** Header name to value, for what a source keeps beside the text. */
  public Map<String, String> headers = new HashMap<>();
}
