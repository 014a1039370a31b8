package lib.com.sp.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of UTF-8 text, as URL query values use it. The output holds only A-Z, a-z,
 * 0-9, '-', '_', '.', '*' and "%XX", so it can go raw into a URL and into records separated by
 * ';', '$' or ','. decode(encode(s)) gives s back, also after encoding twice and decoding twice.
 */
public final class StringCodec {

   private static final String HEX="0123456789ABCDEF";

   private StringCodec(){
   }

   public static String encode(String text){
      byte[] bytes=utf8(text);
      StringBuffer sb=new StringBuffer(bytes.length*3);
      for (int i=0;i<bytes.length;i++){
         int b=bytes[i]&0xFF;
         if ((b>='A'&&b<='Z')||(b>='a'&&b<='z')||(b>='0'&&b<='9')
             ||b=='-'||b=='_'||b=='.'||b=='*'){
            sb.append((char)b);
         }
         else{
            sb.append('%');
            sb.append(HEX.charAt(b>>4));
            sb.append(HEX.charAt(b&0x0F));
         }
      }
      return sb.toString();
   }

   /**
    * Reverses encode. A '+' also reads as a space, as in form-encoded server output.
    */
   public static String decode(String text){
      ByteArrayOutputStream out=new ByteArrayOutputStream(text.length());
      for (int i=0;i<text.length();i++){
         char c=text.charAt(i);
         if (c=='%'){
            out.write(Integer.parseInt(text.substring(i+1,i+3),16));
            i+=2;
         }
         else if (c=='+'){
            out.write(' ');
         }
         else{
            out.write(c);
         }
      }
      try{
         return new String(out.toByteArray(),"UTF-8");
      }
      catch (UnsupportedEncodingException ex){
         throw new RuntimeException(ex.toString());
      }
   }

   private static byte[] utf8(String text){
      try{
         return text.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException ex){
         throw new RuntimeException(ex.toString());
      }
   }
}
