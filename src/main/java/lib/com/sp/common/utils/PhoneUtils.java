package lib.com.sp.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import com.sp.app.sobjects.Contact;

import lib.com.sp.common.lang.LanguageResources;

/**
 * Phone number checks, date and time texts and small platform look-ups.
 */
public final class PhoneUtils {

   private PhoneUtils(){
   }

   /**
    * MIDP offers no way to read the own number, so this is "NaN" (the app's empty value).
    */
   public static String getPhoneNumber(){
      return "NaN";
   }

   public static String getDeviceId(){
      return System.getProperty("microedition.platform");
   }

   /**
    * True for a non-empty string of digits only.
    */
   public static boolean isValidNumber(String number){
      if (number==null||number.length()==0){
         return false;
      }
      for (int i=0;i<number.length();i++){
         if (!Character.isDigit(number.charAt(i))){
            return false;
         }
      }
      return true;
   }

   /**
    * True if every character is a letter, a digit or a space. Characters above 127 count as
    * letters, so Cyrillic and accented names pass.
    */
   public static boolean isAlphanumeric(String text){
      for (int i=0;i<text.length();i++){
         char c=text.charAt(i);
         if (!(Character.isDigit(c)||Character.isLowerCase(c)||Character.isUpperCase(c)
               ||c==' '||c>127)){
            return false;
         }
      }
      return true;
   }

   /**
    * The e-mail is optional: empty passes; otherwise it needs a name, '@' and a domain with a dot.
    */
   public static boolean isValidEmail(String email){
      if (email==null||email.trim().length()==0){
         return true;
      }
      int at=email.indexOf('@');
      int dot=email.lastIndexOf('.');
      return at>0&&dot>at+1&&dot<email.length()-1&&email.indexOf(' ')<0;
   }

   /**
    * Trims and drops a leading '+'. Anything else is kept, so "err" stays "err".
    */
   public static String normalizeNumber(String number){
      number=number.trim();
      if (number.startsWith("+")){
         number=number.substring(1);
      }
      return number;
   }

   /**
    * Text for an input field: null and the "NaN" empty value give "".
    */
   public static String sanitize(String text){
      if (text==null||text.startsWith("NaN")){
         return "";
      }
      return text;
   }

   /**
    * A number without '+' needs one in a tel: URI when it starts with a known dial code.
    */
   public static boolean needsPlusPrefix(String number,LanguageResources strings){
      number=number.trim();
      for (int i=0;i<strings.getCountryCount();i++){
         if (number.startsWith(String.valueOf(strings.getCountryCode(i)))){
            return true;
         }
      }
      return false;
   }

   /**
    * "dd.MM.yyyy HH:mm" in the phone's time zone.
    */
   public static String formatTime(long time){
      return formatDate(time)+" "+clock(time,false);
   }

   /**
    * "dd.MM.yyyy".
    */
   public static String formatDate(long time){
      Calendar c=calendar(time);
      return twoDigits(c.get(Calendar.DAY_OF_MONTH))+"."+twoDigits(c.get(Calendar.MONTH)+1)+"."
         +c.get(Calendar.YEAR);
   }

   public static String currentTimeString(){
      return formatTime(System.currentTimeMillis());
   }

   public static String currentDate(){
      return formatDate(System.currentTimeMillis());
   }

   /**
    * Current clock, "HH:mm" or with seconds "HH:mm:ss".
    */
   public static String getTimeString(boolean seconds){
      return clock(System.currentTimeMillis(),seconds);
   }

   /**
    * "H:mm:ss" for a length of time in milliseconds.
    */
   public static String formatDuration(long ms){
      long s=ms/1000;
      return (s/3600)+":"+twoDigits((int)(s/60%60))+":"+twoDigits((int)(s%60));
   }

   /**
    * Metres per second (as locations give speed) to whole kilometres per hour.
    */
   public static int convertSpeed(float speed){
      return (int)(speed*3.6f);
   }

   /**
    * One digit after the point; NaN gives "0.0".
    */
   public static String formatDecimal(float value){
      if (value!=value){
         value=0;
      }
      long tenths=MathUtils.round(value*10.0);
      String sign=(tenths<0?"-":"");
      tenths=Math.abs(tenths);
      return sign+(tenths/10)+"."+(tenths%10);
   }

   public static String formatNumber(String number){
      return number;
   }

   /**
    * Sorts Contacts by name, ignoring case; ascending when ascending is true.
    */
   public static void sort(Vector contacts,boolean ascending){
      for (int i=1;i<contacts.size();i++){
         Object item=contacts.elementAt(i);
         String name=((Contact)item).getName().toLowerCase();
         int j=i-1;
         while (j>=0){
            int cmp=((Contact)contacts.elementAt(j)).getName().toLowerCase().compareTo(name);
            if (ascending?cmp<=0:cmp>=0){
               break;
            }
            contacts.setElementAt(contacts.elementAt(j),j+1);
            j--;
         }
         contacts.setElementAt(item,j+1);
      }
   }

   /**
    * Memory use, and with details the platform name, for debug logs.
    */
   public static String debugInfo(boolean details){
      Runtime rt=Runtime.getRuntime();
      String info="mem "+rt.freeMemory()+"/"+rt.totalMemory();
      if (details){
         info+=" "+System.getProperty("microedition.platform");
      }
      return info;
   }

   private static Calendar calendar(long time){
      Calendar c=Calendar.getInstance();
      c.setTime(new Date(time));
      return c;
   }

   private static String clock(long time,boolean seconds){
      Calendar c=calendar(time);
      String s=twoDigits(c.get(Calendar.HOUR_OF_DAY))+":"+twoDigits(c.get(Calendar.MINUTE));
      if (seconds){
         s+=":"+twoDigits(c.get(Calendar.SECOND));
      }
      return s;
   }

   private static String twoDigits(int n){
      return (n<10?"0":"")+n;
   }
}
