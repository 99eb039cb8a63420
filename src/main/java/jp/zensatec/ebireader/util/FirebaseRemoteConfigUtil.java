/*
 * Declares an empty public class with no fields or methods.
 */
package jp.zensatec.ebireader.util;

public class FirebaseRemoteConfigUtil {
}
