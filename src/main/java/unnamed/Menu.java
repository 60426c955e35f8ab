package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu is itself an item with a title and name; its items are PlayerInfo whose getStats() may
 * give a submenu.
 */
public class Menu extends PlayerInfo {
   private Vector children;
   public MatchListener action;
   public boolean expanded;
   public int kind;
   private int selectedIndex;
   public int width;
   public int height;

   public Menu(String name, String title, int kind, MatchListener listener) {
      super(title, name);
      this.children = new Vector();
      this.kind = kind;
      this.action = listener;
      // -1 means no selection until the first item is added.
      this.selectedIndex = -1;
      this.height = 0;
      this.width = 0;
   }

   public void addItem(String name, String description) {
      PlayerInfo m = new PlayerInfo(name, description);
      // The first item added becomes selected; the ready flag marks the selected item.
      if (this.children.size() == 0) {
         m.ready = true;
         this.selectedIndex = 0;
      }

      this.children.addElement(m);
      // A zero size makes the next measure recompute it.
      this.height = 0;
      this.width = 0;
   }

   public void addItem(PlayerInfo info) {
      if (this.children.size() == 0) {
         info.ready = true;
         this.selectedIndex = 0;
      }

      this.children.addElement(info);
      this.height = 0;
      this.width = 0;
   }

   public int getItemCount() {
      return this.children.size();
   }

   public PlayerInfo getItem(int index) {
      return (PlayerInfo)this.children.elementAt(index);
   }

   /**
    * A stored index out of range falls back to the first ready item, or -1 if none, and that
    * result is cached.
    */
   public int getSelectedIndex() {
      int index;
      if (this.selectedIndex >= 0 && this.selectedIndex < this.children.size()) {
         index = this.selectedIndex;
      } else {
         index = -1;

         for(int i = 0; i < this.children.size(); ++i) {
            if (((PlayerInfo)this.children.elementAt(i)).ready) {
               index = i;
               break;
            }
         }

         this.selectedIndex = index;
      }

      return index;
   }

   /**
    * An out-of-range index clears every ready flag but leaves the stored index unchanged.
    */
   public void setSelectedIndex(int selected) {
      for(int i = 0; i < this.children.size(); ++i) {
         ((PlayerInfo)this.children.elementAt(i)).ready = selected == i;
      }

      if (selected >= 0 && selected < this.children.size()) {
         this.selectedIndex = selected;
      }

   }

   public PlayerInfo getSelectedItem() {
      int index = this.getSelectedIndex();
      return index >= 0 ? (PlayerInfo)this.children.elementAt(index) : null;
   }

   public void clearItems() {
      this.children.removeAllElements();
      this.selectedIndex = -1;
      this.height = 0;
      this.width = 0;
   }

   public Menu getSubmenu() {
      PlayerInfo m = this.getSelectedItem();
      return m != null ? m.getStats() : null;
   }

   // Computes the popup size once; adding or clearing items resets it.
   public void measure(Graphics g, int lineHeight) {
      if (this.children.size() > 0 && this.height <= 0) {
         // Example: 3 items with lineHeight 12 give height (4 + 12) * 3 = 48. Width is the widest
         // description, plus 9 for a submenu arrow, plus 4.
         this.height = (4 + lineHeight) * this.children.size();

         for(int i = 0; i < this.children.size(); ++i) {
            PlayerInfo pi = (PlayerInfo)this.children.elementAt(i);
            int w = g.getFont().stringWidth(pi.description);
            Menu m = pi.getStats();
            if (m != null && m.getItemCount() > 0) {
               w += 9;
            }

            this.width = Math.max(this.width, w);
         }

         this.width += 4;
      }

   }
}
