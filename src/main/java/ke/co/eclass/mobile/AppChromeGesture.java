/*
 * Tracks a one-pointer vertical drag from begin, through move calls, to end. It reports HIDE when
 * the finger first moves up by at least the slop and SHOW when it moves down. After that it
 * reports again each time the finger reverses by the slop from its furthest point.
 * Horizontal-dominant motion, extra pointers or non-finite coordinates cancel tracking until the
 * next begin.
 */
package ke.co.eclass.mobile;

/** Converts a vertical single-pointer gesture into edge-chrome hide and show actions. */
public final class AppChromeGesture {
  public enum Action { NONE, HIDE, SHOW }

  private final float slop;
  private float originX, originY, extremeY;
  /** -1 hides chrome (upward finger movement); +1 shows it. Zero means no direction is established. */
  private int direction;
  private boolean active;

  public AppChromeGesture(float touchSlopPixels) {
    if (!Float.isFinite(touchSlopPixels) || touchSlopPixels <= 0)
      throw new IllegalArgumentException("A positive finite gesture slop is required.");
    slop = touchSlopPixels;
  }

  /** Begin never produces an action; it only records the gesture origin. */
  public void begin(float x, float y, boolean eligible) {
    // Resets first, so any begin, even an ineligible one, drops the previous gesture's direction.
    end();
    if (!eligible || !Float.isFinite(x) || !Float.isFinite(y)) return;
    originX = x;
    originY = y;
    extremeY = y;
    active = true;
  }

  public Action move(float x, float y, int pointerCount) {
    if (!active) return Action.NONE;
    if (pointerCount != 1 || !Float.isFinite(x) || !Float.isFinite(y)) {
      end();
      return Action.NONE;
    }
    float deltaX = x - originX;
    float deltaY = y - originY;
    if (!Float.isFinite(deltaX) || !Float.isFinite(deltaY)) {
      end();
      return Action.NONE;
    }
    // With slop 10, dx 12 and dy 5 cancel the gesture as a horizontal swipe.
    if (Math.abs(deltaX) >= slop && Math.abs(deltaX) > Math.abs(deltaY)) {
      end();
      return Action.NONE;
    }
    if (direction == 0) {
      // Vertical travel must reach the slop and exceed the horizontal travel before a direction is
      // set.
      if (Math.abs(deltaY) < slop || Math.abs(deltaY) <= Math.abs(deltaX)) return Action.NONE;
      direction = deltaY < 0 ? -1 : 1;
      extremeY = y;
      return direction < 0 ? Action.HIDE : Action.SHOW;
    }
    // extremeY follows the furthest point reached in the current direction, and reversals are
    // measured from it.
    if ((direction < 0 && y <= extremeY) || (direction > 0 && y >= extremeY)) {
      extremeY = y;
      return Action.NONE;
    }
    float reversal = Math.abs(y - extremeY);
    if (!Float.isFinite(reversal)) {
      end();
      return Action.NONE;
    }
    // With direction −1, extreme 100 and slop 10, y 108 gives NONE and y 110 flips to SHOW.
    if (reversal < slop) return Action.NONE;
    direction = -direction;
    extremeY = y;
    return direction < 0 ? Action.HIDE : Action.SHOW;
  }

  public void end() {
    active = false;
    direction = 0;
  }
}
