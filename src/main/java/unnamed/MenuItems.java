package unnamed;

/**
 * Read-only view of five BigNumber values; this class offers no way to change them.
 */
public class MenuItems extends MovePair {
   private BigNumber first2;
   private BigNumber second;
   private BigNumber third;
   private BigNumber fourth;
   private BigNumber fifth;

   private MenuItems() {
      super(false, null, null);
   }

   public BigNumber getFirst2() {
      return this.first2;
   }

   public BigNumber getSecond2() {
      return this.second;
   }

   public BigNumber getThird() {
      return this.third;
   }

   public BigNumber getFourth() {
      return this.fourth;
   }

   public BigNumber getFifth() {
      return this.fifth;
   }
}
