package lib.com.sp.common.utils;

import java.util.NoSuchElementException;

/**
 * Splits a text at a one-character delimiter. Tokens keep their position: two delimiters in a row
 * give an empty token, so a record with an empty field does not shift the fields after it. A
 * delimiter at the very end only closes the last token and gives no empty token after it, and an
 * empty or null text gives no tokens.
 */
public class TextTokenizer {

   private final String text;

   private final char delimiter;

   // Index of the first character of the next token.
   private int position=0;

   public TextTokenizer(String text,char delimiter){
      this.text=(text==null?"":text);
      this.delimiter=delimiter;
   }

   /**
    * Only the first character of delimiter is used; every caller passes a one-character string.
    */
   public TextTokenizer(String text,String delimiter){
      this(text,delimiter.charAt(0));
   }

   public boolean hasMoreTokens(){
      return position<text.length();
   }

   public boolean hasMoreElements(){
      return hasMoreTokens();
   }

   /**
    * @throws NoSuchElementException past the last token; callers rely on it to stop parsing
    */
   public String nextToken(){
      if (!hasMoreTokens()){
         throw new NoSuchElementException();
      }
      int end=text.indexOf(delimiter,position);
      if (end<0){
         end=text.length();
      }
      String token=text.substring(position,end);
      position=end+1;
      return token;
   }

   /**
    * Counts the tokens left without consuming them.
    */
   public int countTokens(){
      int count=0;
      int p=position;
      while (p<text.length()){
         int end=text.indexOf(delimiter,p);
         p=(end<0?text.length():end+1);
         count++;
      }
      return count;
   }
}
