/*
 * Holds a mutable screen position whose x and y can be read and changed after construction.
 */
package lib.com.sp.common.gui.draw;

/**
 * A screen position.
 */
public class Point {
	private int x;
	private int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() { return x; }

	public int getY() { return y; }

	/**
	 * The setters change this object in place, so every holder of the same reference sees the new
	 * position.
	 */
	public void setX(int x) { this.x = x; }

	public void setY(int y) { this.y = y; }
}
