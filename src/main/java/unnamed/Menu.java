package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu is itself an item with a title and name; its items are MenuItem whose getChildMenu() may
 * give a submenu.
 */
public class Menu extends MenuItem {
   private Vector children;
   public MenuListener action;
   public boolean expanded;
   public int kind;
   private int selectedIndex;
   public int width;
   public int height;

   public Menu(String name, String title, int kind, MenuListener listener) {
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
      MenuItem m = new MenuItem(name, description);
      // The first item added becomes selected; the selected flag marks the selected item.
      if (this.children.size() == 0) {
         m.selected = true;
         this.selectedIndex = 0;
      }

      this.children.addElement(m);
      // A zero size makes the next measure recompute it.
      this.height = 0;
      this.width = 0;
   }

   public void addItem(MenuItem info) {
      if (this.children.size() == 0) {
         info.selected = true;
         this.selectedIndex = 0;
      }

      this.children.addElement(info);
      this.height = 0;
      this.width = 0;
   }

   public int getItemCount() {
      return this.children.size();
   }

   public MenuItem getItem(int index) {
      return (MenuItem)this.children.elementAt(index);
   }

   /**
    * A stored index out of range falls back to the first selected item, or -1 if none, and that
    * result is cached.
    */
   public int getSelectedIndex() {
      int index;
      if (this.selectedIndex >= 0 && this.selectedIndex < this.children.size()) {
         index = this.selectedIndex;
      } else {
         index = -1;

         for(int i = 0; i < this.children.size(); ++i) {
            if (((MenuItem)this.children.elementAt(i)).selected) {
               index = i;
               break;
            }
         }

         this.selectedIndex = index;
      }

      return index;
   }

   /**
    * An out-of-range index clears every selected flag but leaves the stored index unchanged.
    */
   public void setSelectedIndex(int selected) {
      for(int i = 0; i < this.children.size(); ++i) {
         ((MenuItem)this.children.elementAt(i)).selected = selected == i;
      }

      if (selected >= 0 && selected < this.children.size()) {
         this.selectedIndex = selected;
      }

   }

   public MenuItem getSelectedItem() {
      int index = this.getSelectedIndex();
      return index >= 0 ? (MenuItem)this.children.elementAt(index) : null;
   }

   public void clearItems() {
      this.children.removeAllElements();
      this.selectedIndex = -1;
      this.height = 0;
      this.width = 0;
   }

   public Menu getSubmenu() {
      MenuItem m = this.getSelectedItem();
      return m != null ? m.getChildMenu() : null;
   }

   // Computes the popup size once; adding or clearing items resets it.
   public void measure(Graphics g, int lineHeight) {
      if (this.children.size() > 0 && this.height <= 0) {
         // Example: 3 items with lineHeight 12 give height (4 + 12) * 3 = 48. Width is the widest
         // description, plus 9 for a submenu arrow, plus 4.
         this.height = (4 + lineHeight) * this.children.size();

         for(int i = 0; i < this.children.size(); ++i) {
            MenuItem pi = (MenuItem)this.children.elementAt(i);
            int w = g.getFont().stringWidth(pi.description);
            Menu m = pi.getChildMenu();
            if (m != null && m.getItemCount() > 0) {
               w += 9;
            }

            this.width = Math.max(this.width, w);
         }

         this.width += 4;
      }

   }
}
