/*
 * Holds one key string paired with one value string.
 */
package unnamed;

final class KeyValue {
   String key;
   String value;
}
