package com.welmelin.android.common.util;

import com.belrito.android.utils.Log;

import java.util.Arrays;

public class UsernameDomainItem {

  public static final String USERNAME_PREFIX_DELIMITER = ":";
  public static final String USERNAME_DOMAIN_DELIMITER = "@";

  private static final String TAG = Log.getTagClient(UsernameDomainItem.class);

  // Class data
  private String prefix = null;
  private String username = null;
  private String domain = null;

  /**
   * Constructor, parse input
   * 
   * @param input
   */
  public UsernameDomainItem(String input) {
    Log.started(TAG, "UsernameDomainItem()#start   input=" + input);

    // Reset data before assign new instances
    prefix = null;
    username = null;
    domain = null;

    // Assign new instances
    if (input != null && input.length() > 0) {
      // Set default value
      String parseableInput = input;
      // Check if it has PREFIX_DELIMITER
      if (parseableInput.contains(USERNAME_PREFIX_DELIMITER)) {
        String delimiter_domain = USERNAME_PREFIX_DELIMITER;
        // Only the first two pieces are used: "sip:a:b@c" leaves "a" as the rest. A leading ':'
        // gives an empty prefix, for which hasPrefix is false.
        String[] usernameParts = input.split(delimiter_domain);
        if (usernameParts != null) {
          Log.i(TAG, "parse()#    usernameParts=" + Arrays.toString(usernameParts));
          // First part is prefix
          prefix = usernameParts[0];
          // Second part is parseable rest of the user name
          if (usernameParts.length > 1)
            parseableInput = usernameParts[1];
        }
      }
      // Check if it has DOMAIN_DELIMITER
      if (parseableInput.contains(USERNAME_DOMAIN_DELIMITER)) {
        String delimiter_domain = USERNAME_DOMAIN_DELIMITER;
        // Only the first two pieces are used, so "a@b@c" gives domain "b". A leading '@' gives an
        // empty username.
        String[] usernameParts = parseableInput.split(delimiter_domain);
        if (usernameParts != null) {
          Log.i(TAG, "parse()#    usernameParts=" + Arrays.toString(usernameParts));
          // First part is username
          username = usernameParts[0];
          // Second part is domain
          if (usernameParts.length > 1)
            domain = usernameParts[1];
        }
      } else {
        // Without '@' the whole rest is the username and the domain stays null.
        username = parseableInput;
      }
    }

    Log.finished(TAG, "UsernameDomainItem()#finished   result=" + this.username + " " + this.domain);
  }

  /**
   * Get username
   */
  public String getUsername() {
    return username;
  }

  /**
   * Get prefix
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * Has prefix
   */
  public boolean hasPrefix() {
    return prefix != null && prefix.length() > 0;
  }

  /**
   * Get domain
   */
  public String getDomain() {
    return domain;
  }

  /**
   * Has domain
   */
  public boolean hasDomain() {
    return domain != null && domain.length() > 0;
  }

  @Override
  public String toString() {
    // The prefix is not included.
    return "UsernameDomainItem [username=" + username + ", domain=" + domain + "]";
  }

}
