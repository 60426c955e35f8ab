package unnamed;

import java.math.BigInteger;

/**
 * RSA private key with its CRT values: the primes p and q, the exponents dP and dQ, and qInv;
 * this class offers no way to change them.
 */
public class RsaPrivateCrtKey extends RsaKey {
   private BigInteger p;
   private BigInteger q;
   private BigInteger dP;
   private BigInteger dQ;
   private BigInteger qInv;

   private RsaPrivateCrtKey() {
      super(false, null, null);
   }

   public BigInteger getP() {
      return this.p;
   }

   public BigInteger getQ() {
      return this.q;
   }

   public BigInteger getDP() {
      return this.dP;
   }

   public BigInteger getDQ() {
      return this.dQ;
   }

   public BigInteger getQInv() {
      return this.qInv;
   }
}
