/*
 * Holds a static table of ten strings, one per keypad key, built once when the class is
 * initialized; LanguageResources returns it for keypad mode 0.
 */
package lib.com.sp.common.lang;

public abstract class KeypadTable{

   public final static String[] keypadLetters=buildKeypadLetters();

   static boolean ready=isReady();

   
   static String[] buildKeypadLetters(){      
      
      return new String[] {
       "abc2ABC",
       "def3DEF",
       "ghi4GHI",
       "jkl5JKL",
       "mno6MNO",
       "pqrs7PQRS",
       "tuv8TUV",
       "wxyz9WXYZ",
       "0+-*/\\[]=",
       "1.?!,@&:;-()",
   };
   }
   
   static boolean isReady()
   {

      return true;
   }  
   
}
