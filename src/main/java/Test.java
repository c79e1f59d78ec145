import common.Util;

import java.io.FileInputStream;

import org.apache.commons.lang.CharUtils;

public class Test {
    public static void main(String[] args) throws Exception {
        String text = Util.readStream(new FileInputStream("double_exclamation.txt"));

        System.out.println(htmlEncode(text));

    }

    /**
     * Non-ASCII becomes a hex entity per code point, e.g. é gives &#xe9;. A surrogate pair becomes
     * one entity, not two.
     */
    private static String htmlEncode(String string){
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < string.length(); i++){
            Character character = string.charAt(i);
            // ASCII, including < and &, is copied unchanged.
            if(CharUtils.isAscii(character)){
                stringBuffer.append(character);
            }
            else{
                int codePoint = Character.codePointAt(string, i);
                stringBuffer.append(String.format("&#x%x;", codePoint));
                // skip the low surrogate of a surrogate pair
                i += Character.charCount(codePoint) - 1;
            }
        }
        return stringBuffer.toString();
    }
}
