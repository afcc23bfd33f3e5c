/**
 * Plain fields for the last key event and its direction bit.
 */
final class KeyInput {
   int eventType;
   int direction;
}
