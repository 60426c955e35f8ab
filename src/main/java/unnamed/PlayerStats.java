/*
 * Holds one player's name and numeric stats, filled in from arrays of string tokens by the parse
 * methods and by fromStrings.
 */
package unnamed;

public class PlayerStats {
   private String name;
   private int rank;
   private int slot;
   private int level;
   private int tier;
   private int bonus;
   private int offsetX;
   private int offsetY;
   private int sizeX;
   private int sizeY;
   private int sizeZ;

   public PlayerStats(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public int getRank() {
      return this.rank;
   }

   public void setRank(int newRank) {
      this.rank = newRank;
   }

   /**
    * One token sets only the level. Two or more tokens set the slot from token 0 and the level
    * from token 1. Six or more also set the three sizes from tokens 3 to 5, and token 2 is not
    * read. So {"4", "9"} gives slot 4 and level 9.
    */
   public void parseStats(String[] tokens) {
      if (tokens.length == 1) {
         this.level = Integer.parseInt(tokens[0]);
      } else if (tokens.length > 1) {
         this.slot = Integer.parseInt(tokens[0]);
         this.level = Integer.parseInt(tokens[1]);
      }

      if (tokens.length >= 6) {
         this.sizeX = Integer.parseInt(tokens[3]);
         this.sizeY = Integer.parseInt(tokens[4]);
         this.sizeZ = Integer.parseInt(tokens[5]);
      }

   }

   public int getSlot() {
      return this.slot;
   }

   public int getLevel() {
      return this.level;
   }

   /**
    * Needs at least six entries: v[0] is the tier, v[1] the name cut at the first '/', v[2] the
    * rank and v[5] the slot. Any non-numeric value among these throws NumberFormatException.
    */
   public static PlayerStats fromStrings(String[] v) {
      PlayerStats stats;
      if (v[1].indexOf("/") != -1) {
         stats = new PlayerStats(v[1].substring(0, v[1].indexOf("/")));
      } else {
         stats = new PlayerStats(v[1]);
      }

      stats.tier = Integer.parseInt(v[0]);
      stats.rank = Integer.parseInt(v[2]);
      stats.slot = Integer.parseInt(v[5]);
      return stats;
   }

   public void setSlot(int slot) {
      this.slot = slot;
   }

   public int getTier() {
      return this.tier;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public void parseOffsets(String[] tokens) {
      // Token 0 is not read; the offsets come from tokens 1 and 2.
      this.offsetX = Integer.parseInt(tokens[1]);
      this.offsetY = Integer.parseInt(tokens[2]);
   }

   // Name without the part after the first '/'.
   public String getBaseName() {
      return this.name.indexOf("/") != -1 ? this.name.substring(0, this.name.indexOf("/")) : this.name;
   }

   public void setBonus(int bonus) {
      this.bonus = bonus;
   }
}
