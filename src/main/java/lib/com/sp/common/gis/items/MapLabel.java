package lib.com.sp.common.gis.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.draw.Point;

/**
 * A boxed label of text lines drawn on the map next to a marker. The first line is the title.
 */
public final class MapLabel {

   private static final int PAD = 2;

   /**
    * Fill colours of the styles Theme.getLabelStyle() (0, next to the marker) and
    * getCompactLabelStyle() (1, in the screen corner).
    */
   private static final int[] FILLS = {0xffffff, 0xeeeeee};

   private final Vector lines = new Vector();
   private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private int style = 0;
   private boolean bordered = false;
   private boolean highlighted = false;
   private Point position = new Point(0, 0);

   public MapLabel(String title) {
      lines.addElement(title);
   }

   /**
    * Null lines are left out.
    */
   public void addLine(String line) {
      if (line != null) {
         lines.addElement(line);
      }
   }

   public int getWidth() {
      int w = 0;
      for (int i = 0; i < lines.size(); i++) {
         w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
      }
      return w + 2 * PAD;
   }

   public int getHeight() {
      return lines.size() * font.getHeight() + 2 * PAD;
   }

   public void setStyle(int style) {
      this.style = style;
   }

   public void setBordered(boolean bordered) {
      this.bordered = bordered;
   }

   /**
    * A highlighted label (a fix not from the GPS) gets a red border.
    */
   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   /**
    * Top-left corner on the screen.
    */
   public void setPosition(Point position) {
      this.position = position;
   }

   public void paint(Graphics g) {
      int x = position.getX();
      int y = position.getY();
      int w = getWidth();
      int h = getHeight();
      g.setColor(FILLS[style]);
      g.fillRect(x, y, w, h);
      if (bordered || highlighted) {
         g.setColor(highlighted ? 0xcc0000 : 0x404040);
         g.drawRect(x, y, w - 1, h - 1);
      }
      g.setFont(font);
      g.setColor(0x000000);
      for (int i = 0; i < lines.size(); i++) {
         g.drawString((String) lines.elementAt(i), x + PAD, y + PAD + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }
}
