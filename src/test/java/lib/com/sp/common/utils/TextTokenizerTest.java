package lib.com.sp.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * Settings records and server replies are read by position, so empty fields must keep their
 * place; a trailing delimiter must not add a token; reading past the end must throw.
 */
public class TextTokenizerTest {

   private static void assertTokens(TextTokenizer t, String[] expected) {
      assertEquals(expected.length, t.countTokens());
      for (int i = 0; i < expected.length; i++) {
         assertEquals("token " + i, expected[i], t.nextToken());
      }
      assertFalse(t.hasMoreTokens());
      assertFalse(t.hasMoreElements());
   }

   @Test
   public void emptyTokensKeepTheirPosition() {
      assertTokens(new TextTokenizer("a;;c", ';'), new String[] {"a", "", "c"});
      assertTokens(new TextTokenizer(";b", ";"), new String[] {"", "b"});
      assertTokens(new TextTokenizer("1$$NaN$", "$"), new String[] {"1", "", "NaN"});
   }

   @Test
   public void trailingDelimiterAndEmptyTextGiveNoExtraToken() {
      // Replies like "count;step;" (no messages) and resource blocks end with a delimiter.
      assertTokens(new TextTokenizer("10;5;", ";"), new String[] {"10", "5"});
      assertTokens(new TextTokenizer("", ","), new String[0]);
      // video.snapshot.encodings may be missing.
      assertTokens(new TextTokenizer(null, " "), new String[0]);
   }

   @Test
   public void readingPastTheEndThrows() {
      TextTokenizer t = new TextTokenizer("x", ',');
      t.nextToken();
      try {
         t.nextToken();
         fail("expected NoSuchElementException");
      } catch (NoSuchElementException expected) {
      }
   }
}
