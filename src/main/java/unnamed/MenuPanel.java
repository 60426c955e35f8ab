/*
 * Hosts child components above a bottom bar of up to three menu titles, and shows a popup for
 * whichever menu is opened, with one level of submenu beside it. setMenu files each Menu by its
 * kind into the left, centre or right slot. handleKey then opens one of those menus, fires its
 * listener or passes the key to the superclass. Once openMenu is set, it moves the selection,
 * expands or collapses the submenu and fires the chosen item's name. The expanded flags on the
 * Menu objects are state shared with paint, which also draws a centred message box and a ticker
 * fed from scrollQueue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel extends Component {
   private Image background;
   private boolean stretchBackground;
   private ChessCanvas host;
   private Menu leftMenu;
   private Menu rightMenu;
   private Menu centerMenu;
   /**
    * The menu whose popup is showing, or null. While it is set, handleKey treats every key as
    * popup navigation.
    */
   public Menu openMenu;
   /**
    * Text for the centred box, or null for none; it is cleared when a menu opens.
    */
   public String message;
   public int messageStyle;
   /**
    * The empty string means nothing is scrolling; paint and queueScrollText both test for it.
    */
   public String scrollText;
   /**
    * 0 or less means not yet measured; paint measures it from the current font the next time it
    * draws.
    */
   public int scrollTextWidth;
   /**
    * X of the ticker text's left edge. paint reads it and resets it but does not advance it.
    */
   public int scrollX;
   /**
    * Strings waiting to scroll, taken first-in first-out once the current text has left the
    * screen.
    */
   public Vector scrollQueue;

   public MenuPanel(ChessCanvas host) {
      this.host = host;
      this.scrollText = "";
      this.scrollX = -1;
      this.scrollTextWidth = 0;
      this.scrollQueue = new Vector();
   }

   public void clearMenus() {
      this.rightMenu = null;
      this.leftMenu = null;
      this.centerMenu = null;
   }

   /**
    * Kinds other than 1, 2 and 3 are ignored, and a new menu of a kind replaces the one already in
    * that slot.
    */
   public void setMenu(Menu menu) {
      if (menu.kind == 1) {
         this.leftMenu = menu;
      } else if (menu.kind == 2) {
         this.centerMenu = menu;
      } else if (menu.kind == 3) {
         this.rightMenu = menu;
      }

   }

   public void setBackground(Image bkg, boolean stretch) {
      this.background = bkg;
      this.stretchBackground = stretch;
      this.requestRepaint();
   }

   public Font getFont() {
      Font f = super.getFont();
      return f == null ? Font.getDefaultFont() : f;
   }

   /**
    * Every added child triggers a full relayout so the children keep clear of the menu bar.
    */
   public void addChild(Component c) {
      super.addChild(c);
      this.layout();
   }

   // Lays out children above the soft-key bar when any menu is present.
   public void layout() {
      // The height is shrunk for the superclass layout and then restored, so children are fitted
      // above the bar while the panel keeps its full size. For example, a height of 320 with
      // lineHeight 16 lays children out in 302 pixels.
      int oldHeight = this.getHeight();
      if (this.leftMenu != null || this.centerMenu != null || this.rightMenu != null) {
         this.setHeight(oldHeight - lineHeight - 2);
      }

      super.layout();
      this.setHeight(oldHeight);
   }

   public void paint(Graphics g) {
      int w = this.getWidth();
      g.setColor(this.getBorderColor());
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.background != null) {
         // The scaled image replaces the stored one, so scaling happens again only when the panel
         // size no longer matches. An unstretched image is drawn centred, since anchor 3 combines
         // the horizontal and vertical centre flags.
         if (this.stretchBackground && (this.background.getWidth() != w || this.background.getHeight() != this.getHeight())) {
            this.background = scaleImage(this.background, w, this.getHeight());
            g.drawImage(this.background, 0, 0, 0);
         } else {
            g.drawImage(this.background, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
      }

      this.paintChildren(g);
      // Resets the origin to the panel's corner so popups use panel coordinates. The clip goes one
      // pixel below the height so the bottom outline is kept.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, w, this.getHeight() + 1);
      if (this.openMenu != null) {
         g.setFont(defaultFont);
         // measure fills in the popup size only while it is 0. The popup's bottom sits just above
         // the bar: with height 320, lineHeight 16 and three items, its height is (4 + 16) * 3 =
         // 60 and top = 320 - 18 - 60 = 242.
         this.openMenu.measure(g, lineHeight);
         int ypos = this.openMenu.height;
         int top = this.getHeight() - lineHeight - 2 - ypos;
         g.setColor(16053739);
         g.fillRect(0, top, this.openMenu.width, ypos);
         g.setColor(3355511);
         g.drawRect(0, top, this.openMenu.width, ypos);
         g.drawLine(0, top, this.openMenu.width, top);

         for(int i = 0; i < this.openMenu.getItemCount(); ++i) {
            MenuItem item = this.openMenu.getItem(i);
            // Only the selected item's submenu can be shown, and only while its expanded flag is
            // set.
            if (i == this.openMenu.getSelectedIndex()) {
               g.setColor(16550982);
               g.fillRect(0, top + 2, this.openMenu.width - 1, lineHeight);
               g.setColor(14445606);
               g.drawRect(0, top + 2, this.openMenu.width - 1, lineHeight);
               Menu m = item.getChildMenu();
               if (m != null && m.expanded) {
                  int subLeft = this.openMenu.width + 1;
                  m.measure(g, lineHeight);
                  // The submenu goes to the right of the popup and is pushed left to stay on
                  // screen. With w 240, popup width 100 and submenu width 160, subLeft is 101, and
                  // 261 > 240 moves it to 80. A submenu at least as wide as the panel starts at 0.
                  if (m.width >= w) {
                     subLeft = 0;
                  } else if (subLeft + m.width > w) {
                     subLeft = w - m.width;
                  }

                  int subTop = m.height;
                  int subY = this.getHeight() - lineHeight - 2 - subTop;
                  // The submenu's top is raised to the popup's top when the popup is taller, so
                  // the two line up at the top.
                  if (top < subY) {
                     subY = top;
                  }

                  g.setColor(16053739);
                  g.fillRect(subLeft, subY, m.width, subTop);
                  g.setColor(3355511);
                  g.drawRect(subLeft, subY, m.width, subTop);
                  g.drawLine(subLeft, subY, subLeft + m.width, subY);

                  for(int j = 0; j < m.getItemCount(); ++j) {
                     MenuItem mi = m.getItem(j);
                     if (j == m.getSelectedIndex()) {
                        g.setColor(16550982);
                        g.fillRect(subLeft + 1, subY + 2, m.width - 2, lineHeight);
                        g.setColor(14445606);
                        g.drawRect(subLeft + 1, subY + 2, m.width - 2, lineHeight);
                     }

                     g.setColor(3355545);
                     g.drawString(mi.description, subLeft + 2, subY + 2, 0);
                     g.setColor(7829401);
                     g.drawLine(subLeft, subY + lineHeight + 4, subLeft + m.width, subY + lineHeight + 4);
                     subY += lineHeight + 4;
                  }

                  g.setColor(3355511);
                  g.drawLine(subLeft, subY, subLeft + m.width, subY);
               }
            } else {
               // Collapses the submenus of items that are not selected, so moving the selection
               // off an item closes its submenu on the next paint.
               Menu m = item.getChildMenu();
               if (m != null && m.expanded) {
                  m.expanded = false;
               }
            }

            g.setColor(3355545);
            g.drawString(item.description, 2, top + 2, 0);
            g.setColor(7829401);
            g.drawLine(0, top + lineHeight + 4, this.openMenu.width, top + lineHeight + 4);
            if (item.getChildMenu() != null && item.getChildMenu().getItemCount() > 0) {
               // Arrow marking an item that opens a submenu.
               g.setColor(0);
               // A small triangle pointing right is placed just past the item text and centred on
               // the line.
               int sx = 4 + g.getFont().stringWidth(item.description);
               int sy = top + 2 + lineHeight / 2;
               g.fillTriangle(sx, sy - 5, sx, sy + 5, sx + 5, sy);
            }

            top += lineHeight + 4;
         }

         g.setColor(3355511);
         g.drawLine(0, top, this.openMenu.width, top);
         // While a popup is open, slots 1 and 2 show resource strings 906 and 905 instead of the
         // menu titles, and slot 3 stays empty.
         this.drawTitle(g, 1, ChessCanvas.getString(906));
         this.drawTitle(g, 2, ChessCanvas.getString(905));
      } else {
         if (this.leftMenu != null) {
            this.drawTitle(g, 1, this.leftMenu.description);
         }

         if (this.centerMenu != null) {
            this.drawTitle(g, 2, this.centerMenu.description);
         }

         if (this.rightMenu != null) {
            this.drawTitle(g, 3, this.rightMenu.description);
         }
      }

      if (this.message != null) {
         g.setColor(16777215);
         g.setFont(deriveFont(g.getFont(), -1, 0, 8));
         // The box is two font heights tall, inset 6 pixels on each side and centred in the space
         // above the bar.
         int top = (this.getHeight() - g.getFont().getHeight() - lineHeight) / 2;
         int x = 6;
         this.drawRoundedPanel(g, x, top, w - x - x, g.getFont().getHeight() * 2, 32955, 2, 3, 3);
         g.setColor(0);
         this.drawText(g, this.message, 0, top + g.getFont().getHeight() / 2, w, 0, 1, 0, 0);
      }

      if (this.scrollText != null && this.scrollText != "") {
         if (this.scrollTextWidth <= 0) {
            this.scrollTextWidth = g.getFont().stringWidth(this.scrollText);
         }

         // Once the text has scrolled off the left edge, take the next queued one.
         if (this.scrollX + this.scrollTextWidth <= 0) {
            if (this.scrollQueue.size() > 0) {
               String str = this.scrollQueue.firstElement().toString();
               this.scrollQueue.removeElementAt(0);
               this.scrollText = str;
               this.scrollTextWidth = g.getFont().stringWidth(this.scrollText);
               this.scrollX = w;
            } else {
               // With the queue empty the ticker is cleared. Width -1 and x 0 make the draw test
               // below fail.
               this.scrollText = "";
               this.scrollTextWidth = -1;
               this.scrollX = 0;
            }
         }

         // The strip across the top lineHeight pixels is drawn only while part of the text is
         // still to the right of x 0.
         if (this.scrollX + this.scrollTextWidth > 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, lineHeight);
            g.setColor(16777215);
            g.drawString(this.scrollText, this.scrollX, 0, 0);
         }
      }

   }

   /**
    * Only marks the host dirty; the host decides when paint runs.
    */
   public void requestRepaint() {
      this.host.dirty = true;
   }

   protected void handleKey(KeyEvent k) {
      Menu target = null;
      if (this.openMenu != null) {
         // The selected item's submenu, whether expanded or not; it is null when the item has
         // none.
         Menu expandedChild = this.openMenu.getSubmenu();
         // Key -7 closes the whole popup, collapsing any open submenu and resetting its selection
         // to the first item.
         if (k.isKeyCode(-7)) {
            this.openMenu.expanded = false;
            this.openMenu = null;
            if (expandedChild != null && expandedChild.expanded) {
               expandedChild.expanded = false;
               expandedChild.setSelectedIndex(0);
            }

            this.requestRepaint();
         } else if (k.isGameAction(Canvas.LEFT)) {
            if (expandedChild != null && expandedChild.expanded) {
               expandedChild.expanded = false;
               expandedChild.setSelectedIndex(0);
               this.requestRepaint();
            }
         } else if (k.isGameAction(Canvas.RIGHT)) {
            if (expandedChild != null && !expandedChild.expanded && expandedChild.getItemCount() > 0) {
               expandedChild.expanded = true;
               this.requestRepaint();
            }
         } else if (!k.isGameAction(Canvas.FIRE) && !k.isKeyCode(-6)) {
            int index = this.openMenu.getSelectedIndex();
            if (expandedChild != null && expandedChild.expanded) {
               index = expandedChild.getSelectedIndex();
            }

            int oldIndex = index;
            if (k.isGameAction(Canvas.DOWN)) {
               ++index;
            } else if (k.isGameAction(Canvas.UP)) {
               --index;
            }

            // Movement wraps around. With three items, down from index 2 goes to 0 and up from 0
            // goes to 2.
            if (expandedChild != null && expandedChild.expanded) {
               if (index >= expandedChild.getItemCount()) {
                  index = 0;
               } else if (index < 0) {
                  index = expandedChild.getItemCount() - 1;
               }

               if (index != oldIndex) {
                  expandedChild.setSelectedIndex(index);
                  this.requestRepaint();
               }
            } else {
               if (index >= this.openMenu.getItemCount()) {
                  index = 0;
               } else if (index < 0) {
                  index = this.openMenu.getItemCount() - 1;
               }

               if (index != oldIndex) {
                  this.openMenu.setSelectedIndex(index);
                  this.requestRepaint();
               }
            }
         } else {
            // FIRE or key -6 fires the open submenu's selected name if there is one, or else the
            // popup's own selection if it has a listener. The popup closes in either case.
            if (expandedChild != null && expandedChild.expanded) {
               expandedChild.action.onAction(expandedChild.getSelectedItem().name);
               expandedChild.expanded = false;
               expandedChild.setSelectedIndex(0);
            } else if (this.openMenu.action != null) {
               this.openMenu.action.onAction(this.openMenu.getSelectedItem().name);
            }

            this.openMenu.expanded = false;
            this.openMenu = null;
            this.requestRepaint();
         }
      } else {
         // With no popup open, -6 goes to the left menu, -7 to the centre and FIRE to the right. A
         // key whose menu slot is empty, like any other key, goes to the superclass.
         if (k.isKeyCode(-6) && this.leftMenu != null) {
            target = this.leftMenu;
         } else if (k.isKeyCode(-7) && this.centerMenu != null) {
            target = this.centerMenu;
         } else if (k.isGameAction(Canvas.FIRE) && this.rightMenu != null) {
            target = this.rightMenu;
         } else {
            super.handleKey(k);
         }

         if (target != null) {
            // A menu with no items acts as a button and sends its own name. A menu with items
            // opens with its first item selected, and the open message is hidden. A menu already
            // marked expanded is left alone.
            if (target.getItemCount() == 0) {
               if (target.name != null && target.action != null) {
                  target.action.onAction(target.name);
               }
            } else if (!target.expanded) {
               this.message = null;
               target.expanded = true;
               target.setSelectedIndex(0);
               this.openMenu = target;
               this.requestRepaint();
            }
         }
      }

   }

   /**
    * Replaces any current message and style and requests a repaint.
    */
   public void showMessage(String message, int style) {
      if (this.message != null) {
         this.message = null;
         this.messageStyle = 0;
         this.requestRepaint();
      }

      this.message = message;
      this.messageStyle = style;
      this.requestRepaint();
   }

   public void queueScrollText(String str) {
      if (this.scrollQueue == null) {
         this.scrollQueue = new Vector();
      } else if (this.scrollQueue.size() <= 0) {
         // When nothing is queued or scrolling, the string starts at once at the right edge, with
         // width 0 so paint measures it. Otherwise it waits in the queue.
         if (this.scrollText != null && this.scrollText != "") {
            this.scrollQueue.addElement(str);
         } else {
            this.scrollText = str;
            this.scrollX = this.getWidth();
            this.scrollTextWidth = 0;
         }
      } else {
         this.scrollQueue.addElement(str);
      }

   }
}
