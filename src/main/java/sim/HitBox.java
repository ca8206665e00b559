package sim;

/** A rectangle on screen that takes touches: an object's box or a registered menu region (id -1 = inactive). */
class HitBox {
  int id;
  int x;
  int y;
  int width;
  int height;
}
