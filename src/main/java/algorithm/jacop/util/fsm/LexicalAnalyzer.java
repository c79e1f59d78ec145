package algorithm.jacop.util.fsm;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

class LexicalAnalyzer {

    final static int INVALID_CHAR = -1;

    final static int NO_TOKEN = 0;

    final static int PLUS = 3;

    final static int DOT = 4;

    final static int WORD = 5;

    final static int LEFT_PAREN = 6;

    final static int RIGHT_PAREN = 7;

    final static int STAR = 8;

    final static int EOF = 9;

    final static int Operator = 10;

    final static int Beginning = 11;

    private StreamTokenizer input; // A StreamTokenizer, no number parsing.

    LexicalAnalyzer(final StringReader in) {
        // Initialize begins.
        input = new StreamTokenizer(in);
        // After reset every character is ordinary. Only the ranges below form words, and
        // control characters and spaces are skipped as whitespace.
        input.resetSyntax();
        input.eolIsSignificant(false);
        input.wordChars('a', 'z');
        input.wordChars('A', 'Z');
        input.wordChars('0', '9');
        // Control characters 0 to 31 and the space separate tokens.
        input.whitespaceChars(0, ' ');
        input.ordinaryChar('(');
        input.ordinaryChar(')');
        input.quoteChar('\"');
        // Initialize ends.
    }

    /**
     * Holds the text of the last word. Only meaningful right after nextToken returned WORD.
     */
    String getString() {
        // get string value.
        return input.sval;
    }

    int nextToken() { // To get next token.

        int token;
        try {
            // Maps the tokenizer's types onto this class's constants. Any other character gives
            // INVALID_CHAR.
            switch (input.nextToken()) {
                case StreamTokenizer.TT_WORD:
                    token = WORD;
                    break;
                case StreamTokenizer.TT_EOF:
                    token = EOF;
                    break;
                case '(':
                    token = LEFT_PAREN;
                    break;
                case ')':
                    token = RIGHT_PAREN;
                    break;
                case '+':
                    token = PLUS;
                    break;
                case '*':
                    token = STAR;
                    break;
                case '.':
                    token = DOT;
                    break;
                default:
                    token = INVALID_CHAR;
            }
        }
        catch (IOException e) {
            // A read failure is treated as end of input.
            token = EOF;
        }

        return token;
    }

}
