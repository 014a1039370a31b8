package lib.com.sp.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Encoded text goes raw into URL query values and into records split on ';', '$' and ','; names
 * can be in any language, and the settings record encodes its name field twice.
 */
public class StringCodecTest {

   @Test
   public void reservedCharactersAreEncodedUnreservedKept() {
      assertEquals("AZaz09-_.*", StringCodec.encode("AZaz09-_.*"));
      assertEquals("a%20b%3Bc%24d%2Ce%26f%3Dg%23h%25i%2Bj%2Fk%3Fl%40m%3A",
            StringCodec.encode("a b;c$d,e&f=g#h%i+j/k?l@m:"));
   }

   @Test
   public void nonAsciiIsPercentEncodedUtf8AndRoundTrips() {
      assertEquals("R%C4%ABga", StringCodec.encode("Rīga"));
      String[] texts = {"", "Rīga; центр $1", "Ж\u00e9\ud83d\ude00 %41+", "a,b$c;d"};
      for (int i = 0; i < texts.length; i++) {
         String once = StringCodec.encode(texts[i]);
         assertEquals(texts[i], StringCodec.decode(once));
         assertEquals(texts[i], StringCodec.decode(StringCodec.decode(StringCodec.encode(once))));
      }
      // Server output in form encoding writes a space as '+'.
      assertEquals("a b", StringCodec.decode("a+b"));
   }

   @Test
   public void settingsRecordWithEncodedNameKeepsEveryField() {
      // As AppSettings writes it: fields split on ';', the name encoded on its own, then the whole
      // record encoded again; one field is empty.
      String name = "Rīga; центр $1";
      String record = "1;2;;.;" + StringCodec.encode(name) + ";en";
      TextTokenizer t = new TextTokenizer(StringCodec.decode(StringCodec.encode(record)), ';');
      assertEquals("1", t.nextToken());
      assertEquals("2", t.nextToken());
      assertEquals("", t.nextToken());
      assertEquals(".", t.nextToken());
      assertEquals(name, StringCodec.decode(t.nextToken()));
      assertEquals("en", t.nextToken());
   }
}
