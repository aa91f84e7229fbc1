/*
 * Holds one Gson instance shared across the program; Gson instances are thread-safe.
 */
package ch.zalvorio.util;

import com.google.gson.Gson;

public class GsonSingleton {
  public static final Gson gsonInstance = new Gson();
}
