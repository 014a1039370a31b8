/*
 * Loads the message list and the country list for one language code from classpath resources, then
 * serves their entries by index. Each resource is read whole, decoded as UTF-8 and split on '@'.
 * The token after the first token that starts with the language code holds that language's
 * ';'-separated entries. loadResources must run before the message and country getters, which
 * otherwise index null arrays. loadUserAgent fills uaKey and uaValue later, on a background
 * thread. The class also picks the keypad table for a mode and reports right-to-left direction for
 * codes starting with "he".
 */
package lib.com.sp.common.lang;

import java.io.InputStream;

import lib.com.sp.common.utils.TextTokenizer;

public class LanguageResources extends KeypadTable{

   private String languageName="English";

   private String languageCode="en";

   /**
    * Null until loadResources runs; it is sized by the count header, and slots whose entry is
    * blank stay null.
    */
   public String[] messages;

   /**
    * uaKey and uaValue stay null until the thread started by loadUserAgent finds a matching entry,
    * and they remain null if none matches or the read fails.
    */
   public String uaKey=null;

   public String uaValue=null;

   /**
    * countryLabels, countryNames and countryCodes are parallel: index i in each describes the same
    * country.
    */
   public String[] countryLabels;

   public String[] countryNames;

   public int[] countryCodes;

   /**
    * Taken from the fourth '$' field of the first country entry only.
    */
   public String defaultCountryName=null;

   /**
    * Get the index corresponding to a given country code
    * @param dialCode int
    * @return int
    */
   public int indexOfCountryCode(int dialCode){
      // Linear scan: the first match wins when a code repeats, -1 means not found, and
      // countryCodes must already be filled by loadResources.
      int k=-1;
      for (int i=0;i<countryCodes.length;i++){
         if (countryCodes[i]==dialCode){
            k=i;
            break;
         }
      }
      return k;
   }

   public String getDefaultCountryName(){
      return defaultCountryName;
   }

   public int getCountryCount(){
      // Length comes from the count header, so it holds even when no entry matched the language
      // and every slot is still null.
      return countryNames.length;
   }

   public void loadUserAgent(){
      // The read runs on its own thread, so this method returns at once and a getUaKey call right
      // after it may still see null.
      new Thread(){
         public void run(){
            try{
               final String name="/ua.en";
               // The Class used for resource lookup is cached in resourceLoaderClass; the leading
               // '/' makes the name absolute on the classpath.
               InputStream is=(resourceLoaderClass==null?
                   (resourceLoaderClass=LanguageResources.loadClass("lib.com.sp.common.lang.LanguageResources"))
                   :resourceLoaderClass).getResourceAsStream(name);
               byte[] chunk=new byte[is.available()];
               is.skip(3);
               is.read(chunk);
               is.close();
               String text=new String(chunk,"UTF-8");
               TextTokenizer tt=new TextTokenizer(text,"@");
               while (tt.hasMoreElements()){
                  String t=tt.nextToken();
                  // After the matching language tag, the next two tokens are taken as key and
                  // value, and the return ends the thread at the first match.
                  if (t.startsWith(languageCode)){
                     uaKey=tt.nextToken();
                     uaValue=tt.nextToken();
            return ;
                  }
               }
            }
            catch(Exception ex){
               // A missing resource makes getResourceAsStream return null, so is.available()
               // throws; any such failure is printed and leaves both fields null.
               ex.printStackTrace();
            }
         }
      }.start();
   }

   public String getUaKey(){
       return uaKey;
   }

   public String getUaValue(){
       return uaValue;
   }

    static Class resourceLoaderClass;

   public void loadResources(){
      /*Load messages*/
      String mdata="";
      int k=0;
      try{
         final String name="/messages.en";
         InputStream is=(resourceLoaderClass==null?
             (resourceLoaderClass=LanguageResources.loadClass("lib.com.sp.common.lang.LanguageResources"))
             :resourceLoaderClass).getResourceAsStream(name);
         byte[] chunk=new byte[is.available()];
         is.skip(3);
         is.read(chunk);
         is.close();
         String text=new String(chunk,"UTF-8");
         TextTokenizer tt=new TextTokenizer(text,"@");
         // The first '@' token is the message count; trimming lets line breaks around it through
         // to Integer.parseInt.
         String count=tt.nextToken().trim();
         System.out.println("LoadMessages(count)->"+count);
         int nbMessages=Integer.parseInt(count);
         messages=new String[nbMessages];
         while (tt.hasMoreElements()){
            String t=tt.nextToken();
            if (t.startsWith(languageCode)){
               final TextTokenizer tokenizer=new TextTokenizer(tt.nextToken(),";");
               // Exactly nbMessages ';' pieces are read from the matched language's token.
               for (k=0;k<nbMessages;k++) {
                 mdata=tokenizer.nextToken();
                 if (mdata.trim().length()>0){
                      // Keeps the text after the first ':', so "12:Hello" becomes "Hello" and
                      // "a:b:c" becomes "b:c"; with no ':', indexOf gives -1 and the whole piece
                      // is kept.
                      messages[k]=mdata.substring(mdata.indexOf(":")+1);
                 }
               }
               // Only the first token that starts with the language code is used.
               break;
            }
         }
      }
      catch(Exception ex){
         System.out.println("LoadMessages(k)->"+k);
         System.out.println("LoadMessages(line)->"+mdata);
         ex.printStackTrace();
      }
      /*Load country list*/
      try{
         final String name="/country.en";
         InputStream is=(resourceLoaderClass==null?
             (resourceLoaderClass=LanguageResources.loadClass("lib.com.sp.common.lang.LanguageResources"))
             :resourceLoaderClass).getResourceAsStream(name);
         byte[] chunk=new byte[is.available()];
         is.skip(3);
         is.read(chunk);
         is.close();
         final String text=new String(chunk,"UTF-8");
         final TextTokenizer tt=new TextTokenizer(text,"@");
         // The header count sizes all three arrays before the language entry is searched for.
         final int nbCountries=Integer.parseInt(tt.nextToken().trim());
         countryNames=new String[nbCountries];
         countryLabels=new String[nbCountries];
         countryCodes=new int[nbCountries];
         while (tt.hasMoreElements()){
            String t=tt.nextToken();
            if (t.startsWith(languageCode)){
               final TextTokenizer tokenizer=new TextTokenizer(tt.nextToken(),";");
               for (int i=0;i<nbCountries;i++){
                  final String country=tokenizer.nextToken();
                  // Each entry reads label$name$code, for example "11$France$33".
                  TextTokenizer wordTokenizer=new TextTokenizer(country,"$");
                  countryLabels[i]=wordTokenizer.nextToken().trim();
                  countryNames[i]=wordTokenizer.nextToken().trim();
                  countryCodes[i]=Integer.parseInt(wordTokenizer.nextToken());
               // Only the first entry carries a fourth '$' field, read as the default country
               // name.
               if (i==0) defaultCountryName=wordTokenizer.nextToken();
               }
            return;
            }
         }
      }
      catch(Exception ex){
         // A failure midway leaves the arrays partly filled, with null names and zero codes past
         // the failing entry.
         ex.printStackTrace();
      }
   }

   /**
    * i must lie in 0 to getCountryCount()-1; the same holds for getCountryCode and
    * getCountryLabel.
    */
   public String getCountryName(int i){
      return countryNames[i];
   }

   public int getCountryCode(int i){
      return countryCodes[i];
   }

   public String getCountryLabel(int i){
     return countryLabels[i];
   }
   /**
    * Constructor
    * @param languageCode iso 639 code
    * @param languageName String
    * @param startupApps byte
    */
   public LanguageResources(String languageCode,String languageName,
                            byte startupApps){
      this.languageName=languageName;
      this.languageCode=languageCode;
   }

   /**
    * Get the display direction for this language
    * @return byte 0: left to right 1: right to left
    */
   public byte getTextDirection(){
      // Any code with the "he" prefix gives 1 (right to left); every other code gives 0.
      if (languageCode.startsWith("he")){
         return 1;
      }
      return 0;
   }

   public String getLanguageName(){
      return languageName;
   }

   public String getLanguageCode(){
      return languageCode;
   }

   public String getMessage(int index){
      // index must be below the loaded count, and the entry can be null when its piece was blank.
      return messages[index];
   }

   // Names callers use for the members above.
   public String get(int index){return getMessage(index);}

   public String getText(int index){return getMessage(index);}

   public String getString(int index){return getMessage(index);}

   /**
    * Text of the invitation SMS, sent after the sender's name: message 216, the entry before
    * 217 ("send an invitation?").
    */
   public String getInviteText(){
      return getMessage(216);
   }

   /**
    * Help text of the map screen: message 87, next to 84 ("Help").
    */
   public String getHelpText(){
      return getMessage(87);
   }

   /**
    * Ten single digit keys plus one key of punctuation and operators, returned for any mode other
    * than 0.
    */
   public final static String[] keypadDigits=new String[] {
       "2",
       "3",
       "4",
       "5",
       "6",
       "7",
       "8",
       "9",
       "0",
       "1",
       ".?!,@&:;-()+-*/\\[]= ",
      };

   public String[] getKeypad(byte keypadMode){
      // Mode 0 gives the letter table and any other value gives the digit table; the shared static
      // array itself is returned, so writing into it changes it for every caller.
      if (keypadMode==0){
         return keypadLetters;
      }
      else{
         return keypadDigits;
      }
 
   }

   public String translate(String in){
      // Returns the input unchanged.
      return in;
   }

   /**
    * Rethrows ClassNotFoundException as NoClassDefFoundError, an Error that the catch (Exception)
    * blocks above do not catch.
    */
   static Class loadClass(String className){
      Class cl;
      try{
         cl=Class.forName(className);
      }
      catch (ClassNotFoundException ex){
         throw new NoClassDefFoundError(ex.getMessage());
      }
      return cl;
   }

   /**
    * Lets same-package code read the private language code of an instance.
    */
   static String languageCodeOf(LanguageResources instance){
      return instance.languageCode;
   }

}
