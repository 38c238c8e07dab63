/*
 * Holds one shared UTF-8 Charset so callers need not look it up by name.
 */
package co.ixmelix.bigchat.bigchat.util;

import java.nio.charset.Charset;

public class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
