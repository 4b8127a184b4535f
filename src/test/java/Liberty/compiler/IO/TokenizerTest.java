/*
 * Checks that Tokenizer.find, given a pattern on no remaining line, returns false and leaves the
 * tokenizer at the end of input.
 */
package Liberty.compiler.IO;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TokenizerTest {

    @Test
    void findReturnsFalseWhenNoRemainingLineHoldsThePattern() {
        Tokenizer tokenizer = new Tokenizer("a b\nc\n");
        assertFalse(tokenizer.find(Tokenizer.COMMA));
        assertTrue(tokenizer.eoi());
    }
}
