/*
 * Lucene analyzer that splits text into lowercase tokens made of letters, digits and the
 * characters . ' , - _ + /. Any other character, such as a space, ends a token, so values like
 * 12.5 or a-b stay whole.
 */
package common.search;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class CharNumericAnalyzer extends Analyzer
{

    @Override
    public TokenStream tokenStream(String field, Reader input)
    {
        return new CharTokenizer(input)
        {

            @Override
            protected boolean isTokenChar(char ch)
            {
                // For example "Hej.13 A/B" gives the two tokens hej.13 and a/b.
                return Character.isLetterOrDigit(ch)||ch=='.'||ch=='\''||ch==','||ch=='-'||ch=='_'||ch=='+'||ch=='/';
            }

            @Override
            protected char normalize(char ch)
            {
                return Character.toLowerCase(ch);
            }
        };
    }

    /**
     * Prints the tokens that StandardAnalyzer, not this analyzer, produces for a sample string,
     * for comparison.
     */
    public static void main(String[] args) throws IOException
    {
        TokenStream ts = new StandardAnalyzer().tokenStream("", new StringReader("hej.13"));
        Token t=null;
        while((t=ts.next())!=null)
        {
            System.out.println(t);
        }
    }
}
