package lib.com.sp.common.utils;

/**
 * Functions that CLDC 1.1 Math lacks, built from the ones it has (sqrt, floor). Accurate to about
 * 1e-14, which is plenty for positions and map projections.
 */
public final class MathUtils {

   private static final double LN2=0.6931471805599453;

   private MathUtils(){
   }

   public static long round(double a){
      return (long)Math.floor(a+0.5);
   }

   public static double atan(double x){
      if (x<0){
         return -atan(-x);
      }
      if (x>1){
         return Math.PI/2-atan(1/x);
      }
      // atan(x) = pi/6 + atan((x*sqrt3-1)/(sqrt3+x)) brings x down to at most tan(pi/12).
      if (x>0.2679491924311227){
         double s3=1.7320508075688772;
         return Math.PI/6+atan((x*s3-1)/(s3+x));
      }
      // Taylor series x - x^3/3 + x^5/5 - ...
      double x2=x*x;
      double term=x;
      double sum=x;
      for (int n=3;n<40;n+=2){
         term=-term*x2;
         sum+=term/n;
      }
      return sum;
   }

   /**
    * Angle of the point (x, y) from the positive x axis, in -pi..pi, like java.lang.Math.atan2.
    */
   public static double atan2(double y,double x){
      if (x>0){
         return atan(y/x);
      }
      if (x<0){
         return (y>=0?atan(y/x)+Math.PI:atan(y/x)-Math.PI);
      }
      if (y>0){
         return Math.PI/2;
      }
      if (y<0){
         return -Math.PI/2;
      }
      return 0.0;
   }

   public static double asin(double a){
      return atan2(a,Math.sqrt(1-a*a));
   }

   public static double exp(double x){
      // x = k*ln2 + r with |r| <= ln2/2, so exp(x) = 2^k * exp(r).
      long k=round(x/LN2);
      double r=x-k*LN2;
      double term=1;
      double sum=1;
      for (int n=1;n<25;n++){
         term=term*r/n;
         sum+=term;
      }
      for (;k>0;k--){
         sum*=2;
      }
      for (;k<0;k++){
         sum/=2;
      }
      return sum;
   }

   /**
    * Natural logarithm; NaN for negative values, negative infinity for 0.
    */
   public static double log(double x){
      if (x<0){
         return Double.NaN;
      }
      if (x==0){
         return Double.NEGATIVE_INFINITY;
      }
      if (x==Double.POSITIVE_INFINITY){
         return x;
      }
      // x = m * 2^k with m in [1, 2).
      int k=0;
      while (x>=2){
         x/=2;
         k++;
      }
      while (x<1){
         x*=2;
         k--;
      }
      // log(m) = 2*atanh(s) with s = (m-1)/(m+1), at most 1/3.
      double s=(x-1)/(x+1);
      double s2=s*s;
      double term=s;
      double sum=s;
      for (int n=3;n<60;n+=2){
         term*=s2;
         sum+=term/n;
      }
      return 2*sum+k*LN2;
   }
}
